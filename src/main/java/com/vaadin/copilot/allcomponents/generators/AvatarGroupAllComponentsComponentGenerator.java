/*
 * Configures an AvatarGroup sample: it caps visible avatars at three, and when setItems takes an
 * AvatarGroupItem array it declares three named items and passes them in. Each item's variable
 * name comes from JavaRewriterUtil.findFreeVariableName against the target. The declarations are
 * added before the setItems call that refers to them.
 */
package com.vaadin.copilot.allcomponents.generators;

import com.vaadin.copilot.allcomponents.AllComponentsComponentGenerator;
import com.vaadin.copilot.allcomponents.AllComponentsComponentGeneratorContext;
import com.vaadin.copilot.javarewriter.JavaRewriterUtil;

public class AvatarGroupAllComponentsComponentGenerator
        implements AllComponentsComponentGenerator {

    @Override
    public String targetFullyQualifiedClassName() {
        return "com.vaadin.flow.component.avatar.AvatarGroup";
    }

    @Override
    public void addCustomStatements(
            AllComponentsComponentGeneratorContext context) {
        if (context.componentVariableName().isEmpty()) {
            return;
        }

        String variableName = context.componentVariableName().get();
        Class<?> componentClass = context.componentClass();

        // The limit of 3 equals the number of items added below.
        if (hasMethod(componentClass, "setMaxItemsVisible", int.class)) {
            context.target()
                    .addStatement(variableName + ".setMaxItemsVisible(3);");
        }

        // The parameter type is given as a name string in the JVM array descriptor form, with $
        // for the nested class, so the check needs no Class object for AvatarGroupItem.
        if (hasMethodWithParameterTypeNames(componentClass, "setItems",
                "[Lcom.vaadin.flow.component.avatar.AvatarGroup$AvatarGroupItem;")) {
            // All three names are picked from three different seed names before any statement is
            // added to the target.
            String firstAvatarGroupItemVarName = JavaRewriterUtil
                    .findFreeVariableName("firstAvatarGroupItem",
                            context.target());
            String secondAvatarGroupItemVarName = JavaRewriterUtil
                    .findFreeVariableName("secondAvatarGroupItem",
                            context.target());
            String thirdAvatarGroupItemVarName = JavaRewriterUtil
                    .findFreeVariableName("thirdAvatarGroupItem",
                            context.target());

            // The generated source writes the nested type with a dot, AvatarGroup.AvatarGroupItem,
            // not the $ form used in the check above.
            context.target().addStatement(
                    "com.vaadin.flow.component.avatar.AvatarGroup.AvatarGroupItem "
                            + firstAvatarGroupItemVarName
                            + " = new com.vaadin.flow.component.avatar.AvatarGroup.AvatarGroupItem(\"Alex Johnson\");");
            context.target().addStatement(
                    "com.vaadin.flow.component.avatar.AvatarGroup.AvatarGroupItem "
                            + secondAvatarGroupItemVarName
                            + " = new com.vaadin.flow.component.avatar.AvatarGroup.AvatarGroupItem(\"Jordan Smith\");");
            context.target().addStatement(
                    "com.vaadin.flow.component.avatar.AvatarGroup.AvatarGroupItem "
                            + thirdAvatarGroupItemVarName
                            + " = new com.vaadin.flow.component.avatar.AvatarGroup.AvatarGroupItem(\"Taylor Lee\");");
            // This must follow the three declarations, because it refers to those variables by
            // name.
            context.target().addStatement(variableName + ".setItems("
                    + firstAvatarGroupItemVarName + ", "
                    + secondAvatarGroupItemVarName + ", "
                    + thirdAvatarGroupItemVarName + ");");
        }
    }
}
