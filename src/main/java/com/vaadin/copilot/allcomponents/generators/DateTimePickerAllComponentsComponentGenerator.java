/*
 * Caps a DateTimePicker sample at 100% of its container's width when hasMethod finds setMaxWidth
 * with a String parameter.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class DateTimePickerAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    private static final String TARGET_CLASS = "com.vaadin.flow.component.datetimepicker.DateTimePicker";

    @Override
    public String targetFullyQualifiedClassName() {
        return TARGET_CLASS;
    }

    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        // Without a variable name there is no receiver, so nothing is emitted.
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        // The width is passed as the CSS string 100%, which matches the String parameter named in
        // the check.
        if (hasMethod(context.componentClass(), "setMaxWidth", String.class)) {
            context.target().addStatement(variableName + ".setMaxWidth(\"100%\");");
        }
    }
}
