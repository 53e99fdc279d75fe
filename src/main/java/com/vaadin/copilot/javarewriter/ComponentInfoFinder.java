package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExplicitConstructorInvocationStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.resolution.declarations.ResolvedConstructorDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedMethodDeclaration;
import com.github.javaparser.resolution.types.ResolvedReferenceType;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.copilot.JavaReflectionUtil;
import com.vaadin.copilot.ProjectFileManager;
import com.vaadin.copilot.customcomponent.CustomComponent;
import com.vaadin.copilot.customcomponent.CustomComponents;
import com.vaadin.copilot.javarewriter.exception.ComponentInfoNotFoundException;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.internal.ComponentTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates where a tracked component is created and attached in project sources, and collects both
 * into a ComponentInfo.
 */
public class ComponentInfoFinder{

    private final ProjectFileManager fileManager = ProjectFileManager.get();
    private final ComponentTypeAndSourceLocation typeAndSourceLocation;
    private final JavaFileSourceProvider javaFileSourceProvider;

    public ComponentInfoFinder(JavaFileSourceProvider javaFileSourceProvider, ComponentTypeAndSourceLocation componentTypeAndSourceLocation) {
        this.typeAndSourceLocation = componentTypeAndSourceLocation;
        this.javaFileSourceProvider = javaFileSourceProvider;
    }

    /**
     * Create info must be collected before attach info. The attach lookups read the create info
     * back from the builder, through getCreateInfoOrThrow and a temporary build().
     */
    public ComponentInfo find() throws IOException {
        File createLocationJavaFile = fileManager.getSourceFile(typeAndSourceLocation.getCreateLocationOrThrow());
        ComponentInfoBuilder builder = new ComponentInfoBuilder();
        findCreateLocationRelatedInfo(createLocationJavaFile, typeAndSourceLocation, builder);
        // Attach info is gathered only when the attach location lies in the project.
        if (typeAndSourceLocation.attachLocationInProject().isPresent()) {
            File attachLocationJavaFile = fileManager.getSourceFile(typeAndSourceLocation.getAttachLocationOrThrow());
            findAttachLocationRelatedInfo(attachLocationJavaFile, typeAndSourceLocation, builder);
        }
        return builder.build();
    }

    /**
     * Find information in the file where the attach method is.
     *
     * @param file - java file
     * @param componentTypeAndLocationInProject - target component information
     * @param builder - component info builder
     * @throws IOException
     */
    private void findAttachLocationRelatedInfo(File file, ComponentTypeAndSourceLocation componentTypeAndLocationInProject,
                                               ComponentInfoBuilder builder) throws IOException {
        JavaSource source = javaFileSourceProvider.getJavaSource(file);
        // Only the file names are compared, not full paths. Two files with the same name in
        // different folders count as the same file here.
        boolean inSameFileWithCreateLocation = componentTypeAndLocationInProject.getCreateLocationOrThrow().filename()
                .equals(componentTypeAndLocationInProject.getAttachLocationOrThrow().filename());
        builder.createAndAttachLocationsAreInSameFile(inSameFileWithCreateLocation);
        if (inSameFileWithCreateLocation) {
            findAttachLocationInSameFile(source, builder);
        } else {
            findAttachLocationFromAnotherFile(source, builder);
        }
        Optional<ComponentAttachInfo> componentAttachInfoOptional = builder.getComponentAttachInfoOptional();
        if (componentAttachInfoOptional.isPresent()) {
            ComponentAttachInfo componentAttachInfo = componentAttachInfoOptional.get();
            AttachExpression attachCall = componentAttachInfo.getAttachCall();
            boolean compositeContainer = isChildOfCompositeContainer(attachCall.expression());
            /*
             If the attach call expression is on the composite container content, then we want to use
             the parent node of the attach call expression instead as the attach location. The code below handles this change
            */
            if (compositeContainer && attachCall.expression().isMethodCallExpr()) {
                MethodCallExpr methodCallExpr = attachCall.getMethodCallExpression();
                if (methodCallExpr != null
                        && methodCallExpr.getNameAsString().equals("getContent")
                        && methodCallExpr.getParentNode().isPresent()) {
                    // The attach call found on the line can be the getContent() call itself, as in
                    // getContent().add(button). Its parent node is then the add(...) call, which
                    // becomes the attach call. The cast assumes that parent is an expression.
                    componentAttachInfo.setAttachCall(new AttachExpression((Expression) methodCallExpr.getParentNode().get()));
                }
            }
            // The composite flag is recorded whenever attach info exists, even when the attach
            // call was not replaced above.
            builder.containerComposite(compositeContainer);
        }
    }

    /**
     * Find the attach location from another file instead of where the attach location was.
     * <p>
     * To find the attach location from another java file:
     * 1. find the attach location where the constructor/methods that use components.
     * 2. find where the constructor/methods are used. There might be multiple files using them.
     * 3. find an attach (component-container.add(ourTargetComponent)) or attach location in views from navigation methods
     * 4. if step 3 couldn't find an attach location, recursively find views using views extending the views above.
     * <p>
     * 5. return the first attach location found from 3 and 4.
     *
     * @param source  - java file
     * @param builder - component info builder
     * @throws IOException
     */
    private void findAttachLocationFromAnotherFile(JavaSource source, ComponentInfoBuilder builder) throws IOException {

        // This intermediate build() needs the create info that find() has already put into the
        // builder.
        ComponentInfo temporaryInfo = builder.build();
        List<Expression> parameters = JavaRewriterUtil.findParameterUsage(temporaryInfo);

        for (Expression parameter : parameters) {
            MethodCallExpr relevantMethod = JavaRewriterUtil.findAncestor(parameter, MethodCallExpr.class);
            if (relevantMethod != null) {
                // Resolving needs symbol resolution to be configured for the parsed sources. A
                // failure propagates out of this lookup.
                ResolvedMethodDeclaration resolvedMethod = relevantMethod.resolve();
                String qualifiedClassName = resolvedMethod.declaringType().getQualifiedName();
                int argumentIndex = JavaRewriterUtil.findArgumentIndex(relevantMethod, parameter);
                Expression argumentExpression = findMethodArgumentByStaticAnalysis(qualifiedClassName, relevantMethod.getNameAsString(), argumentIndex);
                // The first parameter usage that yields an argument wins, and later usages are not
                // examined.
                if (setComponentInfo(source, builder, argumentExpression)) return;
            }

            ExplicitConstructorInvocationStmt relevantExplicitConstructorInvocationStmt = JavaRewriterUtil.findAncestor(parameter, ExplicitConstructorInvocationStmt.class);
            if (relevantExplicitConstructorInvocationStmt != null) {
                ResolvedConstructorDeclaration resolvedConstructor = relevantExplicitConstructorInvocationStmt.resolve();
                String currentClassName = resolvedConstructor.declaringType().getQualifiedName();
                int argumentIndex = JavaRewriterUtil.findArgumentIndex(relevantExplicitConstructorInvocationStmt, parameter);
                // "<init>" is the JVM name for constructors. findMethodArgumentByStaticAnalysis
                // treats it as matching every constructor with enough parameters.
                Expression argumentExpression = findMethodArgumentByStaticAnalysis(currentClassName, "<init>", argumentIndex);
                if (setComponentInfo(source, builder, argumentExpression)) return;
            }
        }
    }

    /**
     * Returns true only when an argument was found. The attach call is the nearest enclosing
     * method call, which must exist or this throws. A local variable name is recorded only for a
     * plain-name argument.
     */
    private boolean setComponentInfo(JavaSource source, ComponentInfoBuilder builder, Expression argumentExpression) {
        if (argumentExpression != null) {
            ComponentAttachInfo attachInfo = new ComponentAttachInfo(source);
            attachInfo.setAttachCall(new AttachExpression(JavaRewriterUtil.findAncestorOrThrow(argumentExpression, MethodCallExpr.class)));
            attachInfo.setComponentAttachScope(JavaRewriterUtil.findBlock(argumentExpression));
            if (argumentExpression.isNameExpr()) {
                attachInfo.setLocalVariableName(argumentExpression.asNameExpr().getNameAsString());
            }
            builder.componentAttachInfo(attachInfo);
            return true;
        }
        return false;
    }


    private void findAttachLocationInSameFile(JavaSource source, ComponentInfoBuilder builder) {
        CompilationUnit compilationUnit = source.getCompilationUnit();
        Optional<MethodCallExpr> attachMethodCall = Optional.empty();
        String varName;
        ComponentCreateInfo createInfo = builder.getCreateInfoOrThrow();
        Optional<BlockStmt> componentAttachScope;
        AttachExpression attachCall;
        if (typeAndSourceLocation.attachLocationInProject().isPresent()) {

            // Retrieve name from field
            if (createInfo.getFieldName() != null) {
                varName = createInfo.getFieldName();
            } else if (createInfo.getLocalVariableName() != null) {
                // Retrieve name from local variable
                varName = createInfo.getLocalVariableName();
            } else {
                varName = null;
            }

            // Search for the component add()
            attachMethodCall = typeAndSourceLocation.attachLocationInProject().flatMap(k -> findAttachMethodCallExpressionOnLine(compilationUnit, k.lineNumber(), varName));
        } else {
            varName = null;
        }
        // Class-source components skip these fallbacks. If no method call was found, the attach
        // call then wraps null and the attach scope is null.
        if (attachMethodCall.isEmpty() && !builder.isClassSource()) {
            // if there is no line attach line or we can't find `add` method call in the <your-view>.java:line
            // Then check if we can get the attach location via the new <component>(<component-param>); statement in the <your-view>.java:line
            Optional<ObjectCreationExpr> attachObjectCreationCall = typeAndSourceLocation.attachLocationInProject().flatMap(location -> JavaRewriterUtil.findNodeOfType(compilationUnit, location.lineNumber(), ObjectCreationExpr.class));

            // Fallback order: a creation expression on the attach line, then an add(...) in the
            // parent component. If both fail, the lookup throws.
            if (attachObjectCreationCall.isEmpty()) {
                var possibleAttachExpressionFromParentInfo = findPossibleAttachExpressionFromParentInfo(typeAndSourceLocation, createInfo.getObjectCreationExpr(), varName);
                if (possibleAttachExpressionFromParentInfo.isEmpty()) {
                    // if there is still not attach location, throw an error
                    throw new ComponentInfoNotFoundException(typeAndSourceLocation, "Attach not found at the expected location");
                }
                attachCall = possibleAttachExpressionFromParentInfo.get();
                componentAttachScope = Optional.of(JavaRewriterUtil.findBlock(possibleAttachExpressionFromParentInfo.get().getNode()));
            } else {
                componentAttachScope = attachObjectCreationCall.map(JavaRewriterUtil::findBlock);
                // The optional is non-empty in this branch, so the attach call wraps the creation
                // expression.
                attachCall = new AttachExpression(attachObjectCreationCall.orElse(null));
            }
        } else {
            componentAttachScope = attachMethodCall.map(JavaRewriterUtil::findBlock);
            attachCall = new AttachExpression(attachMethodCall.orElse(null));
        }

        // The attach info reuses the field and local variable data from the create info, because
        // both sides refer to the same declarations in this file.
        ComponentAttachInfo attachInfo = createAttachInfo(source, attachCall, componentAttachScope.orElse(null), builder.getCreateInfoOrThrow());
        builder.createAndAttachLocationsAreInSameFile(true);
        builder.componentAttachInfo(attachInfo);

    }


    /**
     * Copies the field and local variable details from the create info so that the attach side
     * points at the same declarations.
     */
    public static ComponentAttachInfo createAttachInfo(JavaSource source, AttachExpression attachCall, BlockStmt componentAttachScope, ComponentCreateInfo createInfo) {
        ComponentAttachInfo attachInfo = new ComponentAttachInfo(source);
        attachInfo.setAttachCall(attachCall);
        attachInfo.setComponentAttachScope(componentAttachScope);

        // set create info field name and field declaration
        attachInfo.setFieldName(createInfo.getFieldName());
        attachInfo.setFieldDeclaration(createInfo.getFieldDeclaration());
        attachInfo.setFieldDeclarationAndAssignment(createInfo.getFieldDeclarationAndAssignment());

        // set create info local variable name
        attachInfo.setLocalVariableName(createInfo.getLocalVariableName());
        attachInfo.setLocalVariableDeclarator(createInfo.getLocalVariableDeclarator());
        return attachInfo;
    }

    /**
     * Find information in the file where the creation of the java object is.
     *
     * @param file                              - java file
     * @param componentTypeAndLocationInProject - target component information
     * @param builder                           - component info builder
     * @throws IOException
     */
    private void findCreateLocationRelatedInfo(File file, ComponentTypeAndSourceLocation componentTypeAndLocationInProject,
                                               ComponentInfoBuilder builder) throws IOException {
        JavaSource source = javaFileSourceProvider.getJavaSource(file);
        CompilationUnit compilationUnit = source.getCompilationUnit();
        List<ObjectCreationExpr> objectCreationExprs = new ArrayList<>();
        // cycle through list of inheritance chain f.e Grid -> Component
        for (Class<?> clazz : componentTypeAndLocationInProject.inheritanceChain()) {
            Optional<ComponentTracker.Location> maybeLocationInProject = componentTypeAndLocationInProject.createLocationInProject();
            if (maybeLocationInProject.isEmpty()) {
                continue;
            }
            ComponentTracker.Location createLocationInProject = maybeLocationInProject.get();

            // The match is by simple name only. Same-named classes from different packages both
            // match.
            objectCreationExprs = JavaRewriterUtil.findNodesOfType(compilationUnit, createLocationInProject.lineNumber(), ObjectCreationExpr.class,
                    (node) -> node.getType().asClassOrInterfaceType().getName().asString().equals(clazz.getSimpleName()));

            // break in case we have method call on the same line
            // keep the objectCreationExprs as empty is cases
            // 1. when we selected a component from the design view
            // 2. when the component doesn't use java constructor (js or design files)
            if (objectCreationExprs.size() != 0) {
                break;
            }
        }
        /*
         * For now we throw an error here because we cannot process multiple nested call expression.
         * f.e method(document.createElement('a'), document.createElement('p'))
         */
        if (objectCreationExprs.size() > 1) {
            throw new IllegalArgumentException(
                    "There are multiple components created on the given line and we are unable to determine which one to modify");
        }
        Optional<ObjectCreationExpr> objectCreationExpr = Optional.ofNullable(objectCreationExprs.size() == 0 ? null : objectCreationExprs.get(0));
        boolean classSource = false;
        boolean isAnonymousComponent = false;
        boolean isReturnValue = false;
        if (objectCreationExpr.isEmpty()) {
            /*
             * We need to check if the location refers to the source code.
             * When the component is not used with an object creation expression (e.g. loading component using js file or exist component file).
             */
            classSource = JavaRewriterUtil.isLocationRefersSource(componentTypeAndLocationInProject, compilationUnit);
            if (!classSource) {
                final int lineNumber = componentTypeAndLocationInProject.getCreateLocationOrThrow().lineNumber();
                // Line numbers are 1-based. For example, line 3 is read from lines[2], and the
                // guard below avoids indexing past the end.
                final String[] lines = source.getSource().split("[\r\n]");
                final String lineContents;
                if (lines.length >= lineNumber) {
                    lineContents = '"' + lines[lineNumber - 1].trim() + '"';
                } else {
                    lineContents = "no line with number " + lineNumber + " as the file only has " + lines.length + " lines";
                }
                throw new ComponentInfoNotFoundException(componentTypeAndLocationInProject,
                        "Expected to find an object creation expression such as \"new " + componentTypeAndLocationInProject.type().getSimpleName() +
                                "()\" at " + componentTypeAndLocationInProject.javaFile().map(File::getAbsolutePath).orElse("?") + ":" + lineNumber +
                                " but found " + lineContents);
            }
        } else {
            ObjectCreationExpr creationExpr = objectCreationExpr.orElse(null);
            Node parent = creationExpr.getParentNode().orElse(null);
            /*
             * For the case of the anonymous component we don't use
             * any variable name so we don't need to compute the field or
             * local variable name.
             */

            if (creationExpr != null && parent != null) {
                // Creations that are not a declaration's initializer or an assignment's value have
                // no name. Examples are add(new Button()) and return new Button().
                if (!(parent instanceof VariableDeclarator) && !(parent instanceof AssignExpr) && !(parent instanceof FieldDeclaration)) {
                    isAnonymousComponent = true;
                }
            }
            // A returned creation is flagged both as anonymous and as a return value.
            if (creationExpr != null && parent != null && parent instanceof ReturnStmt) {
                isReturnValue = true;
            }

        }
        Optional<ConstructorDeclaration> targetConstructorDeclaration = Optional.empty();
        // Only class-source components get a route constructor. The lookup may add a new
        // constructor to the parsed tree.
        if (classSource) {
            // find a default constructor for the route
            targetConstructorDeclaration = findTargetConstructorDeclaration(compilationUnit, componentTypeAndLocationInProject);
        }

        boolean expressionInLoop = JavaRewriterUtil.checkExpressionInLoop(objectCreationExpr.orElse(null))
                || JavaRewriterUtil.checkMethodHasExpressionCalledInLoop(objectCreationExpr.orElse(null));

        Optional<CustomComponent> customComponentInfo = CustomComponents.getCustomComponentInfo(componentTypeAndLocationInProject.type());
        ComponentCreateInfo componentCreateInfo = createComponentCreateInfo(source, objectCreationExpr.orElse(null));

        builder.type(componentTypeAndLocationInProject.type())
                .customComponentInfo(customComponentInfo.orElse(null))
                .routeConstructor(targetConstructorDeclaration.orElse(null))
                .componentCreateInfo(componentCreateInfo)
                .isReturnValue(isReturnValue)
                .classSource(classSource)
                .isAnonymousComponent(isAnonymousComponent)
                .createdInLoop(expressionInLoop);
    }

    /**
     * Builds the create-side info from a creation expression. A null expression yields info
     * holding only the source, with every other property null.
     */
    public static ComponentCreateInfo createComponentCreateInfo(JavaSource source, ObjectCreationExpr objectCreationExpr) {
        Optional<ObjectCreationExpr> objectCreationExprOptional = Optional.ofNullable(objectCreationExpr);
        Optional<BlockStmt> componentCreateScope = objectCreationExprOptional.map(JavaRewriterUtil::findBlock);
        Optional<VariableDeclarator> localVariableDeclarator = objectCreationExprOptional.map(expr -> JavaRewriterUtil.findAncestor(expr, VariableDeclarator.class))
                .filter(declarator -> declarator.getInitializer().filter(init -> init == objectCreationExpr).isPresent());
        Optional<AssignExpr> assignmentExpression = objectCreationExprOptional.map(expr -> JavaRewriterUtil.findAncestor(expr, AssignExpr.class))
                .filter(assign -> assign.getValue() == objectCreationExpr);
        Optional<FieldDeclaration> fieldDeclarationAndAssignment = objectCreationExprOptional.map(expr -> JavaRewriterUtil.findAncestor(expr, FieldDeclaration.class))
                .filter(field -> field.getVariables().stream().anyMatch(v -> v.getInitializer().filter(init -> init == objectCreationExpr).isPresent()));
        // fieldDeclarationAndAssignment is set only when the creation is the field's initializer.
        // fieldDeclaration may also be filled below when a field is assigned later.
        Optional<FieldDeclaration> fieldDeclaration = fieldDeclarationAndAssignment;

        // A field's variable is also a VariableDeclarator, so a creation inside a field
        // initializer finds both ancestors. The field wins.
        if (localVariableDeclarator.isPresent() && fieldDeclarationAndAssignment.isPresent()) {
            // The declarator belongs to a field declaration, so it is not treated as a local variable
            localVariableDeclarator = Optional.empty();
        }

        String localVariableName = null;
        String fieldName = null;

        // Precedence is local declarator, then field initializer, then assignment target.
        if (localVariableDeclarator.isPresent()) {
            localVariableName = localVariableDeclarator.get().getNameAsString();
        } else if (fieldDeclarationAndAssignment.isPresent()) {
            // The name is taken from the first variable of the field declaration.
            fieldName = fieldDeclarationAndAssignment.get().getVariable(0).getNameAsString();
        } else if (assignmentExpression.isPresent()) {
            // for our scenario we assume that we are targeting a case of : `fieldName = new <ObjectCreation>etc`
            Expression target = assignmentExpression.get().getTarget();

            /*
             * The target is a name expression when it is local variable name f.e localVariableName = new <componentCreationStatement>
             * The target is a field access expression when accessing the variable from the class f.e this.componentName = new <componentCreationStatement>
             */

            String localVariableOrFieldName;
            if (target.isNameExpr()) {
                localVariableOrFieldName = target.asNameExpr().getNameAsString();
            } else if (target.isFieldAccessExpr()) {
                localVariableOrFieldName = target.asFieldAccessExpr().getNameAsString();
            } else {
                // Assignment targets other than a plain name or a field access, such as array
                // elements, are rejected.
                throw new IllegalArgumentException("Unhandled target type for assignment. Expression=" + target);
            }

            // If a local declarator with this name exists in the enclosing block, the target is a
            // local. For example, "x = new Button()" after "Button x;" gives a local variable
            // name. Otherwise the target is treated as a field.
            if (componentCreateScope.isPresent() && JavaRewriterUtil.findLocalVariableDeclarator(localVariableOrFieldName, componentCreateScope.get()) != null) {
                // we have found a local variable
                localVariableName = localVariableOrFieldName;
            } else {
                // we have found the target field name. f.e this.fieldName = new <createTargetStatement>
                fieldName = localVariableOrFieldName;
                // try to find the fieldDeclaration now
                fieldDeclaration = Optional.ofNullable(JavaRewriterUtil.findFieldDeclaration(assignmentExpression.get(), fieldName));
            }
        }

        ComponentCreateInfo info = new ComponentCreateInfo(source);
        info.setFieldDeclaration(fieldDeclaration.orElse(null));
        info.setFieldDeclarationAndAssignment(fieldDeclarationAndAssignment.orElse(null));
        info.setFieldName(fieldName);
        info.setComponentCreateScope(componentCreateScope.orElse(null));
        info.setLocalVariableDeclarator(localVariableDeclarator.orElse(null));
        info.setLocalVariableName(localVariableName);
        info.setObjectCreationExpr(objectCreationExprOptional.orElse(null));
        info.setAssignmentExpression(assignmentExpression.orElse(null));
        return info;
    }

    /**
     * Finds the target constructor declaration, in order to add the component creation into the constructor body.
     * The behavior of this method depends on the component type and the context:
     * 1. If the java file has a {@link ConstructorDeclaration} at the create location, it will be returned as a target constructor
     * 2. If the create location is in an inner class, a public constructor is added to that class
     * 3. If the java file has no {@link ConstructorDeclaration}, a public constructor is added to the class
     *
     * @param compilationUnit            component java file
     * @param typeAndSourceLocation source location information in the project
     * @return optional of constructor declaration to append the new component
     */
    private Optional<ConstructorDeclaration> findTargetConstructorDeclaration(CompilationUnit compilationUnit,
                                                                              ComponentTypeAndSourceLocation typeAndSourceLocation) {
        // This may modify the compilation unit by adding a constructor. The caller sees that
        // constructor as the route constructor.
        ComponentTracker.Location createLocation = typeAndSourceLocation.getCreateLocationOrThrow();
        Optional<ConstructorDeclaration> targetConstructorDeclaration = JavaRewriterUtil.findNodeOfType(compilationUnit,
                createLocation.lineNumber(), ConstructorDeclaration.class);

        if (targetConstructorDeclaration.isPresent()) {
            return targetConstructorDeclaration;
        }

        // Check if it is a inner class where the constructor is not there
        if (createLocation.className().contains("$")) {
            Optional<ClassOrInterfaceDeclaration> maybeClassDeclaration = JavaRewriterUtil.findNodeOfType(compilationUnit,
                    createLocation.lineNumber(), ClassOrInterfaceDeclaration.class);
            if (maybeClassDeclaration.isPresent()) {
                targetConstructorDeclaration = Optional.of(new ConstructorDeclaration()
                        .setName(typeAndSourceLocation.type().getSimpleName()).setPublic(true));
                ClassOrInterfaceDeclaration classOrInterfaceDeclaration = maybeClassDeclaration.get();
                classOrInterfaceDeclaration.addMember(targetConstructorDeclaration.get());
                return targetConstructorDeclaration;
            }
        }

        // This covers constructors of every class in the file, nested ones included. If any exist
        // but none is at the create line, the lookup fails instead of adding another.
        List<ConstructorDeclaration> constructors = compilationUnit.findAll(ConstructorDeclaration.class);
        if (constructors.isEmpty()) {
            // When the component doesn't have any constructors, it may have the default constructor.
            targetConstructorDeclaration = Optional.of(new ConstructorDeclaration()
                    .setName(typeAndSourceLocation.type().getSimpleName()).setPublic(true));
            String className = typeAndSourceLocation.type().getSimpleName();
            // The class to extend is matched by the component type's simple name. If it is absent
            // from the file, an IllegalArgumentException is thrown.
            ClassOrInterfaceDeclaration classDeclaration = compilationUnit.findAll(ClassOrInterfaceDeclaration.class)
                    .stream().filter(c -> c.getNameAsString().equals(className)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Class " + className + " not found"));
            classDeclaration.addMember(targetConstructorDeclaration.get());
            return targetConstructorDeclaration;
        }

        throw new ComponentInfoNotFoundException(typeAndSourceLocation, "Route class has constructors but none at the expected location: " + createLocation);
    }

    /**
     * A null attach expression, as produced when no call was found, is never inside a composite.
     */
    private boolean isChildOfCompositeContainer(Expression attachCallExpr) {
        if (attachCallExpr == null) {
            return false;
        }
        return JavaRewriterUtil.isNodeInCompositeClass(attachCallExpr);
    }


    /**
     * Try to find the attach expression for the component which was created by  {@code ComponentTypeAndSourceLocation}
     * The lookup, will do as follow:
     * 1. Find the parent component expression. Try to find the component which includes the object creation expression or the field name.
     * 2. Parse the java file of the parent component.
     * 3. Find the method call statement(methods where we call other methods).
     * 4. Filter list to get the expression that matches the following pattern: f.add(componentI);
     *
     * @param componentTypeAndSourceLocation Expected target component location
     * @param objectCreationExpr             The object creation expression of this component statement
     * @param varName                        Local variable name or field name
     * @return possible attach expression of the component
     */
    private Optional<AttachExpression> findPossibleAttachExpressionFromParentInfo(ComponentTypeAndSourceLocation componentTypeAndSourceLocation,
                                                                                  ObjectCreationExpr objectCreationExpr,
                                                                                  String varName
    ) {
        // Without a parent, or without a name or creation expression to look for, there is nothing
        // to match.
        if (componentTypeAndSourceLocation.parent() == null) {
            return Optional.empty();
        }
        List<Expression> possibleArgs = new ArrayList<>();
        if (varName != null) {
            // search for add(varName)
            possibleArgs.add(new NameExpr(varName));
        }
        if (objectCreationExpr != null) {
            // search for add(new <createTargetStatement>)
            possibleArgs.add(objectCreationExpr);
        }

        if (possibleArgs.isEmpty()) {
            return Optional.empty();
        }

        ComponentTypeAndSourceLocation parent = componentTypeAndSourceLocation.parent();

        ComponentInfo componentInfo;
        try {
            // This runs a full lookup for the parent component, which can in turn walk further up
            // the parent chain. I/O failures are logged and treated as no result.
            ComponentInfoFinder componentInfoFinder = new ComponentInfoFinder(this.javaFileSourceProvider, parent);
            componentInfo = componentInfoFinder.find();
        } catch (IOException e) {
            getLogger().warn("Unable to find component info for {}", componentTypeAndSourceLocation.type());
            return Optional.empty();
        }


        List<MethodCallExpr> methodCallStatements = JavaRewriterUtil.findMethodCallStatements(componentInfo);

        // contains relies on JavaParser node equality, which compares structure. That lets the
        // NameExpr built above match a name used in the parent's source. Only calls named "add"
        // count, and the first match in list order is returned.
        return methodCallStatements
                .stream()
                .filter(f ->
                        f.getNameAsString().equals("add") &&
                                f.getArguments().stream().anyMatch(possibleArgs::contains)
                ).findFirst()
                .map(AttachExpression::new);
    }

    private Expression findMethodArgumentByStaticAnalysis(String qualifiedJavaClassName, final String methodName, int argumentIndex)
            throws IOException {
        File fileForClass = ProjectFileManager.get().getFileForClass(qualifiedJavaClassName);
        // Classes without a source file in the project yield null, which ends the search for that
        // usage.
        if (!fileForClass.exists()) {
            // currently ignore classes that are not part of the project. (e.g. library classes)
            return null;
        }
        Class<?> clazz = JavaReflectionUtil.getClass(qualifiedJavaClassName);

        ComponentTracker.Location attachLocationOrThrow = typeAndSourceLocation.getAttachLocationOrThrow();
        JavaSource javaSource = javaFileSourceProvider.getJavaSource(fileForClass);
        CompilationUnit compilationUnit = javaSource.getCompilationUnit();
        /*
         When there are two nested classes in the same java file and they have same full qualified class name. f.e View and View$MyView:
            @Route
            public class ViewWithClick extends View {
                ...
                public static class ExtendedView extends View {}
                public static class View extends Div {}}
         */
        ClassOrInterfaceDeclaration classDeclaration = ClassSourceStaticAnalyzer.findRelevantClassDeclaration(compilationUnit, clazz);

        List<CallableDeclaration> callableDeclarations = classDeclaration.getMembers().stream()
                .filter(BodyDeclaration::isCallableDeclaration)
                .map(CallableDeclaration.class::cast)
                .filter(callableDeclaration -> {
                    // The callable needs more parameters than the index. For example, index 2
                    // needs at least 3 parameters.
                    if (callableDeclaration.getParameters().size() <= argumentIndex)
                        return false;

                    if (methodName.equals("<init>") && callableDeclaration instanceof ConstructorDeclaration) {
                        return true;
                    }

                    return callableDeclaration instanceof MethodDeclaration methodDeclaration
                            && methodName.equals(methodDeclaration.getNameAsString());
                }).toList();


        // When no member matches, the search continues in the superclass, whose binary name is
        // resolved to a file again. It stops at Object.
        if (callableDeclarations.isEmpty()) {
            if (clazz.getSuperclass() != null && !clazz.getSuperclass().equals(Object.class)) {
                return findMethodArgumentByStaticAnalysis(clazz.getSuperclass().getName(), methodName, argumentIndex);
            } else {
                return null;
            }
        } else {
            // Overloads are tried in declaration order, and the first one giving an attach
            // argument is used.
            for (CallableDeclaration<?> callableDeclaration : callableDeclarations) {
                Expression attachArgumentInMethodDeclaration = findAttachArgumentInMethodDeclaration(compilationUnit,
                        callableDeclaration,
                        attachLocationOrThrow,
                        argumentIndex
                );
                if (attachArgumentInMethodDeclaration != null) {
                    return attachArgumentInMethodDeclaration;
                }
            }

            return null;
        }
    }

    /**
     * Determine if this method is relevant to our component and will check if the method where we parse has the argument which will be used in the relevant attach location
     * We will do this by following:
     * 1. Find if the argument is not a component but still a reference type.
     * 2. if the type is a reference type, we resolve and check if this is a component type
     * 3. Find if the attach location of the relevant method (attach location is not ours) has one of these format: add(argumentName)
     *
     * @param compilationUnit                 - {@link CompilationUnit}
     * @param callableDeclaration             - argument's {@link CallableDeclaration}
     * @param attachLocation                  - attach location of the componentCreateLocation
     * @param argumentPositionFromMethodCall  - argument position
     * @return Expression
     */
    private Expression findAttachArgumentInMethodDeclaration(CompilationUnit compilationUnit,
                                                             CallableDeclaration<?> callableDeclaration,
                                                             ComponentTracker.Location attachLocation,
                                                             int argumentPositionFromMethodCall
    ) {

        Parameter parameter = callableDeclaration.getParameter(argumentPositionFromMethodCall);
        Type type = parameter.getType();
        // Primitive parameters skip the component check. Reference types must resolve to a loaded
        // Component subclass, otherwise there is no match.
        if (type.isReferenceType()) {
            ResolvedReferenceType resolved = type.asReferenceType().resolve().asReferenceType();
            Class<?> parameterClass = JavaReflectionUtil.getClass(resolved.getQualifiedName());
            if (!Component.class.isAssignableFrom(parameterClass)) {
                return null;
            }
        }

        String parameterName = parameter.getName().asString();
        BlockStmt blockStmt = null;
        if (callableDeclaration instanceof ConstructorDeclaration constructorDeclaration) {
            blockStmt = constructorDeclaration.getBody();
        } else if (callableDeclaration instanceof MethodDeclaration methodDeclaration) {
            // A method without a body throws instead of returning null.
            blockStmt = methodDeclaration.getBody().orElseThrow(() ->
                    new IllegalArgumentException("Unable to get method body"));
        }

        if (blockStmt == null) {
            return null;
        }


        Optional<MethodCallExpr> attachMethodCallExpressionOnLine = findAttachMethodCallExpressionOnLine(compilationUnit, attachLocation.lineNumber(), parameterName);

        if (attachMethodCallExpressionOnLine.isPresent()) {
            MethodCallExpr methodCallExpr = attachMethodCallExpressionOnLine.get();
            // The line lookup can fall back to the first call on the line regardless of its
            // arguments. The arguments are therefore checked again for a plain name equal to the
            // parameter.
            return methodCallExpr.getArguments()
                    .stream()
                    .filter(Expression::isNameExpr)
                    .map(Expression::asNameExpr)
                    .filter(arg -> arg.toString().equals(parameterName))
                    .findFirst().orElse(null);
        }

        return null;
    }

    /**
     * Implementation of our heuristic to find the attach expression within the java file.
     * This will search for attach location and will assume that the first match found is our attach location.
     * <p>
     * When a variable name is given, the first method call on the given line that has that variable as an argument
     * is returned, f.e mainLayout.add(navigationObjectLocalVariableName).
     * <p>
     * If no such call is found, or no variable name is given, the first method call on the attach location line
     * is returned instead.
     *
     * @param compilationUnit                  - component java file {@link CompilationUnit}
     * @param linesToSearch                    - line number to search on
     * @param navigationObjectLocalVariableName -ourTargetComponent argument name in the navigation statement
     * @return the attach expression
     */
    private Optional<MethodCallExpr> findAttachMethodCallExpressionOnLine(CompilationUnit compilationUnit,
                                                                          int linesToSearch,
                                                                          String navigationObjectLocalVariableName
    ) {
        // With no name, the line comes from this finder's attach location rather than
        // linesToSearch. The first method call on it is returned, or empty if there is none.
        if (navigationObjectLocalVariableName == null) {
            return typeAndSourceLocation.attachLocationInProject().flatMap(location -> JavaRewriterUtil.findNodeOfType(compilationUnit,
                    location.lineNumber(), MethodCallExpr.class
            )).stream().findFirst();
        }

        List<MethodCallExpr> methodCallExprs = JavaRewriterUtil.findNodes(compilationUnit, linesToSearch,
                        MethodCallExpr.class::isInstance)
                .stream()
                .map(MethodCallExpr.class::cast)
                .toList();


        for (MethodCallExpr methodCallExpr : methodCallExprs) {
            // A fresh NameExpr is compared by name, so any argument spelled as the variable
            // matches.
            if (methodCallExpr.getArguments().stream().anyMatch(arg ->
                    JavaRewriterUtil.equalsByNameAsString(arg, new NameExpr(navigationObjectLocalVariableName)))) {
                return Optional.of(methodCallExpr);
            }
        }

        // No call with the variable as argument matched,
        // run again without a variable name, taking the first method call on the attach line
        return findAttachMethodCallExpressionOnLine(compilationUnit, linesToSearch, null);
    }

    /**
     * The logger is keyed by the runtime class.
     */
    private Logger getLogger() {
        return LoggerFactory.getLogger(this.getClass());
    }

}
