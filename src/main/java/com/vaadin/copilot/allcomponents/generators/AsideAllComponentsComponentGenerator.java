/*
 * Fills an Aside showcase component with one Span of sample note text.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class AsideAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.html.Aside";
    }

    /**
     * Stops when the context carries no variable name. Otherwise it emits a single add call with
     * no hasMethod check.
     */
    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName()
                .get();
        context.target().addStatement(variableName
                + ".add(new com.vaadin.flow.component.html.Span(\"Tip: keep supporting notes in an aside.\"));");
    }
}
