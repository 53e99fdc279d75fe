/*
 * Adds a heading and a line of body text to an Article showcase component.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class ArticleAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.html.Article";
    }

    /**
     * Emits nothing when the context has no variable name. Otherwise it emits one unguarded
     * statement.
     */
    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName()
                .get();
        // A single add call takes an H3 and then a Span, so the heading appears above the text.
        context.target().addStatement(variableName
                + ".add(new com.vaadin.flow.component.html.H3(\"Quarterly release\"), "
                + "new com.vaadin.flow.component.html.Span(\"Highlights from the latest All Components update.\"));");
    }
}
