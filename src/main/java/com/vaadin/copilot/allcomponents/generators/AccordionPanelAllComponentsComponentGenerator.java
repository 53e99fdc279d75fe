/*
 * Adds sample statements for an AccordionPanel: full width, a summary text and one Span of body
 * content. The three hasMethod checks are independent, so any subset may be emitted, always in
 * this order.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;
import com.vaadin.flow.component.Component;

public class AccordionPanelAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.accordion.AccordionPanel";
    }

    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        // Without a variable name there is no receiver for the statements, so the method stops
        // here.
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName()
                .get();
        Class<?> componentClass = context.componentClass();

        if (hasMethod(componentClass, "setWidthFull")) {
            context.target().addStatement(variableName + ".setWidthFull();");
        }

        // The summary argument comes from getVariantNameExpressionOrDefaultStringLiteral, with
        // Summary as the fallback. It is pasted verbatim between the parentheses, so it must
        // already be Java expression text.
        if (hasMethod(componentClass, "setSummaryText", String.class)) {
            String summaryText = getVariantNameExpressionOrDefaultStringLiteral(
                    context, variableName, "Summary");
            context.target().addStatement(
                    variableName + ".setSummaryText(" + summaryText + ");");
        }

        // Component[] matches a varargs add; the emitted call passes a single Span.
        if (hasMethod(componentClass, "add", Component[].class)) {
            context.target().addStatement(variableName
                    + ".add(new com.vaadin.flow.component.html.Span(\"Accordion panel content\"));");
        }
    }
}
