package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;

/**
 * Where and how a component is created in a Java source: the creation expression, the block it is in and the field or
 * local variable that holds it. Properties that do not apply are null; only the source is always set.
 */
public class ComponentCreateInfo {

    private final JavaSource javaSource;
    private ObjectCreationExpr objectCreationExpr;
    private BlockStmt componentCreateScope;
    private FieldDeclaration fieldDeclaration;
    private FieldDeclaration fieldDeclarationAndAssignment;
    private String fieldName;
    private VariableDeclarator localVariableDeclarator;
    private String localVariableName;
    private AssignExpr assignmentExpression;

    public ComponentCreateInfo(JavaSource javaSource) {
        this.javaSource = javaSource;
    }

    /** The source where the component is created. */
    public JavaSource getJavaSource() {
        return javaSource;
    }

    /** The {@code new Component(...)} expression, or null when the component is the class itself. */
    public ObjectCreationExpr getObjectCreationExpr() {
        return objectCreationExpr;
    }

    public void setObjectCreationExpr(ObjectCreationExpr objectCreationExpr) {
        this.objectCreationExpr = objectCreationExpr;
    }

    /** The block that contains the creation expression, or null for a field initializer. */
    public BlockStmt getComponentCreateScope() {
        return componentCreateScope;
    }

    public void setComponentCreateScope(BlockStmt componentCreateScope) {
        this.componentCreateScope = componentCreateScope;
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

    /** The assignment that stores the created component, e.g. {@code this.button = new Button()}. */
    public AssignExpr getAssignmentExpression() {
        return assignmentExpression;
    }

    public void setAssignmentExpression(AssignExpr assignmentExpression) {
        this.assignmentExpression = assignmentExpression;
    }
}
