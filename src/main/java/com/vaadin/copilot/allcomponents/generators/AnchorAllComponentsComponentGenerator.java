/*
 * Emits three statements that make an Anchor a working sample link: its text, an href to the
 * Vaadin site, and target _blank.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class AnchorAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.html.Anchor";
    }

    /**
     * No hasMethod checks guard these calls, so the only thing that stops them is a missing
     * variable name.
     */
    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName()
                .get();

        context.target().addStatement(
                variableName + ".setText(\"Open Vaadin\");");
        context.target().addStatement(
                variableName + ".setHref(\"https://vaadin.com\");");
        // _blank makes the link open in a new browsing context instead of replacing the current
        // page.
        context.target().addStatement(
                variableName + ".setTarget(\"_blank\");");
    }
}
