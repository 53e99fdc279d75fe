/*
 * Makes a generated RichTextEditor take the full available width and reports a showcase column
 * limit of one.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class RichTextEditorAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    private static final String TARGET_CLASS = "com.vaadin.flow.component.richtexteditor.RichTextEditor";

    @Override
    public String targetFullyQualifiedClassName() {
        return TARGET_CLASS;
    }

    /**
     * Returns 1 for every class passed in; the argument is ignored.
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
        // setWidthFull is checked with no parameter types, so it matches a no-argument method. The
        // statement is skipped if the class has no such method.
        if (hasMethod(context.componentClass(), "setWidthFull")) {
            context.target().addStatement(variableName + ".setWidthFull();");
        }

    }
}
