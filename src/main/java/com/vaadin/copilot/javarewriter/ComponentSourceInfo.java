package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;

/**
 * What the create and the attach side of a component share: the source and the field or local variable that holds
 * the component there. Properties that do not apply are null; only the source is always set.
 */
public abstract class ComponentSourceInfo {

    private final JavaSource javaSource;
    private FieldDeclaration fieldDeclaration;
    private FieldDeclaration fieldDeclarationAndAssignment;
    private String fieldName;
    private VariableDeclarator localVariableDeclarator;
    private String localVariableName;

    protected ComponentSourceInfo(JavaSource javaSource) {
        this.javaSource = javaSource;
    }

    /** The source where the component is created or attached. */
    public JavaSource getJavaSource() {
        return javaSource;
    }

    /** The declaration of the field that holds the component, whether it is initialized there or assigned later. */
    public FieldDeclaration getFieldDeclaration() {
        return fieldDeclaration;
    }

    public void setFieldDeclaration(FieldDeclaration fieldDeclaration) {
        this.fieldDeclaration = fieldDeclaration;
    }

    /** The field declaration when the component is created in its initializer, e.g. {@code Button b = new Button();}. */
    public FieldDeclaration getFieldDeclarationAndAssignment() {
        return fieldDeclarationAndAssignment;
    }

    public void setFieldDeclarationAndAssignment(FieldDeclaration fieldDeclarationAndAssignment) {
        this.fieldDeclarationAndAssignment = fieldDeclarationAndAssignment;
    }

    /** The name of the field that holds the component. */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The declarator of the local variable that holds the component. */
    public VariableDeclarator getLocalVariableDeclarator() {
        return localVariableDeclarator;
    }

    public void setLocalVariableDeclarator(VariableDeclarator localVariableDeclarator) {
        this.localVariableDeclarator = localVariableDeclarator;
    }

    /** The name of the local variable that holds the component. */
    public String getLocalVariableName() {
        return localVariableName;
    }

    public void setLocalVariableName(String localVariableName) {
        this.localVariableName = localVariableName;
    }
}
