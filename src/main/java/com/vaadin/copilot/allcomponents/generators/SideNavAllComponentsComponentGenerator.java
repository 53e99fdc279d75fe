/*
 * Builds a sample navigation tree on a generated SideNav. Four optional settings are emitted
 * first, each guarded by a check that the class has that setter. Then four SideNavItem variables
 * are declared: Inbox is nested under Messages, and Dashboard, Messages and Settings are added to
 * the SideNav in one call. The item variable names come from JavaRewriterUtil.findFreeVariableName
 * applied to the target, not from the component name. Nothing is emitted when the component has no
 * variable name.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;
import com.vaadin.copilot.javarewriter.JavaRewriterUtil;

public class SideNavAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.sidenav.SideNav";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        Class<?> componentClass = context.componentClass();

        // Each of the four setter checks below works on its own, so a class lacking one setter
        // still gets the others.
        if (hasMethod(componentClass, "setLabel", String.class)) {
            context.target().addStatement(variableName + ".setLabel(\"Main navigation\");");
        }

        if (hasMethod(componentClass, "setCollapsible", boolean.class)) {
            context.target().addStatement(variableName + ".setCollapsible(true);");
        }

        if (hasMethod(componentClass, "setExpanded", boolean.class)) {
            context.target().addStatement(variableName + ".setExpanded(true);");
        }

        if (hasMethod(componentClass, "setAutoExpand", boolean.class)) {
            context.target().addStatement(variableName + ".setAutoExpand(true);");
        }

        // All four names are looked up before any of the declarations below is added to the
        // target, and each lookup starts from a different base name.
        String dashboardItemVarName = JavaRewriterUtil.findFreeVariableName("dashboardItem", context.target());
        String messagesItemVarName = JavaRewriterUtil.findFreeVariableName("messagesItem", context.target());
        String inboxItemVarName = JavaRewriterUtil.findFreeVariableName("inboxItem", context.target());
        String settingsItemVarName = JavaRewriterUtil.findFreeVariableName("settingsItem", context.target());

        context.target().addStatement(
                "com.vaadin.flow.component.sidenav.SideNavItem " + dashboardItemVarName + " = " +
                        "new com.vaadin.flow.component.sidenav.SideNavItem(\"Dashboard\", \"/dashboard\");"
        );
        context.target().addStatement(
                "com.vaadin.flow.component.sidenav.SideNavItem " + messagesItemVarName + " = " +
                        "new com.vaadin.flow.component.sidenav.SideNavItem(\"Messages\", \"/messages\");"
        );
        context.target().addStatement(
                "com.vaadin.flow.component.sidenav.SideNavItem " + inboxItemVarName + " = " +
                        "new com.vaadin.flow.component.sidenav.SideNavItem(\"Inbox\", \"/messages/inbox\");"
        );
        // Inbox must be declared above this line and attached to Messages before Messages is added
        // to the SideNav. The nesting is built bottom-up.
        context.target().addStatement(messagesItemVarName + ".addItem(" + inboxItemVarName + ");");

        context.target().addStatement(
                "com.vaadin.flow.component.sidenav.SideNavItem " + settingsItemVarName + " = " +
                        "new com.vaadin.flow.component.sidenav.SideNavItem(\"Settings\", \"/settings\");"
        );

        // Only the three top-level items are passed here. Inbox reaches the tree through Messages,
        // so passing it again would list it twice.
        context.target().addStatement(
                variableName + ".addItem(" + dashboardItemVarName + ", " + messagesItemVarName + ", " + settingsItemVarName + ");"
        );
    }
}
