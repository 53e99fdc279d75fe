/*
 * Makes a generated Tabs full width and adds three Tab variables, Dashboard, Analytics and
 * Settings, in one add call. The tabs are created only when the class has add(Component...), and
 * their variable names come from JavaRewriterUtil.findFreeVariableName applied to the target.
 * Nothing is emitted without a variable name. The showcase column limit is one for any class.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;
import com.vaadin.copilot.javarewriter.JavaRewriterUtil;
import com.vaadin.flow.component.Component;

public class TabsAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.tabs.Tabs";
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

        String variableName = context.componentVariableName().get();

        // Width is set before the tabs are added, and this step does not depend on the add check
        // below.
        if (hasMethod(context.componentClass(), "setWidthFull")) {
            context.target().addStatement(variableName + ".setWidthFull();");
        }

        if (hasMethod(context.componentClass(), "add", Component[].class)) {
            // All three names are looked up before any Tab declaration is added, and each lookup
            // starts from a different base name.
            String dashboardTabVarName = JavaRewriterUtil.findFreeVariableName("dashboardTab", context.target());
            String analyticsTabVarName = JavaRewriterUtil.findFreeVariableName("analyticsTab", context.target());
            String settingsTabVarName = JavaRewriterUtil.findFreeVariableName("settingsTab", context.target());

            // Each Tab is declared as its own variable, so the add call below can pass all three
            // by name.
            context.target().addStatement(
                    "com.vaadin.flow.component.tabs.Tab " + dashboardTabVarName + " = " +
                            "new com.vaadin.flow.component.tabs.Tab(\"Dashboard\");");
            context.target().addStatement(
                    "com.vaadin.flow.component.tabs.Tab " + analyticsTabVarName + " = " +
                            "new com.vaadin.flow.component.tabs.Tab(\"Analytics\");");
            context.target().addStatement(
                    "com.vaadin.flow.component.tabs.Tab " + settingsTabVarName + " = " +
                            "new com.vaadin.flow.component.tabs.Tab(\"Settings\");");
            // The argument order Dashboard, Analytics, Settings sets the order in which the tabs
            // appear.
            context.target().addStatement(
                    variableName + ".add(" + dashboardTabVarName + ", " + analyticsTabVarName + ", " + settingsTabVarName + ");"
            );
        }
    }
}
