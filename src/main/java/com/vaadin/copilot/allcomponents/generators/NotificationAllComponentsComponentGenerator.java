/*
 * Emits one setDuration(10_000) call on a generated Notification, and only when the component has
 * a variable name and its class offers setDuration(int).
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class NotificationAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.notification.Notification";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        // The Optional chain has the same effect as an early return. The literal 10_000 is 10000,
        // which the Notification API reads as milliseconds, so the notification stays for ten
        // seconds.
        context.componentVariableName()
                .filter(variableName -> hasMethod(context.componentClass(), "setDuration", int.class))
                .ifPresent(variableName ->
                        context.target().addStatement(variableName + ".setDuration(10_000);"));
    }
}
