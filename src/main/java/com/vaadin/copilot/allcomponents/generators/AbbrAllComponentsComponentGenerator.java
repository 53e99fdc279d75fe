/*
 * Adds statements that give an Abbr showcase component the visible text HTML and a title attribute
 * with its expansion.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class AbbrAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.html.Abbr";
    }

    /**
     * Both statements go through the element API: first the text, then the title attribute.
     * Neither one is guarded by hasMethod.
     */
    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        // The context's variable name is optional, and every statement needs it as the receiver,
        // so nothing is emitted without it.
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName()
                .get();
        context.target().addStatement(
                variableName + ".getElement().setText(\"HTML\");");
        context.target().addStatement(variableName
                + ".getElement().setAttribute(\"title\", \"HyperText Markup Language\");");
    }
}
