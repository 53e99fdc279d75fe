/*
 * Fills a generated NativeDetails with a summary text and a Span as its content, then opens it so
 * the sample shows its content without a click. The statements are added whenever the component
 * has a variable name, with no check on which setters the class offers.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class NativeDetailsAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.html.NativeDetails";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        // An absent variable name leaves the generated code unchanged.
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        context.target().addStatement(variableName + ".setSummaryText(\"Implementation notes\");");
        context.target().addStatement(variableName + ".setContent(new com.vaadin.flow.component.html.Span(\"This component uses native HTML details and summary.\"));");
        context.target().addStatement(variableName + ".setOpen(true);");
    }
}
