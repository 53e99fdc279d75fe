/*
 * Sets a value, a minimum and a maximum on a generated ProgressBar. Each setter is emitted only
 * when the class has that method taking a double, and only when the component has a variable name.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class ProgressBarAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.progressbar.ProgressBar";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        Class<?> componentClass = context.componentClass();

        // 0.75 is three quarters of the 0.0 to 1.0 range set below, so the bar shows 75 percent
        // filled.
        if (hasMethod(componentClass, "setValue", double.class)) {
            context.target().addStatement(variableName + ".setValue(0.75);");
        }

        if (hasMethod(componentClass, "setMin", double.class)) {
            context.target().addStatement(variableName + ".setMin(0.0);");
        }

        // The three setters are emitted in the order value, min, max. Any one of them is skipped
        // on its own if the class lacks it.
        if (hasMethod(componentClass, "setMax", double.class)) {
            context.target().addStatement(variableName + ".setMax(1.0);");
        }
    }
}
