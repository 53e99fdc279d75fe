/*
 * Adds sample statements for an Accordion: full width, plus one panel titled General that holds a
 * Div wrapping a Span. Each statement is guarded by hasMethod on the context's component class, so
 * it is emitted only when that check passes.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;
import com.vaadin.flow.component.Component;

public class AccordionAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.accordion.Accordion";
    }

    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        // Returns early when the context has no component variable name, because every emitted
        // statement starts with it.
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName()
                .get();
        Class<?> componentClass = context.componentClass();

        if (hasMethod(componentClass, "setWidthFull")) {
            context.target().addStatement(variableName + ".setWidthFull();");
        }

        // The check names the String and Component parameters of the two-argument add call emitted
        // below.
        if (hasMethod(componentClass, "add", String.class, Component.class)) {
            context.target().addStatement(variableName
                    + ".add(\"General\", new com.vaadin.flow.component.html.Div(new com.vaadin.flow.component.html.Span(\"Accordion content\")));");
        }
    }
}
