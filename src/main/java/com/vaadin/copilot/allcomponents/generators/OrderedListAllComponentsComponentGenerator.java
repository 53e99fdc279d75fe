/*
 * Adds three ListItem children to a generated OrderedList, so the sample renders as a numbered
 * list. The statement is emitted whenever the component has a variable name.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class OrderedListAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.html.OrderedList";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        // All three items are passed to a single add call in the order Plan, Build, Review, and
        // that order sets their numbering: Plan is 1 and Review is 3.
        context.target().addStatement(
                variableName + ".add(new com.vaadin.flow.component.html.ListItem(\"Plan\"), " +
                        "new com.vaadin.flow.component.html.ListItem(\"Build\"), " +
                        "new com.vaadin.flow.component.html.ListItem(\"Review\"));"
        );
    }
}
