package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.stmt.BlockStmt;

/**
 * Where a component is attached in a Java source: the attach call, the block it is in and the name by which the
 * component is referred to there. When creation and attachment are in the same file, the field and local variable
 * details are those of the create side.
 */
public class ComponentAttachInfo {

    private final JavaSource javaSource;
    private AttachExpression attachCall;
    private BlockStmt componentAttachScope;
    private FieldDeclaration fieldDeclaration;
    private FieldDeclaration fieldDeclarationAndAssignment;
    private String fieldName;
    private VariableDeclarator localVariableDeclarator;
    private String localVariableName;

    public ComponentAttachInfo(JavaSource javaSource) {
        this.javaSource = javaSource;
    }

    /** The source where the component is attached. */
    public JavaSource getJavaSource() {
        return javaSource;
    }

    /** The expression that attaches the component. */
    public AttachExpression getAttachCall() {
        return attachCall;
    }

    public void setAttachCall(AttachExpression attachCall) {
        this.attachCall = attachCall;
    }

    /** The block that contains the attach call, may be null. */
    public BlockStmt getComponentAttachScope() {
        return componentAttachScope;
    }

    public void setComponentAttachScope(BlockStmt componentAttachScope) {
        this.componentAttachScope = componentAttachScope;
    }

    public FieldDeclaration getFieldDeclaration() {
        return fieldDeclaration;
    }

    public void setFieldDeclaration(FieldDeclaration fieldDeclaration) {
        this.fieldDeclaration = fieldDeclaration;
    }

    public FieldDeclaration getFieldDeclarationAndAssignment() {
        return fieldDeclarationAndAssignment;
    }

    public void setFieldDeclarationAndAssignment(FieldDeclaration fieldDeclarationAndAssignment) {
        this.fieldDeclarationAndAssignment = fieldDeclarationAndAssignment;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public VariableDeclarator getLocalVariableDeclarator() {
        return localVariableDeclarator;
    }

    public void setLocalVariableDeclarator(VariableDeclarator localVariableDeclarator) {
        this.localVariableDeclarator = localVariableDeclarator;
    }

    /** The name by which the attach call refers to the component, may be null. */
    public String getLocalVariableName() {
        return localVariableName;
    }

    public void setLocalVariableName(String localVariableName) {
        this.localVariableName = localVariableName;
    }
}
