/*
 * Adds three ListItem children to a generated UnorderedList, so the sample renders as a bulleted
 * list. The statement is emitted whenever the component has a variable name, without checking the
 * class for an add method.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class UnorderedListAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.html.UnorderedList";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        // All three items are built inline in one add call, so no extra variables are declared,
        // and they appear in the order Tokens, Spacing, Typography.
        context.target().addStatement(
                variableName + ".add(new com.vaadin.flow.component.html.ListItem(\"Tokens\"), " +
                        "new com.vaadin.flow.component.html.ListItem(\"Spacing\"), " +
                        "new com.vaadin.flow.component.html.ListItem(\"Typography\"));"
        );
    }
}
