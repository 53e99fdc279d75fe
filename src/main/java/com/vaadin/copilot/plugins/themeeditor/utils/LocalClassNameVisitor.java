/*
 * Searches a syntax tree for an expression statement that sets a class name and is marked with the
 * local class name comment. The constructor flag chooses whether the method name must be
 * setOverlayClassName or addClassName. The visitor argument, when not null, must also equal the
 * printed scope of the call. Statements that do not match are passed to the adapter's default
 * traversal, which keeps searching the rest of the tree.
 */
package com.vaadin.copilot.plugins.themeeditor.utils;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.visitor.GenericVisitorAdapter;
import com.vaadin.copilot.plugins.themeeditor.JavaSourceModifier;

public class LocalClassNameVisitor extends GenericVisitorAdapter<ExpressionStmt, String> {

    private final SimpleName methodName;

    public LocalClassNameVisitor(boolean overlay) {
        methodName = overlay ? new SimpleName("setOverlayClassName") : new SimpleName("addClassName");
    }

    @Override
    public ExpressionStmt visit(ExpressionStmt n, String scope) {
        if (!n.getExpression().isMethodCallExpr())
            return super.visit(n, scope);

        var comment = n.getComment();
        // The filtered Optional is empty both when the statement has no comment and when its
        // comment differs from the marker, so both cases are skipped.
        if (comment.filter(JavaSourceModifier.LOCAL_CLASSNAME_COMMENT::equals).isEmpty()) {
            return super.visit(n, scope);
        }

        // name matching check
        if (!n.getExpression().asMethodCallExpr().getName().equals(methodName)) {
            return super.visit(n, scope);
        }
        // matching component scope
        if (scope != null) {
            // With a scope of "button", only a call such as button.addClassName(...) matches; a
            // call without a scope never matches a non-null scope.
            if (n.getExpression()
                    .asMethodCallExpr().getScope().map(Node::toString)
                    .filter(scope::equals)
                    .isEmpty())
                return super.visit(n, scope);
        }
        return n;
    }
}
