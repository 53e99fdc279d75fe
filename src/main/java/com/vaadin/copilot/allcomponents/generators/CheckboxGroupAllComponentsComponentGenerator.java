/*
 * Targets CheckboxGroup and limits its showcase to two columns. It declares no addCustomStatements
 * of its own.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;

public class CheckboxGroupAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    private static final String TARGET_CLASS = "com.vaadin.flow.component.checkbox.CheckboxGroup";

    @Override
    public String targetFullyQualifiedClassName() {
        return TARGET_CLASS;
    }

    /**
     * Returns 2 whatever class is passed in.
     */
    @Override
    public int maxShowcaseColumns(Class<?> componentClazz) {
        return 2;
    }
}
