/*
 * Fills a ConfirmDialog sample with a header, body text, and confirm and cancel button labels.
 * Each setter is checked with hasMethod for a single String parameter. The checks are independent,
 * so any subset may be emitted, always in this order.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class ConfirmDialogAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.confirmdialog.ConfirmDialog";
    }

    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        // Returns early when the context has no variable name, since each statement begins with
        // it.
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        Class<?> componentClass = context.componentClass();

        if (hasMethod(componentClass, "setHeader", String.class)) {
            context.target().addStatement(
                    variableName + ".setHeader(\"Confirm action\");");
        }

        if (hasMethod(componentClass, "setText", String.class)) {
            context.target().addStatement(variableName
                    + ".setText(\"Are you sure you want to continue?\");");
        }

        // The two button labels are checked separately, so a dialog class with only one of these
        // setters still gets that label.
        if (hasMethod(componentClass, "setConfirmText", String.class)) {
            context.target().addStatement(
                    variableName + ".setConfirmText(\"Confirm\");");
        }

        if (hasMethod(componentClass, "setCancelText", String.class)) {
            context.target().addStatement(
                    variableName + ".setCancelText(\"Cancel\");");
        }
    }
}
