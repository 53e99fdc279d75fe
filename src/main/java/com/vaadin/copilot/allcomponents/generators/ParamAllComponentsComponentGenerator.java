/*
 * Sets a name and a value on a generated Param, so the sample element carries both attributes.
 * Statements are added only when the component has a variable name.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class ParamAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.html.Param";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        // Name and value are set in two separate statements, and neither is checked against the
        // class first.
        context.target().addStatement(variableName + ".setName(\"theme\");");
        context.target().addStatement(variableName + ".setValue(\"light\");");
    }
}
