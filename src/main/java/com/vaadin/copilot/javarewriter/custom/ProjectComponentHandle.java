package com.vaadin.copilot.javarewriter.custom;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.vaadin.copilot.customcomponent.CustomComponents;
import com.vaadin.copilot.javarewriter.ComponentInfo;
import com.vaadin.copilot.javarewriter.InsertionPoint;
import com.vaadin.copilot.javarewriter.JavaComponent;
import com.vaadin.copilot.javarewriter.JavaRewriter;
import com.vaadin.copilot.javarewriter.JavaRewriterUtil;
import com.vaadin.copilot.javarewriter.JavaSource;

/**
 * Writes the code for a custom component of the project, e.g. a {@code Composite} made for reuse in views. Such a
 * component builds its own content, so only {@code new MyComponent()} is written and attached; the properties and
 * children that the template carries from the running component are its own and are not repeated.
 */
class ProjectComponentHandle implements CustomComponentHandle {

    @Override
    public boolean canHandle(JavaComponent component) {
        return component.className() != null && CustomComponents.isCustomComponent(component.className());
    }

    @Override
    public void createComponentStatements(JavaRewriter javaRewriter, JavaComponent component,
            InsertionPoint insertionPoint, JavaComponent parent, String layoutVariableName,
            ComponentInfo referenceComponent, JavaRewriter.AddTemplateOptions options, JavaSource javaSource) {
        String className = component.className().replace('$', '.');
        ClassOrInterfaceType fullType = StaticJavaParser.parseClassOrInterfaceType(className);
        JavaRewriterUtil.addImport(insertionPoint.getCompilationUnit(), fullType.getNameWithScope());
        ClassOrInterfaceType variableType = JavaRewriterUtil.clone(fullType).removeScope();

        String variableName = JavaRewriterUtil.generateVariableName(component, variableType, insertionPoint);
        ObjectCreationExpr initializer = new ObjectCreationExpr(null, JavaRewriterUtil.clone(variableType),
                new NodeList<>());
        insertionPoint.add(new ExpressionStmt(
                new VariableDeclarationExpr(new VariableDeclarator(variableType, variableName, initializer))));

        // Inserting before a reference passes both the reference and its name; appending passes one of them.
        JavaRewriter.Where where = layoutVariableName != null && referenceComponent != null
                ? JavaRewriter.Where.BEFORE
                : JavaRewriter.Where.APPEND;
        javaRewriter.attachComponent(insertionPoint, component, parent, layoutVariableName, referenceComponent,
                new NameExpr(variableName), variableName, options, where, initializer);
    }
}
