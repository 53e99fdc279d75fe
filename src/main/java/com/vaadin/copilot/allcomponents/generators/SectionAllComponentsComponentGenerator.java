/*
 * Adds an H3 heading and a Span of body text to a generated Section, so the sample shows
 * structured content. The statement is emitted whenever the component has a variable name.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class SectionAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.html.Section";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        // Heading and text go into one add call with the heading first, so the heading renders
        // above the text.
        context.target().addStatement(
                variableName + ".add(new com.vaadin.flow.component.html.H3(\"Section heading\"), " +
                        "new com.vaadin.flow.component.html.Span(\"Section content goes here.\"));"
        );
    }
}
