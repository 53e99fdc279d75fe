/*
 * Fills a generated SplitLayout with a styled Div on each side and moves the splitter, after first
 * making the layout full width. Each step is emitted only if the class offers the matching method,
 * and nothing is emitted without a variable name. The Div variable names come from
 * JavaRewriterUtil.findFreeVariableName applied to the target. The layout also reports a showcase
 * column limit of one whatever class is passed.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;
import com.vaadin.copilot.javarewriter.JavaRewriterUtil;
import com.vaadin.flow.component.Component;

public class SplitLayoutAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.splitlayout.SplitLayout";
    }

    /**
     * Returns 1 and ignores the class argument.
     */
    @Override
    public int maxShowcaseColumns(Class<?> componentClazz) {
        return 1;
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        Class<?> componentClass = context.componentClass();

        // This check has no parameter types, so it matches a no-argument setWidthFull.
        if (hasMethod(componentClass, "setWidthFull")) {
            context.target().addStatement(variableName + ".setWidthFull();");
        }

        // Component[].class matches a varargs addToPrimary(Component...). The Div is declared and
        // styled before it is passed in, so it is already a declared variable when the generated
        // call refers to it.
        if (hasMethod(componentClass, "addToPrimary", Component[].class)) {
            String primaryContentVarName = JavaRewriterUtil.findFreeVariableName("primaryContent", context.target());
            context.target().addStatement(
                    "com.vaadin.flow.component.html.Div " + primaryContentVarName + " = " +
                            "new com.vaadin.flow.component.html.Div(\"Primary content\");"
            );
            // Padding of 16px keeps the label text off the split edges. The secondary Div below
            // gets the same value.
            context.target().addStatement(
                    primaryContentVarName + ".getStyle().set(\"padding\", \"16px\");"
            );
            context.target().addStatement(variableName + ".addToPrimary(" + primaryContentVarName + ");");
        }

        // The secondary side is checked on its own, so a class with addToPrimary but no
        // addToSecondary still gets primary content.
        if (hasMethod(componentClass, "addToSecondary", Component[].class)) {
            String secondaryContentVarName = JavaRewriterUtil.findFreeVariableName("secondaryContent", context.target());
            context.target().addStatement(
                    "com.vaadin.flow.component.html.Div " + secondaryContentVarName + " = " +
                            "new com.vaadin.flow.component.html.Div(\"Secondary content\");"
            );
            context.target().addStatement(
                    secondaryContentVarName + ".getStyle().set(\"padding\", \"16px\");"
            );
            context.target().addStatement(variableName + ".addToSecondary(" + secondaryContentVarName + ");");
        }

        // The SplitLayout API reads this value as a percentage, so the primary side gets 65 and
        // the secondary side 35.
        if (hasMethod(componentClass, "setSplitterPosition", double.class)) {
            context.target().addStatement(variableName + ".setSplitterPosition(65.0);");
        }
    }
}
