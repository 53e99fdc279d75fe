/*
 * Builds a Dashboard sample: column and row size limits, then one section holding two widgets,
 * Visitors and Conversions, each with a Div and a Span of content. The size setters and addSection
 * each have their own hasMethod check. Every widget statement falls under the addSection check,
 * and each variable is declared before it is used. Temporary variable names come from
 * JavaRewriterUtil.findFreeVariableName against the target.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;
import com.vaadin.copilot.javarewriter.JavaRewriterUtil;

public class DashboardAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.dashboard.Dashboard";
    }

    /**
     * Returns 1 whatever class is passed, so the showcase uses a single column.
     */
    @Override
    public int maxShowcaseColumns(Class<?> componentClazz) {
        return 1;
    }

    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        // Emits nothing when the context has no variable name.
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        Class<?> componentClass = context.componentClass();

        // The layout limits are at most 4 columns, columns at least 200px wide and rows at least
        // 150px tall. Each of the three setters is checked separately.
        if (hasMethod(componentClass, "setMaximumColumnCount", int.class)) {
            context.target()
                    .addStatement(variableName + ".setMaximumColumnCount(4);");
        }

        if (hasMethod(componentClass, "setMinimumColumnWidth", String.class)) {
            context.target().addStatement(
                    variableName + ".setMinimumColumnWidth(\"200px\");");
        }

        if (hasMethod(componentClass, "setMinimumRowHeight", String.class)) {
            context.target().addStatement(
                    variableName + ".setMinimumRowHeight(\"150px\");");
        }

        // The section name comes from getVariantNameExpressionOrDefaultStringLiteral, with Default
        // as the fallback, and is used verbatim as the addSection argument.
        if (hasMethod(componentClass, "addSection", String.class)) {
            String sectionName = getVariantNameExpressionOrDefaultStringLiteral(
                    context, variableName, "Default");
            // All five names are picked from five different seeds before any statement is added to
            // the target.
            String highlightsSectionVarName = JavaRewriterUtil
                    .findFreeVariableName("highlightsSection", context.target());
            String visitorsWidgetVarName = JavaRewriterUtil.findFreeVariableName(
                    "visitorsWidget", context.target());
            String visitorContentVarName = JavaRewriterUtil.findFreeVariableName(
                    "visitorContent", context.target());
            String conversionsContentVarName = JavaRewriterUtil
                    .findFreeVariableName("conversionsContent",
                            context.target());
            String conversionsWidgetVarName = JavaRewriterUtil.findFreeVariableName(
                    "conversionsWidget", context.target());

            // The section variable holds what addSection returns, and both widgets are added to it
            // at the end of their blocks.
            context.target().addStatement(
                    "com.vaadin.flow.component.dashboard.DashboardSection "
                            + highlightsSectionVarName + " = " + variableName
                            + ".addSection(" + sectionName + ");");

            // Each widget follows the same order: declare the titled widget, declare a Div, add a
            // Span to the Div, set the Div as content, then add the widget to the section. Any
            // reordering would use a variable before its declaration.
            context.target().addStatement(
                    "com.vaadin.flow.component.dashboard.DashboardWidget "
                            + visitorsWidgetVarName
                            + " = new com.vaadin.flow.component.dashboard.DashboardWidget(\"Visitors\");");
            context.target().addStatement(
                    "com.vaadin.flow.component.html.Div "
                            + visitorContentVarName
                            + " = new com.vaadin.flow.component.html.Div();");
            context.target()
                    .addStatement(visitorContentVarName
                            + ".add(new com.vaadin.flow.component.html.Span(\"745 current users\"));");
            context.target().addStatement(
                    visitorsWidgetVarName + ".setContent(" + visitorContentVarName + ");");
            context.target()
                    .addStatement(highlightsSectionVarName + ".add(" + visitorsWidgetVarName + ");");

            // The second widget repeats the pattern with the title Conversions and the text 18%
            // conversion rate.
            context.target().addStatement(
                    "com.vaadin.flow.component.dashboard.DashboardWidget " + conversionsWidgetVarName
                            + " = new com.vaadin.flow.component.dashboard.DashboardWidget(\"Conversions\");");
            context.target().addStatement(
                    "com.vaadin.flow.component.html.Div " + conversionsContentVarName
                            + " = new com.vaadin.flow.component.html.Div();");
            context.target()
                    .addStatement(conversionsContentVarName
                            + ".add(new com.vaadin.flow.component.html.Span(\"18% conversion rate\"));");
            context.target().addStatement(
                    conversionsWidgetVarName + ".setContent(" + conversionsContentVarName + ");");
            // This is the last statement, so the section holds Visitors first, then Conversions.
            context.target()
                    .addStatement(highlightsSectionVarName + ".add(" + conversionsWidgetVarName + ");");
        }
    }
}
