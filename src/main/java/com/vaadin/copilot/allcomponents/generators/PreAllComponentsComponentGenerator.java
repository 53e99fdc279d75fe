/*
 * Puts three lines of text into a generated Pre through its element. Nothing is emitted when the
 * component has no variable name.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class PreAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.html.Pre";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        // The doubled backslashes put \n escapes into the generated source, so the generated
        // program sets text containing real line breaks, which the pre element shows as three
        // lines.
        context.target().addStatement(
                variableName + ".getElement().setText(\"Line 1\\nLine 2\\nLine 3\");"
        );
    }
}
