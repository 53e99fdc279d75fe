/*
 * Wires a generated Popover to a trigger button, turns on opening by click, and gives it a Span as
 * content. Each of the three steps is emitted on its own, only when the component has a variable
 * name and its class offers the matching method. A missing method skips only that step.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;
import com.vaadin.flow.component.Component;

public class PopoverAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.popover.Popover";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        // The generated setTarget call references this name, so the button is declared first.
        String triggerButtonVariableName = variableName + "OpenButton";
        Class<?> componentClass = context.componentClass();

        // The button declaration belongs inside this check, so no unused button variable is
        // emitted when the class has no setTarget(Component).
        if (hasMethod(componentClass, "setTarget", Component.class)) {
            context.target().addStatement("com.vaadin.flow.component.button.Button " + triggerButtonVariableName
                    + " = new com.vaadin.flow.component.button.Button(\"Open popover\");");
            context.target().addStatement(variableName + ".setTarget(" + triggerButtonVariableName + ");");
        }

        // This call depends on the target set above to have something to click. If setTarget is
        // missing, the call is still emitted when setOpenOnClick(boolean) exists.
        if (hasMethod(componentClass, "setOpenOnClick", boolean.class)) {
            context.target().addStatement(variableName + ".setOpenOnClick(true);");
        }

        // Component[].class matches the varargs add(Component...) form, and the generated call
        // passes a single Span to it.
        if (hasMethod(componentClass, "add", Component[].class)) {
            context.target().addStatement(
                    variableName + ".add(new com.vaadin.flow.component.html.Span(\"Popover content\"));"
            );
        }
    }
}
