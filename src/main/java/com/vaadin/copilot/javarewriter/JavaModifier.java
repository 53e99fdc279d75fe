package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.nodeTypes.modifiers.NodeWithPublicModifier;
import com.vaadin.copilot.Copilot;
import com.vaadin.copilot.ProjectFileManager;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Utility class for modifying Java source files using JavaParser.
 * Provides methods to add annotations and check for existing annotations on
 * classes.
 */
public class JavaModifier {

    /**
     * This replaces the configuration that StaticJavaParser uses for later parse calls too, not
     * just this one.
     */
    private CompilationUnit parseSource(String source) {
        ParserConfiguration parserConfiguration = new ParserConfiguration();
        parserConfiguration.setLanguageLevel(Copilot.LANGUAGE_LEVEL);
        StaticJavaParser.setConfiguration(parserConfiguration);
        return StaticJavaParser.parse(source);
    }

    /**
     * The result is returned, not written. cu.toString() pretty-prints the whole unit, so the
     * file's original formatting and comment layout are not kept.
     */
    public Map<File, String> modify(Class<?> cls, OperationFunction<CompilationUnitOperations> operations)
            throws IOException {

        var javaFile = ProjectFileManager.get().getFileForClass(cls);
        var source = IOUtils.toString(javaFile.toURI(), StandardCharsets.UTF_8);
        var cu = parseSource(source);

        operations.accept(new CompilationUnitOperations(cu, cls));

        // Only the single file of the class is ever returned.
        return Collections.singletonMap(javaFile, cu.toString());
    }

    @FunctionalInterface
    public static interface OperationFunction<T> {
        void accept(T t) throws IOException;
    }

    public static class CompilationUnitOperations {
        private final CompilationUnit cu;
        private final Class<?> cls;

        public CompilationUnitOperations(CompilationUnit cu, Class<?> cls) {
            this.cu = cu;
            this.cls = cls;
        }

        /**
         * Adds a class-level annotation with a string value to a public type
         * declaration within the specified Java file.
         *
         * @param annotation
         *            the annotation class to add
         * @param value
         *            the string value for the annotation
         */
        public void addClassAnnotation(Class<? extends Annotation> annotation, String value) throws IOException {

            // The annotation is added without checking for an existing one. Call
            // hasClassAnnotation first to avoid a duplicate.
            TypeDeclaration<?> type = getPublicType(cu);
            type.addSingleMemberAnnotation(annotation, new StringLiteralExpr(value));
        }

        /**
         * Checks if a class has a specific annotation.
         *
         * @param annotation
         *            the annotation class to check for
         */
        public boolean hasClassAnnotation(Class<? extends Annotation> annotation) {
            TypeDeclaration<?> type = getPublicType(cu);
            // Matching is by simple name only, so a same-named annotation from another package
            // counts as present.
            return type.getAnnotationByName(annotation.getSimpleName()).isPresent();
        }

        private TypeDeclaration<?> getPublicType(CompilationUnit cu) {
            // This takes the first public top-level type in declaration order. It throws
            // IllegalArgumentException naming the class when there is none.
            return cu.getTypes().stream().filter(NodeWithPublicModifier::isPublic).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No public type found in " + cls.getName()));
        }

        /**
         * Adds an interface to the implemented interfaces of a public class or
         * interface.
         *
         * @param interfaceClass
         *            the interface to add
         */
        public void addInterface(Class<?> interfaceClass) {

            // This fails if the first public type is not a class or interface declaration, such as
            // an enum or record.
            ClassOrInterfaceDeclaration classOrInterfaceDecl = getPublicType(cu).asClassOrInterfaceDeclaration();

            // Check if the interface is already implemented, or extended by an interface
            if (!hasImplementedType(classOrInterfaceDecl, interfaceClass)) {
                if (classOrInterfaceDecl.isInterface()) {
                    classOrInterfaceDecl.addExtendedType(interfaceClass);
                } else {
                    classOrInterfaceDecl.addImplementedType(interfaceClass);
                }
            }
        }

        private boolean hasImplementedType(ClassOrInterfaceDeclaration classOrInterfaceDecl, Class<?> interfaceClass) {
            // Only simple names are compared, so a same-named interface from another package
            // counts as already implemented.
            return (classOrInterfaceDecl.isInterface() ? classOrInterfaceDecl.getExtendedTypes()
                    : classOrInterfaceDecl.getImplementedTypes()).stream()
                    .anyMatch(type -> type.getNameAsString().equals(interfaceClass.getSimpleName()));
        }
    }
}
