/*
 * Sets a label on a generated Tab, and only when the component has a variable name and its class
 * offers setLabel(String).
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class TabAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.tabs.Tab";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        // If the class has no setLabel(String), no statement is emitted and the tab keeps whatever
        // label it already has.
        if (hasMethod(context.componentClass(), "setLabel", String.class)) {
            context.target().addStatement(variableName + ".setLabel(\"Dashboard\");");
        }
    }
}
