/*
 * Adds runtime-conditional statements to a Badge sample: an icon for the icon-only theme variant
 * and a number for the number-only variant. Each statement is emitted only when its hasMethod
 * check passes.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;
import com.vaadin.flow.component.Component;

public class BadgeAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    private static final String TARGET_CLASS = "com.vaadin.flow.component.badge.Badge";

    @Override
    public String targetFullyQualifiedClassName() {
        return TARGET_CLASS;
    }

    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        // A missing variable name leaves nothing to call, so nothing is emitted.
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName()
                .get();
        Class<?> componentClass = context.componentClass();

        // The emitted code is itself an if statement. At runtime the check icon is set only when
        // the badge's theme list contains icon-only, so other variants are left unchanged.
        if (hasMethod(componentClass, "setIcon", Component.class)) {
            context.target().addStatement("if (" + variableName
                    + ".getElement().getThemeList().contains(\"icon-only\")) { "
                    + variableName
                    + ".setIcon(com.vaadin.flow.component.icon.VaadinIcon.CHECK.create()); }");
        }

        // Same pattern for the number-only variant, which gets 42. The check names the boxed
        // Integer parameter type.
        if (hasMethod(componentClass, "setNumber", Integer.class)) {
            context.target().addStatement("if (" + variableName
                    + ".getElement().getThemeList().contains(\"number-only\")) { "
                    + variableName + ".setNumber(42); }");
        }
    }
}
