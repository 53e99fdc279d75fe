/*
 * Builds a ContextMenu sample that is attached to a trigger button, opens on click and lists Edit,
 * Duplicate, a separator and Delete.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;
import com.vaadin.flow.component.Component;

public class ContextMenuAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.contextmenu.ContextMenu";
    }

    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        // The trigger name is derived, not looked up: for a variable menu it gives menuOpenButton.
        // It is not declared here, so the setTarget statement compiles only if a variable with
        // that name is in scope in the target.
        String triggerButtonVariableName = variableName + "OpenButton";
        Class<?> componentClass = context.componentClass();

        if (hasMethod(componentClass, "setTarget",
                Component.class)) {
            context.target().addStatement(
                    variableName + ".setTarget(" + triggerButtonVariableName + ");");
        }

        // Opening on click means a normal click on the target opens the menu.
        if (hasMethod(componentClass, "setOpenOnClick",
                boolean.class)) {
            context.target().addStatement(
                    variableName + ".setOpenOnClick(true);");
        }

        // Only addItem(String) is checked. addSeparator is emitted under the same guard, giving
        // Edit, Duplicate, a separator, then Delete.
        if (hasMethod(componentClass, "addItem", String.class)) {
            context.target().addStatement(variableName + ".addItem(\"Edit\");");
            context.target()
                    .addStatement(variableName + ".addItem(\"Duplicate\");");
            context.target().addStatement(variableName + ".addSeparator();");
            context.target()
                    .addStatement(variableName + ".addItem(\"Delete\");");
        }
    }
}
