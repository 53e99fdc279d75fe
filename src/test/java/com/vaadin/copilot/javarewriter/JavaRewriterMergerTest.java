/*
 * Checks that JavaRewriterMerger.apply writes nodes newly added to a parsed tree back into the
 * original source text, for the case where two insertions fall on the same source line.
 */
package com.vaadin.copilot.javarewriter;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ThisExpr;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JavaRewriterMergerTest {

    /** A parameter and a first statement land on one line; the statement is collected first. */
    @Test
    void insertionsOnOneLineKeepTheLineInOrder() {
        String source = "class A {\n    A() {}\n}\n";
        ConstructorDeclaration constructor = StaticJavaParser.parse(source)
                .findFirst(ConstructorDeclaration.class).orElseThrow();
        Parameter parameter = constructor.addAndGetParameter("int", "x");
        Statement statement = new ExpressionStmt(new AssignExpr(new FieldAccessExpr(new ThisExpr(), "x"),
                new NameExpr("x"), AssignExpr.Operator.ASSIGN));
        constructor.getBody().addStatement(statement);

        // Each inserted node gets its own line, with the parameter inside the parentheses before
        // the body statement, even though Set.of gives no order; the second set is empty.
        assertEquals("class A {\n    A(\nint x\n) {\nthis.x = x;\n}\n}\n",
                JavaRewriterMerger.apply(Set.of(parameter, statement), Set.of(), source));
    }
}
