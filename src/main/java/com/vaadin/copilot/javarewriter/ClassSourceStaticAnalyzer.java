package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

import java.util.List;
import java.util.Optional;

/**
 * Finds the declaration of a class in its source file by static analysis.
 */
public final class ClassSourceStaticAnalyzer {

    private ClassSourceStaticAnalyzer() {
    }

    /**
     * Finds the declaration of the given class in the compilation unit. Nested classes are matched by their fully
     * qualified name, so that a nested class is not mistaken for another class of the same simple name in the file,
     * e.g. {@code View} and {@code ViewWithClick.View}.
     *
     * @param compilationUnit the compilation unit of the class source
     * @param clazz           the class
     * @return the class declaration
     * @throws IllegalArgumentException if the class is not declared in the compilation unit
     */
    public static ClassOrInterfaceDeclaration findRelevantClassDeclaration(CompilationUnit compilationUnit,
            Class<?> clazz) {
        List<ClassOrInterfaceDeclaration> declarations = compilationUnit.findAll(ClassOrInterfaceDeclaration.class);
        Optional<ClassOrInterfaceDeclaration> byQualifiedName = JavaRewriterUtil
                .findTypeDeclaration(compilationUnit, clazz).filter(ClassOrInterfaceDeclaration.class::isInstance)
                .map(ClassOrInterfaceDeclaration.class::cast);
        if (byQualifiedName.isPresent()) {
            return byQualifiedName.get();
        }
        // Without a matching package declaration, fall back to the simple name, preferring a top level class
        return declarations.stream().filter(declaration -> declaration.getNameAsString().equals(clazz.getSimpleName()))
                .min((a, b) -> Boolean.compare(a.isNestedType(), b.isNestedType()))
                .orElseThrow(() -> new IllegalArgumentException(
                        "Class " + clazz.getName() + " not found in its source file"));
    }
}
