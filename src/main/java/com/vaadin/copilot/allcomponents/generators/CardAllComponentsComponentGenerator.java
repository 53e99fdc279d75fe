/*
 * Builds a full Card sample: width, title, subtitle, body content and a footer button. Each step
 * has its own hasMethod check, so a card class missing some setter still gets the others, in this
 * fixed order.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;
import com.vaadin.flow.component.Component;

public class CardAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    private static final String TARGET_CLASS = "com.vaadin.flow.component.card.Card";

    @Override
    public String targetFullyQualifiedClassName() {
        return TARGET_CLASS;
    }

    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        // Returns at once when the context has no variable name to use as the receiver.
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName()
                .get();
        Class<?> componentClass = context.componentClass();

        if (hasMethod(componentClass, "setWidthFull")) {
            context.target().addStatement(variableName + ".setWidthFull();");
        }

        // The title is the only value taken from getVariantNameExpressionOrDefaultStringLiteral,
        // with Card title as the fallback. The result is inserted verbatim, so it must be a valid
        // Java expression.
        if (hasMethod(componentClass, "setTitle", String.class)) {
            String title = getVariantNameExpressionOrDefaultStringLiteral(
                    context, variableName, "Card title");
            context.target().addStatement(
                    variableName + ".setTitle(" + title + ");");
        }

        // The subtitle is always the fixed literal Supporting text.
        if (hasMethod(componentClass, "setSubtitle", String.class)) {
            context.target().addStatement(
                    variableName + ".setSubtitle(\"Supporting text\");");
        }

        // Body content goes through the varargs add; a Span is the only child.
        if (hasMethod(componentClass, "add", Component[].class)) {
            context.target().addStatement(variableName
                    + ".add(new com.vaadin.flow.component.html.Span(\"Card content\"));");
        }

        // The footer gets a single Button labelled Action, added through addToFooter rather than
        // add.
        if (hasMethod(componentClass, "addToFooter", Component[].class)) {
            context.target().addStatement(variableName
                    + ".addToFooter(new com.vaadin.flow.component.button.Button(\"Action\"));");
        }
    }
}
