package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;

/**
 * Where and how a component is created in a Java source: the creation expression, the block it is in and the field or
 * local variable that holds it. Properties that do not apply are null; only the source is always set.
 */
public class ComponentCreateInfo extends ComponentSourceInfo {

    private ObjectCreationExpr objectCreationExpr;
    private BlockStmt componentCreateScope;
    private AssignExpr assignmentExpression;

    public ComponentCreateInfo(JavaSource javaSource) {
        super(javaSource);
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

    /** The assignment that stores the created component, e.g. {@code this.button = new Button()}. */
    public AssignExpr getAssignmentExpression() {
        return assignmentExpression;
    }

    public void setAssignmentExpression(AssignExpr assignmentExpression) {
        this.assignmentExpression = assignmentExpression;
    }
}
