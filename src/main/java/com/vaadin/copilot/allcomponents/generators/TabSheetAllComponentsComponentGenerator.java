/*
 * Makes a generated TabSheet full width and adds two tabs, each with a Div as content. Both tabs
 * are added only when the class has add(String, Component), and nothing is emitted without a
 * variable name. The showcase column limit is reported as one whatever class is passed.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;
import com.vaadin.flow.component.Component;

public class TabSheetAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.tabs.TabSheet";
    }

    /**
     * Returns 1 and ignores the class argument.
     */
    @Override
    public int maxShowcaseColumns(Class<?> componentClazz) {
        return 1;
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        // This reads the variable name directly because variableName is only assigned further
        // down. The early return above guarantees that get() finds a value.
        if (hasMethod(context.componentClass(), "setWidthFull")) {
            context.target().addStatement(context.componentVariableName().get() + ".setWidthFull();");
        }

        String variableName = context.componentVariableName().get();
        if (hasMethod(context.componentClass(), "add", String.class, Component.class)) {
            // The helper's result is pasted into the generated source as the first add argument,
            // so it must be a valid Java expression. It is passed the default text Dashboard.
            String dashboardTitle = getVariantNameExpressionOrDefaultStringLiteral(context, variableName, "Dashboard");
            context.target().addStatement(
                    variableName + ".add(" + dashboardTitle + ", " +
                            "new com.vaadin.flow.component.html.Div(\"This is the Dashboard tab content\"));"
            );
            // The second title is always the literal Analytics; only the first tab's title goes
            // through the helper.
            context.target().addStatement(
                    variableName + ".add(\"Analytics\", " +
                            "new com.vaadin.flow.component.html.Div(\"This is the Analytics tab content\"));"
            );
        }
    }
}
