package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithArguments;
import com.github.javaparser.ast.nodeTypes.NodeWithOptionalScope;
import com.github.javaparser.ast.nodeTypes.NodeWithRange;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;

/**
 * The expression that attaches a component: usually a method call such as {@code layout.add(button)}, or an object
 * creation that takes the component as a constructor argument, such as {@code new HorizontalLayout(button)}.
 * <p>
 * The expression is null when no attach call was found; the accessors then return null.
 *
 * @param expression the attach expression, may be null
 */
public record AttachExpression(Expression expression) {

    /** The attach expression as a node. */
    public Node getNode() {
        return expression;
    }

    /** The attach expression if it is a method call, otherwise null. */
    public MethodCallExpr getMethodCallExpression() {
        return expression != null && expression.isMethodCallExpr() ? expression.asMethodCallExpr() : null;
    }

    /** The attach expression if it is an object creation, otherwise null. */
    public ObjectCreationExpr getObjectCreationExpression() {
        return expression != null && expression.isObjectCreationExpr() ? expression.asObjectCreationExpr() : null;
    }

    /**
     * The method call or object creation whose arguments hold the attached component.
     *
     * @throws IllegalArgumentException if the expression takes no arguments
     */
    public NodeWithArguments<?> getNodeWithArguments() {
        return as(NodeWithArguments.class, "arguments");
    }

    /**
     * The attach expression as a named node, e.g. the {@code add} of {@code layout.add(button)}.
     *
     * @throws IllegalArgumentException if the expression has no simple name
     */
    public NodeWithSimpleName<?> getNodeWithSimpleName() {
        return as(NodeWithSimpleName.class, "name");
    }

    /** The attach expression as a node with a source range. */
    public NodeWithRange<?> getNodeWithRange() {
        return expression;
    }

    /**
     * The attach expression as a node with an optional scope, e.g. {@code layout} in {@code layout.add(button)}.
     *
     * @throws IllegalArgumentException if the expression cannot have a scope
     */
    public NodeWithOptionalScope<?> getNodeWithOptionalScope() {
        return as(NodeWithOptionalScope.class, "scope");
    }

    /** The expression as the given node type, null if there is none; throws if it is not of that type. */
    private <T> T as(Class<T> type, String what) {
        if (expression == null || type.isInstance(expression)) {
            return type.cast(expression);
        }
        throw new IllegalArgumentException("The attach expression " + expression + " has no " + what);
    }
}
