package com.vaadin.copilot.javarewriter;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.util.List;
import java.util.Optional;

/**
 * Adds a record for generated item data to the main class of a compilation unit, or finds the one added before.
 */
abstract class RecordRewriter {

    /** A record component: its type as written in the source, and its name. */
    record Component(String type, String name) {
    }

    private final CompilationUnit compilationUnit;

    RecordRewriter(CompilationUnit compilationUnit) {
        this.compilationUnit = compilationUnit;
    }

    /**
     * Returns the name of a nested record with the given components in the main class, adding it under the preferred
     * name, or a free name based on it when a different type already uses that name.
     */
    String addOrGetRecord(String preferredName, List<Component> components) {
        ClassOrInterfaceDeclaration mainClass = findMainClass();
        Optional<RecordDeclaration> existing = mainClass.getMembers().stream()
                .filter(member -> member instanceof RecordDeclaration).map(RecordDeclaration.class::cast)
                .filter(record -> record.getNameAsString().equals(preferredName)).findFirst();
        if (existing.isPresent() && hasComponents(existing.get(), components)) {
            return preferredName;
        }
        String name = nameTaken(mainClass, preferredName)
                ? JavaRewriterUtil.findFreeRecordName(preferredName, mainClass)
                : preferredName;
        RecordDeclaration record = new RecordDeclaration(new NodeList<>(), name);
        for (Component component : components) {
            record.addParameter(new Parameter(StaticJavaParser.parseType(component.type()),
                    component.name()));
        }
        mainClass.addMember(record);
        customize(record);
        return name;
    }

    /** Adds further members to a newly created record. */
    protected void customize(RecordDeclaration record) {
        // Nothing by default
    }

    private static boolean hasComponents(RecordDeclaration record, List<Component> components) {
        NodeList<Parameter> parameters = record.getParameters();
        if (parameters.size() != components.size()) {
            return false;
        }
        for (int i = 0; i < components.size(); i++) {
            Parameter parameter = parameters.get(i);
            if (!parameter.getNameAsString().equals(components.get(i).name())
                    || !parameter.getTypeAsString().equals(components.get(i).type())) {
                return false;
            }
        }
        return true;
    }

    private static boolean nameTaken(ClassOrInterfaceDeclaration mainClass, String name) {
        return mainClass.getMembers().stream().filter(member -> member instanceof TypeDeclaration<?>)
                .map(member -> ((TypeDeclaration<?>) member).getNameAsString()).anyMatch(name::equals);
    }

    /** The public top level class, else the first top level class. */
    private ClassOrInterfaceDeclaration findMainClass() {
        List<ClassOrInterfaceDeclaration> classes = compilationUnit.getTypes().stream()
                .filter(TypeDeclaration::isClassOrInterfaceDeclaration)
                .map(TypeDeclaration::asClassOrInterfaceDeclaration).toList();
        return classes.stream().filter(ClassOrInterfaceDeclaration::isPublic).findFirst()
                .or(() -> classes.stream().findFirst())
                .orElseThrow(() -> new IllegalArgumentException("No class found to add the record to"));
    }
}
