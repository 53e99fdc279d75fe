/*
 * Gives a generated Nav two links, so the sample has visible navigation content. The statement is
 * emitted whenever the component has a variable name, without checking the class for an add
 * method.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class NavAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.html.Nav";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        // Both anchors are built inline inside one add call, so no extra variables are declared.
        // Each Anchor takes its href first and its text second.
        context.target().addStatement(
                variableName + ".add(new com.vaadin.flow.component.html.Anchor(\"/dashboard\", \"Dashboard\"), " +
                        "new com.vaadin.flow.component.html.Anchor(\"/reports\", \"Reports\"));"
        );
    }
}
