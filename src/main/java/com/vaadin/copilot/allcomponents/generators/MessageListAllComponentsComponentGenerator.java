/*
 * Adds sample data to a generated MessageList. Two MessageListItem variables are declared, filled
 * with a user name, abbreviation, time and text, and then passed to setItems in a single call.
 * This happens only when the component variable has a name and the class offers setItems taking an
 * array of MessageListItem; otherwise nothing is emitted.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;

public class MessageListAllComponentsComponentGenerator implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.messages.MessageList";
    }

    @Override
    public void addCustomStatements(AllComponentsComponentGeneratorContext context) {
        // Without a variable name there is nothing to call the generated statements on, so none
        // are added.
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        // Helper names come from the component name. For example, a variable named messageList
        // yields messageListFirstMessage and messageListSecondMessage.
        String firstMessageVariableName = variableName + "FirstMessage";
        String secondMessageVariableName = variableName + "SecondMessage";

        // The last argument is the JVM name of a MessageListItem[] parameter, which is the form a
        // varargs setItems(MessageListItem...) takes.
        if (hasMethodWithParameterTypeNames(
                context.componentClass(),
                "setItems",
                "[Lcom.vaadin.flow.component.messages.MessageListItem;")) {
            context.target().addStatement("com.vaadin.flow.component.messages.MessageListItem " + firstMessageVariableName + " = new com.vaadin.flow.component.messages.MessageListItem();");
            context.target().addStatement(firstMessageVariableName + ".setUserName(\"Mira Holt\");");
            context.target().addStatement(firstMessageVariableName + ".setUserAbbreviation(\"MH\");");
            context.target().addStatement(firstMessageVariableName + ".setTime(java.time.Instant.ofEpochSecond(1739367600));");
            context.target().addStatement(firstMessageVariableName + ".setText(\"Design system message\");");

            context.target().addStatement("com.vaadin.flow.component.messages.MessageListItem " + secondMessageVariableName + " = new com.vaadin.flow.component.messages.MessageListItem();");
            context.target().addStatement(secondMessageVariableName + ".setUserName(\"Jonas Reed\");");
            context.target().addStatement(secondMessageVariableName + ".setUserAbbreviation(\"JR\");");
            // This timestamp is 60 seconds after the first one, so the two messages show one
            // minute apart.
            context.target().addStatement(secondMessageVariableName + ".setTime(java.time.Instant.ofEpochSecond(1739367660));");
            context.target().addStatement(secondMessageVariableName + ".setText(\"Another sample message\");");

            // Both items must already be declared above this statement, because the generated code
            // refers to them by name.
            context.target().addStatement(variableName + ".setItems(" + firstMessageVariableName + ", " + secondMessageVariableName + ");");
        }
    }
}
