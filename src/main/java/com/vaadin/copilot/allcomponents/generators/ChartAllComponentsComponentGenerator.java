/*
 * Gives a Chart sample full width and one data series added to its configuration. Each statement
 * is guarded by hasMethod on the component class.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class ChartAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.charts.Chart";
    }

    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        // Stops when there is no variable name.
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();

        if (hasMethod(context.componentClass(), "setWidthFull")) {
            context.target().addStatement(variableName + ".setWidthFull();");
        }

        // The series goes into the chart's existing configuration: a ListSeries named Series with
        // the values 12, 24 and 18, so three data points.
        if (hasMethod(context.componentClass(), "getConfiguration")) {
            context.target().addStatement(variableName
                    + ".getConfiguration().addSeries(new com.vaadin.flow.component.charts.model.ListSeries(\"Series\", 12, 24, 18));");
        }
    }
}
