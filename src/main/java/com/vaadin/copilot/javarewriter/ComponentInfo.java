package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.vaadin.copilot.customcomponent.CustomComponent;

import java.io.File;
import java.util.Optional;

/**
 * What the rewriter knows about a component in the sources: where it is created and attached, and how.
 * <p>
 * Built by {@link ComponentInfoBuilder}, usually through {@link ComponentInfoFinder}.
 *
 * @param type                                 the component class
 * @param customComponentInfo                  the custom component info when the type is a custom component, or null
 * @param routeConstructor                     the constructor of the route class when the component is the class
 *                                             itself (class source), or null
 * @param componentCreateInfoOptional          where the component is created
 * @param componentAttachInfoOptional          where the component is attached, empty when not in the project
 * @param isReturnValue                        whether the component is created in a return statement
 * @param classSource                          whether the component is the class of the source itself, e.g. a route
 * @param isAnonymousComponent                 whether the component is created inline without a variable
 * @param createdInLoop                        whether the component is created in a loop
 * @param createAndAttachLocationsAreInSameFile whether creation and attachment are in the same file
 * @param containerComposite                   whether the attach call is in a Composite class
 */
public record ComponentInfo(Class<?> type, CustomComponent customComponentInfo,
        ConstructorDeclaration routeConstructor, Optional<ComponentCreateInfo> componentCreateInfoOptional,
        Optional<ComponentAttachInfo> componentAttachInfoOptional, boolean isReturnValue, boolean classSource,
        boolean isAnonymousComponent, boolean createdInLoop, boolean createAndAttachLocationsAreInSameFile,
        boolean containerComposite) {

    /**
     * The create info.
     *
     * @throws IllegalStateException if there is none
     */
    public ComponentCreateInfo getCreateInfoOrThrow() {
        return componentCreateInfoOptional.orElseThrow(
                () -> new IllegalStateException("No create info found for " + typeName()));
    }

    /**
     * The attach call, when the component is attached in the file where it is created.
     *
     * @throws IllegalArgumentException if there is no attach call or it is in another file
     */
    public AttachExpression getAttachCallInSameFileOrThrow() {
        ComponentAttachInfo attachInfo = componentAttachInfoOptional.orElseThrow(
                () -> new IllegalArgumentException("No attach info found for " + typeName()));
        if (!createAndAttachLocationsAreInSameFile) {
            throw new IllegalArgumentException(
                    "The " + typeName() + " is attached in another file than where it is created");
        }
        AttachExpression attachCall = attachInfo.getAttachCall();
        if (attachCall == null || attachCall.expression() == null) {
            throw new IllegalArgumentException("No attach call found for " + typeName());
        }
        return attachCall;
    }

    /**
     * The block where the component is attached.
     *
     * @return the attach block, empty when there is no attach info or no block
     * @throws IllegalArgumentException if the component is attached in another file than where it is created
     */
    public Optional<BlockStmt> getComponentAttachScopeOrThrowIfDifferentFile() {
        if (componentAttachInfoOptional.isEmpty()) {
            return Optional.empty();
        }
        if (!createAndAttachLocationsAreInSameFile) {
            throw new IllegalArgumentException(
                    "The " + typeName() + " is attached in another file than where it is created");
        }
        return Optional.ofNullable(componentAttachInfoOptional.get().getComponentAttachScope());
    }

    /**
     * The compilation unit of the file where the component is created.
     *
     * @throws IllegalStateException if there is none
     */
    public CompilationUnit getCreateLocationCompilationUnitOrThrowIfNull() {
        JavaSource javaSource = getCreateInfoOrThrow().getJavaSource();
        if (javaSource == null || javaSource.getCompilationUnit() == null) {
            throw new IllegalStateException("No compilation unit found for the create location of " + typeName());
        }
        return javaSource.getCompilationUnit();
    }

    /**
     * The compilation unit of the file where the component is attached.
     *
     * @throws IllegalStateException if there is none
     */
    public CompilationUnit getAttachLocationCompilationUnitOrThrowIfNull() {
        JavaSource javaSource = componentAttachInfoOptional.map(ComponentAttachInfo::getJavaSource).orElse(null);
        if (javaSource == null || javaSource.getCompilationUnit() == null) {
            throw new IllegalStateException("No compilation unit found for the attach location of " + typeName());
        }
        return javaSource.getCompilationUnit();
    }

    /**
     * The file where the component is created.
     *
     * @throws IllegalStateException if there is none
     */
    public File getCreateLocationFileOrThrowIfNull() {
        JavaSource javaSource = getCreateInfoOrThrow().getJavaSource();
        if (javaSource == null || javaSource.getFile() == null) {
            throw new IllegalStateException("No file found for the create location of " + typeName());
        }
        return javaSource.getFile();
    }

    /** The name of the local variable that holds the component, or null. */
    public String localVariableName() {
        return componentCreateInfoOptional.map(ComponentCreateInfo::getLocalVariableName).orElse(null);
    }

    /** The name of the field that holds the component, or null. */
    public String fieldName() {
        return componentCreateInfoOptional.map(ComponentCreateInfo::getFieldName).orElse(null);
    }

    /**
     * The declarator of the local variable or field that holds the component, or null for an inline component.
     */
    public VariableDeclarator getVariableDeclarator() {
        if (componentCreateInfoOptional.isEmpty()) {
            return null;
        }
        ComponentCreateInfo createInfo = componentCreateInfoOptional.get();
        if (createInfo.getLocalVariableDeclarator() != null) {
            return createInfo.getLocalVariableDeclarator();
        }
        FieldDeclaration field = createInfo.getFieldDeclaration() != null ? createInfo.getFieldDeclaration()
                : createInfo.getFieldDeclarationAndAssignment();
        if (field == null) {
            return null;
        }
        String name = createInfo.getFieldName();
        return field.getVariables().stream().filter(v -> name == null || v.getNameAsString().equals(name))
                .findFirst().orElse(null);
    }

    /**
     * The type of the component as written in the source, including type arguments, e.g. {@code Grid<Person>}. A
     * diamond is dropped, as the declared type is not known from it.
     */
    public String typeWithGenerics() {
        VariableDeclarator variableDeclarator = getVariableDeclarator();
        Type declared = variableDeclarator != null ? variableDeclarator.getType() : null;
        if (declared == null || !declared.isClassOrInterfaceType()) {
            declared = componentCreateInfoOptional.map(ComponentCreateInfo::getObjectCreationExpr)
                    .map(expr -> expr.getType()).orElse(null);
        }
        if (declared != null && declared.isClassOrInterfaceType()) {
            ClassOrInterfaceType classType = declared.asClassOrInterfaceType();
            if (classType.getTypeArguments().map(args -> args.isEmpty()).orElse(false)) {
                return classType.getNameWithScope();
            }
            return classType.toString();
        }
        return type.getSimpleName();
    }

    private String typeName() {
        return type == null ? "component" : type.getSimpleName();
    }
}
