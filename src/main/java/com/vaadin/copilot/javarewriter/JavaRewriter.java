/*
 * Rewrites the JavaParser syntax tree of Vaadin Flow view code for editing operations on
 * components. It changes or removes setter calls and constructor arguments; deletes, moves,
 * duplicates and extracts components; generates components from JavaComponent templates; applies
 * Lumo utility classes; and binds service methods as Grid or ComboBox data. Each operation
 * receives ComponentInfo objects that locate a component's creation and attach nodes, and it edits
 * those nodes in place. Node lookup and low-level edits go through JavaRewriterUtil, while
 * InsertionPoint values carry the block and index where new statements land. The class keeps no
 * instance state between calls.
 */
package com.vaadin.copilot.javarewriter;

import com.github.javaparser.Range;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.AccessSpecifier;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.BlockComment;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.comments.LineComment;
import com.github.javaparser.ast.expr.ArrayCreationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.MethodReferenceExpr;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.ThisExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithArguments;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.EmptyStmt;
import com.github.javaparser.ast.stmt.ExplicitConstructorInvocationStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.VarType;
import com.github.javaparser.resolution.Resolvable;
import com.github.javaparser.resolution.UnsolvedSymbolException;
import com.github.javaparser.resolution.declarations.ResolvedDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedMethodDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedValueDeclaration;
import com.github.javaparser.resolution.types.ResolvedType;
import com.vaadin.copilot.ConnectToService;
import com.vaadin.copilot.JavaReflectionUtil;
import com.vaadin.copilot.UIServiceCreator;
import com.vaadin.copilot.Util;
import com.vaadin.copilot.exception.CopilotException;
import com.vaadin.copilot.javarewriter.custom.CustomComponentHandle;
import com.vaadin.copilot.javarewriter.custom.CustomComponentHandler;
import com.vaadin.copilot.rewriter.AddReplace;
import com.vaadin.copilot.rewriter.ConstructorAnalyzer;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.shared.util.SharedUtil;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaRewriter {

    /**
     * Prefix of the IllegalArgumentException message for a Where value that the branches do not
     * handle. With a null where the message reads "Unknown where: null", which
     * addComponentUsingTemplate produces when both where and the template method name are null.
     */
    private static final String UNKNOWN_WHERE = "Unknown where: ";
    /**
     * Tag compared case-insensitively against a component's tag to route chart series attach and
     * setPlotOptions handling, and compared case-sensitively in the setData wrapping check of
     * insertSetter.
     */
    private static final String CHART_SERIES_CLASS = "ChartSeries";
    private static final String ADD_CLASS_NAMES_METHOD = "addClassNames";
    private static final String SET_SPACING_METHOD = "setSpacing";
    /**
     * When a setter key equals this name and its value is a List, each element becomes its own
     * addItem statement instead of one setter call. It is also the attach method used under a
     * SideNav or SideNavItem parent.
     */
    private static final String ADD_ITEM_METHOD = "addItem";

    /**
     * Public alias that holds the same string as JavaSource.DELETE_THIS_MARKER.
     */
    public static final String DELETE_THIS_MARKER = JavaSource.DELETE_THIS_MARKER;

    /**
     * Replace a function call with a new value. If the function call is not found, it is added.
     * 
     * @param componentInfo
     * @param function
     *            function name, e.g. "setText"
     * @param value
     *            new value, must be serializable and convertable to a Java literal, e.g. a string, number or boolean
     * @return an object containing a new name for the variable if it was automatically generated and is no longer
     *         correct. Can be null.
     */
    public JavaRewriter.ReplaceResult replaceFunctionCall(ComponentInfo componentInfo, String function,
            Object value) {
        String currentText = null;
        String currentLabel = null;
        // check whether the variable name was generated from the current text or label
        boolean affectsVariableName = JavaRewriterUtil.functionAffectsVariableName(function);
        boolean variableNameAutoGenerated = false;
        if (affectsVariableName) {
            Object currentTextProperty = getPropertyValue(componentInfo, "text");
            Object currentLabelProperty = getPropertyValue(componentInfo, "label");
            currentText = currentTextProperty instanceof String text ? text : null;
            currentLabel = currentLabelProperty instanceof String label ? label : null;
            variableNameAutoGenerated = JavaRewriterUtil.isVariableNameAutoGenerated(componentInfo, currentText,
                    currentLabel);
        }

        // The constructor argument mapped to the function is edited first; only when there is no
        // such argument is a setter call replaced or added. An array value such as a String[] is
        // spread into separate arguments through the Object[] cast, e.g. {"a", "b"} becomes two
        // parameters, while any other value, null included, is passed as a single argument.
        boolean replaced = replaceConstructorParam(componentInfo, function, value);
        if (!replaced) {
            if (value != null && value.getClass().isArray()) {
                replaceOrAddCall(componentInfo, function, (Object[]) value);
            } else {
                replaceOrAddCall(componentInfo, function, value);
            }
        }

        // A new name is offered only when the old name was generated and the call is setText or
        // setLabel with a String value. E.g. changing the text of a button whose name came from
        // its old text returns a name regenerated from the new text. Every other path returns a
        // ReplaceResult holding null rather than a null result.
        if (variableNameAutoGenerated) {
            String newText = function.equals("setText") && value instanceof String newTextValue ? newTextValue
                    : null;
            String newLabel = function.equals("setLabel") && value instanceof String newLabelValue ? newLabelValue
                    : null;
            if (newText != null || newLabel != null) {
                return new JavaRewriter.ReplaceResult(
                        JavaRewriterUtil.regenerateVariableName(componentInfo, newText, newLabel));
            }
        }

        return new JavaRewriter.ReplaceResult(null);
    }

    /**
     * Finds the reflected constructor from the route constructor declaration when there is no
     * creation expression, or from the creation expression otherwise. It then asks
     * ConstructorAnalyzer which parameter index feeds which setter. Returns true only when a
     * creation expression exists and some parameter maps to the function, so a route class always
     * falls back to setter calls.
     */
    private boolean replaceConstructorParam(ComponentInfo componentInfo, String function, Object newValue) {
        // find the constructor parameter for the function
        ObjectCreationExpr objectCreationExpr = componentInfo.getCreateInfoOrThrow().getObjectCreationExpr();
        Optional<Constructor<?>> constructor = Optional.empty();
        if (objectCreationExpr == null && componentInfo.routeConstructor() != null) {
            constructor = JavaRewriterUtil.findConstructor(componentInfo.type(), componentInfo.routeConstructor());
        } else if (objectCreationExpr != null) {
            constructor = JavaRewriterUtil.findConstructor(componentInfo.type(), objectCreationExpr);
        }
        if (constructor.isEmpty()) {
            return false;
        }

        Optional<Map<Integer, String>> mappings = constructor.map(c -> ConstructorAnalyzer.get().getMappings(c));
        if (mappings.isPresent()) {
            Optional<Map.Entry<Integer, String>> mapping = mappings.get().entrySet().stream()
                    .filter(entry -> entry.getValue().equals(function)).findFirst();
            // We only insert props which are part of the constructor to be more specific
            if (mapping.isPresent() && objectCreationExpr != null) {
                // With a null value and a single argument, the argument is dropped, e.g. new
                // Button("Hi") becomes new Button(). With two or more arguments the slot is kept
                // and set to the expression built from null, so the other arguments keep their
                // positions and match the same constructor signature.
                if (newValue == null && objectCreationExpr.getArguments().size() <= 1) {
                    // Remove the argument only when it is the only one
                    objectCreationExpr.getArguments().remove(mapping.get().getKey().intValue());
                } else {
                    objectCreationExpr.setArgument(mapping.get().getKey().intValue(),
                            JavaRewriterUtil.toExpression(newValue));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The service is stored in a field unless isObjectCreationExprInConstructor reports that the
     * component is created in the constructor. The suggested name lowercases the first letter of
     * the simple class name, e.g. PersonService gives personService, and the final name may differ
     * if that one is taken.
     */
    private String addServiceToConstructor(ComponentInfo component, String serviceClassName) {

        boolean addServiceField = !JavaRewriterUtil.isObjectCreationExprInConstructor(component);

        // Suggest to use the simple class name in lower case as the field
        // name
        String suggestedParameterName = SharedUtil.firstToLower(Util.getSimpleName(serviceClassName));

        return addConstructorParameterToClass(component, serviceClassName, suggestedParameterName, addServiceField);
    }

    /**
     * Adds a new parameter to the constructor of the class containing the referenceComponent.
     * 
     * @param referenceComponent
     *            reference component to find the class, must be non-null
     * @param parameterTypeName
     *            parameter type name class name, e.g. "com.example.MyService", imported if a new parameter is added
     * @param suggestedParameterName
     *            suggested name for the parameter name, may differ if the name is already taken
     * @param storeAsField
     *            if true, the parameter is stored as a field
     * @return the actual name of the parameter
     */
    public String addConstructorParameterToClass(ComponentInfo referenceComponent, String parameterTypeName,
            String suggestedParameterName, boolean storeAsField) {
        // The create-location compilation unit receives the import when a new parameter type is
        // added.
        CompilationUnit compilationUnit = referenceComponent.getCreateLocationCompilationUnitOrThrowIfNull();

        String parameterTypeSimpleName = Util.getSimpleName(parameterTypeName);

        // find the constructor (create one if missing)
        // TODO support multiple constructors
        Node ref;
        // The edited class is the nearest type declaration around the route constructor when the
        // component is the route itself, or around its creation expression otherwise.
        if (referenceComponent.routeConstructor() != null) {
            ref = referenceComponent.routeConstructor();
        } else {
            ref = referenceComponent.getCreateInfoOrThrow().getObjectCreationExpr();
        }
        TypeDeclaration<?> typeDeclaration = JavaRewriterUtil.findAncestorOrThrow(ref, TypeDeclaration.class);
        // With two or more constructors there is no single target, so the call fails. With none,
        // an empty constructor is added so the parameter has a place to go.
        if (typeDeclaration.getConstructors().size() > 1) {
            throw new IllegalArgumentException("Cannot add constructor parameter to class with multiple constructors");
        }
        ConstructorDeclaration constructor;
        if (typeDeclaration.getConstructors().isEmpty()) {
            constructor = typeDeclaration.addConstructor();
        } else {
            constructor = typeDeclaration.getConstructors().get(0);
        }

        // if constructor already has a parameter of the correct type, we
        // return that
        // An existing parameter is matched by simple type name only and reused as it is; no import
        // is added in that case.
        String parameterName = constructor.getParameterByType(parameterTypeSimpleName)
                .map(NodeWithSimpleName::getNameAsString).orElse(null);
        // Only a newly added parameter gets a free name and an import. Replacing '$' turns a
        // binary nested-class name such as a.b.Outer$Inner into the importable form
        // a.b.Outer.Inner.
        if (parameterName == null) {
            parameterName = JavaRewriterUtil.findFreeVariableName(suggestedParameterName, constructor.getBody());
            constructor.addParameter(parameterTypeSimpleName, parameterName);

            // ensure service type is imported
            compilationUnit.addImport(parameterTypeName.replace("$", "."));
        }

        // The field goes directly after the last existing field, or in front of the first
        // constructor when the class has no fields; e.g. members [field a, field b, constructor]
        // give fieldPos 2. fieldPos is computed before addField, which appends at the end of the
        // members, and the new field is then removed and reinserted at that index.
        if (storeAsField) {
            // create the field and initialize it using the parameter
            List<FieldDeclaration> existingFields = typeDeclaration.getFields();
            int fieldPos;
            // After the steps above the class has exactly one constructor, so this is the same
            // declaration as constructor.
            ConstructorDeclaration firstConstructor = typeDeclaration.getConstructors().get(0);
            if (!existingFields.isEmpty()) {
                fieldPos = typeDeclaration.getMembers()
                        .indexOf(existingFields.get(existingFields.size() - 1)) + 1;
            } else {
                fieldPos = typeDeclaration.getMembers().indexOf(firstConstructor);
            }

            // create field with a free name
            String fieldName = JavaRewriterUtil.findFreeVariableName(parameterName,
                    JavaRewriterUtil.findAncestorOrThrow(typeDeclaration, ClassOrInterfaceDeclaration.class));
            // The field name starts from the parameter name and is made free across the enclosing
            // class. It can therefore differ from the parameter name when a member of that name
            // already exists.
            FieldDeclaration newField = typeDeclaration.addField(parameterTypeSimpleName, fieldName,
                    Modifier.Keyword.PRIVATE, Modifier.Keyword.FINAL);
            typeDeclaration.getMembers().remove(newField);
            typeDeclaration.getMembers().add(fieldPos, newField);

            // add assignment to constructor
            BlockStmt body = constructor.getBody();
            // The assignment goes first in the body, but after an explicit this(...) or super(...)
            // call, which Java requires to be the first statement of a constructor.
            int insertIndex = 0;
            if (body.getStatements().isNonEmpty()
                    && body.getStatement(0) instanceof ExplicitConstructorInvocationStmt) {
                insertIndex++;
            }
            body.addStatement(insertIndex, new AssignExpr(new FieldAccessExpr(new ThisExpr(), fieldName),
                    new NameExpr(parameterName), AssignExpr.Operator.ASSIGN));
            // When a field is created its name is returned, so code outside the constructor refers
            // to the field rather than to the parameter.
            return fieldName;
        }
        return parameterName;
    }

    /**
     * Adds a method call to a component using the given parameters
     * 
     * @param componentInfo
     *            the component to add the call to
     * @param function
     *            the name of the function to add
     * @param parameters
     *            the parameters supported due to reflection is all kind of java primitives and other types which Java
     *            reflection supports.
     */
    public void addCall(ComponentInfo componentInfo, String function, Object... parameters) {
        // Always adds a new call, even when a call with the same name already exists; the
        // parameters are converted to expressions as in replaceOrAddCall.
        doReplaceOrAddCall(componentInfo, function, false, parameters);
    }

    /**
     * Replace a method call or adds the call if it does not exist.
     * 
     * @param componentInfo
     *            the component to replace or add the call to
     * @param function
     *            the name of the function to replace or add
     * @param parameters
     *            the parameters supported due to reflection is all kind of java primitives and other types which Java
     *            reflection supports.
     */
    public void replaceOrAddCall(ComponentInfo componentInfo, String function, Object... parameters) {
        // Replaces the arguments of the first existing call statement with this name, or adds a
        // new call when there is none.
        doReplaceOrAddCall(componentInfo, function, true, parameters);
    }

    /**
     * Remove the property set via a setter from the code.
     * 
     * @param componentInfo
     * @param setter
     *            setter name, like "setIcon"
     */
    public void removePropertySetter(ComponentInfo componentInfo, String setter) {
        // Passing null to replaceConstructorParam removes or nulls a mapped constructor argument.
        // Only when the setter has no constructor mapping are its call statements removed.
        boolean replaced = replaceConstructorParam(componentInfo, setter, null);
        if (!replaced) {
            removeCalls(componentInfo, setter);
        }
    }

    /**
     * Removes calls to a method. Note that if there are multiple possible parameter signatures for the same method, the
     * it is not easy to know which one has been used and this can break the code if the method call ends up being of a
     * different type compared to the parameters used. It is probably best to use this method only when no parameters
     * are used.
     * 
     * @param componentInfo
     * @param function
     */
    public void removeCalls(ComponentInfo componentInfo, String function) {
        // method call, e.g. set(...)
        JavaRewriterUtil.findMethodCallStatements(componentInfo, function).forEach(JavaRewriterUtil::removeStatement);
        // We need to handle method call expressions which are not applied as a separated method call expression but
        // only as part of another expression, e.g. as an additional parameter to another method call.
        JavaRewriterUtil.findMethodCallNonStatements(componentInfo, function).forEach(JavaRewriterUtil::removeStatement);
    }

    /**
     * Converts each parameter to an expression and collects the classes that the resulting
     * literals need imported. An enum constant imports its runtime class name, and BigDecimal and
     * BigInteger values import the java.math classes.
     */
    private void doReplaceOrAddCall(ComponentInfo componentInfo, String function, boolean replace, Object... params) {
        List<String> addImportClassNames = new ArrayList<>();
        List<Expression> parameterExpressions = new ArrayList<>();
        for (Object parameter : params) {
            if (parameter instanceof Enum) {
                // Enum needs import of the class: e.g. com.vaadin.flow.component.html.AnchorTarget or
                // com.vaadin.flow.theme.lumo.LumoUtility.Position
                addImportClassNames.add(parameter.getClass().getName());
            } else if (parameter instanceof BigDecimal) {
                addImportClassNames.add(BigDecimal.class.getName());
            } else if (parameter instanceof BigInteger) {
                addImportClassNames.add(BigInteger.class.getName());
            }
            parameterExpressions.add(JavaRewriterUtil.toExpression(parameter));
        }

        // Only the first call statement with this name is considered for replacement; later calls
        // with the same name are left as they are.
        MethodCallExpr functionCall = JavaRewriterUtil
                .findMethodCallStatements(componentInfo, function).findFirst().orElse(null);
        List<Expression> newParameterExpressions = new ArrayList<>();
        List<List<JavaReflectionUtil.ParameterTypeInfo>> allMethodParameterTypes = JavaReflectionUtil
                .getAllMethodParameterTypes(componentInfo.type(), function);

        // If the method has an overload with exactly one parameter that is a non-varargs array,
        // all values are wrapped in an explicit array creation, e.g. "a" and "b" for a String[]
        // parameter become new String[] { "a", "b" }. The element class is loaded by its name with
        // [] stripped, so its simple name and import can be used.
        Optional<List<JavaReflectionUtil.ParameterTypeInfo>> optionalParameterTypeInfos = allMethodParameterTypes
                .stream()
                .filter(parameterTypes -> parameterTypes.size() == 1 && parameterTypes.get(0).type() != null
                        && parameterTypes.get(0).type().isArray() && !parameterTypes.get(0).type().isVarArgs())
                .findFirst();
        if (optionalParameterTypeInfos.isPresent()) {
            JavaReflectionUtil.ParameterTypeInfo parameterTypeInfo = optionalParameterTypeInfos.get().get(0);
            String parameterClassName = parameterTypeInfo.type().typeName().replace("[]", "");
            Class<?> elementClass = JavaReflectionUtil.getClass(parameterClassName);
            addImportClassNames.add(elementClass.getName());
            ArrayCreationExpr arrayCreationExpr = new ArrayCreationExpr();
            arrayCreationExpr.setElementType(elementClass.getSimpleName());
            arrayCreationExpr.setInitializer(new ArrayInitializerExpr(NodeList.nodeList(parameterExpressions)));
            newParameterExpressions.add(arrayCreationExpr);
        } else {
            newParameterExpressions.addAll(parameterExpressions);
        }

        // Replacing keeps the existing call in place and swaps only its arguments. The collected
        // imports are added only when a new call is created, and they are skipped when that call
        // has no enclosing compilation unit.
        if (replace && functionCall != null) {
            functionCall.setArguments(NodeList.nodeList(newParameterExpressions));
        } else {
            MethodCallExpr methodCallExpr = JavaRewriterUtil.addFunctionCall(componentInfo, function,
                    newParameterExpressions);
            // Add the imports needed by the parameters
            CompilationUnit compilationUnit = JavaRewriterUtil.findAncestor(methodCallExpr, CompilationUnit.class);
            if (compilationUnit != null) {
                addImportClassNames
                        .forEach(className -> JavaRewriterUtil.addImport(compilationUnit, className));
            }

        }
    }

    /**
     * Get the property set via a setter from the code.
     * 
     * @param componentInfo
     * @param property
     * @return the value of the property, or null if it is not set by a setter or a constructor argument
     */
    public Object getPropertyValue(ComponentInfo componentInfo, String property) {
        // Maps the property name to its setter name and searches the component's call statements.
        // The last matching call is used because a later call overrides earlier ones when the code
        // runs.
        String setterName = JavaRewriterUtil.getSetterName(property, componentInfo.type(), false);

        // Check for setter
        List<MethodCallExpr> functionCalls = JavaRewriterUtil.findMethodCallStatements(componentInfo);
        // Find ones matching by name and pick the last one which is the one with by far the most chance of
        // taking effect
        List<MethodCallExpr> candidates = functionCalls.stream()
                .filter(m -> m.getNameAsString().equals(setterName)).toList();
        if (!candidates.isEmpty()) {
            MethodCallExpr setterCall = candidates.get(candidates.size() - 1);
            // Only the first argument is read. Resolving the setter yields the declared parameter
            // type used to convert the expression back to a value. When resolution fails, the
            // conversion gets a null expected type and the failure is logged at debug level only.
            Expression arg = setterCall.getArguments().get(0);
            ResolvedType expectedType = null;
            try {
                expectedType = setterCall.resolve().getParam(0).getType();
            } catch (Exception e) {
                getLogger().debug("Unable to resolve setter parameter type for {}.{}", componentInfo.type().getName(),
                        setterName, e);
            }
            return JavaRewriterUtil.fromExpression(arg, expectedType);
        }

        // Check for constructor which sets the property
        ObjectCreationExpr createExpression = componentInfo.getCreateInfoOrThrow().getObjectCreationExpr();
        if (createExpression != null) {
            Optional<Constructor<?>> maybeConstructor = JavaRewriterUtil.findConstructor(componentInfo.type(),
                    createExpression);
            if (maybeConstructor.isPresent()) {
                Constructor<?> constructor = maybeConstructor.get();
                for (int i = 0; i < constructor.getParameterCount(); i++) {
                    String mappedProperty = JavaRewriterUtil.getMappedProperty(constructor, i);
                    if (setterName.equals(mappedProperty)) {
                        return JavaRewriterUtil.fromExpression(createExpression.getArgument(i),
                                createExpression.resolve().getParam(i).getType());
                    }
                }
            }
        }

        return null;
    }

    /**
     * Reading styles, setting a single style property and applying sizing changes are handed to
     * JavaStyleRewriter unchanged.
     */
    public List<JavaStyleRewriter.StyleInfo> getStyles(ComponentInfo componentInfo) {
        return JavaStyleRewriter.getStyles(componentInfo);
    }

    public void setStyle(ComponentInfo component, String property, String value) {
        JavaStyleRewriter.setStyle(component, property, value);
    }

    public void setSizing(ComponentInfo componentInfo, Map<String, String> changes) {
        JavaStyleRewriter.setSizing(componentInfo, changes);
    }

    /**
     * Tries the helper-method shortcut first. Otherwise every lookup of calls, usages and return
     * statements runs before the first removal, so all of them see the unmodified tree. The result
     * is always true; problems surface as exceptions from the helpers.
     */
    public boolean delete(ComponentInfo componentInfo) {
        if (deleteMethodCallWhenRemovingTheComponent(componentInfo)) {
            return true;
        }

        List<MethodCallExpr> functionCalls = JavaRewriterUtil.findMethodCallStatements(componentInfo);
        List<MethodCallExpr> otherMethodCalls = JavaRewriterUtil.findMethodCallNonStatements(componentInfo);
        // For example the add(...) method call
        List<Expression> parameterUsages = JavaRewriterUtil.findParameterUsage(componentInfo);
        List<ReturnStmt> returnStmts = JavaRewriterUtil.findReturnStatements(componentInfo);
        // When creation and attach are in the same file, usages overlapping the attach call are
        // dropped from the list. That argument is left to removeAttachCall, which can also drop an
        // attach call left without arguments.
        Optional<Range> attachRange = componentInfo.componentAttachInfoOptional()
                .filter(attach -> componentInfo.createAndAttachLocationsAreInSameFile())
                .map(ComponentAttachInfo::getAttachCall)
                .map(AttachExpression::getNode)
                .flatMap(Node::getRange);
        if (attachRange.isPresent()) {
            // Filter out parameter usage in the attach call
            parameterUsages = parameterUsages.stream()
                    .filter(parameter -> parameter.getRange().isPresent()
                            && !parameter.getRange().get().overlapsWith(attachRange.get()))
                    .toList();
        }
        List<MethodCallExpr> removeMethodCalls = new ArrayList<>();
        // For a field-backed component, only usages and call statements related to that field are
        // removed. For a local or inline component, every found usage and call statement goes. A
        // call statement is removed by removing its enclosing Statement.
        if (componentInfo.getCreateInfoOrThrow().getFieldDeclaration() != null) {
            // Remove parameter usage and method calls related to field
            parameterUsages.stream()
                    .filter(pUsage -> JavaRewriterUtil.isExpressionRelatedToField(pUsage,
                            componentInfo.getCreateInfoOrThrow().getFieldDeclaration()))
                    .forEach(paramExpression -> deleteParameterUsage(paramExpression, removeMethodCalls));
            functionCalls.stream()
                    .filter(fCall -> JavaRewriterUtil.isExpressionRelatedToField(fCall,
                            componentInfo.getCreateInfoOrThrow().getFieldDeclaration()))
                    .forEach(expr -> JavaRewriterUtil.findAncestorOrThrow(expr, Statement.class).remove());
        } else {
            parameterUsages.forEach(paramExpression -> deleteParameterUsage(paramExpression, removeMethodCalls));
            functionCalls.forEach(expr -> JavaRewriterUtil.findAncestorOrThrow(expr, Statement.class).remove());
        }

        // The field declaration is removed. When the field was not declared with its initializer,
        // its separate assignments, e.g. this.button = new Button() in a constructor, are removed
        // too. For a local component its declaration statement is removed instead.
        if (componentInfo.getCreateInfoOrThrow().getFieldDeclaration() != null) {
            // TODO Remove field only if this is the last delete() operation on the field
            List<AssignExpr> fieldAssignments = JavaRewriterUtil
                    .findFieldAssignments(componentInfo.getCreateInfoOrThrow().getFieldDeclaration());
            componentInfo.getCreateInfoOrThrow().getFieldDeclaration().remove();
            if (componentInfo.getCreateInfoOrThrow().getFieldDeclarationAndAssignment() == null) {
                // remove assignments if separate from field declaration
                for (AssignExpr assignExpr : fieldAssignments) {
                    JavaRewriterUtil.removeStatement(assignExpr);
                }
            }
        } else if (componentInfo.getCreateInfoOrThrow().getLocalVariableDeclarator() != null) {
            JavaRewriterUtil.removeStatement(componentInfo.getCreateInfoOrThrow().getLocalVariableDeclarator());
        }

        // Calls used inside other expressions are first offered to removeFromStringConcatenation
        // and then to removeFromCondition. Only when both return false is the whole statement
        // removed.
        otherMethodCalls.forEach(methodCall -> {
            if (!JavaRewriterUtil.removeFromStringConcatenation(methodCall)
                    && !JavaRewriterUtil.removeFromCondition(methodCall)) {
                JavaRewriterUtil.removeStatement(methodCall);
            }
        });
        // Return statements found for the component are removed as nodes.
        returnStmts.forEach(Node::remove);

        removeAttachCall(componentInfo);

        // Last, the method holding the creation scope is removed when getMethodIfEmpty returns it,
        // so a helper method emptied by the deletion does not remain.
        BlockStmt createScope = componentInfo.getCreateInfoOrThrow().getComponentCreateScope();
        Optional<MethodDeclaration> createMethod = JavaRewriterUtil.getMethodIfEmpty(createScope);
        createMethod.ifPresent(Node::remove);

        return true;
    }

    /*
     * When the component is created in a local variable of a method that only returns it, removes the attach call and
     * the method, if the method is no longer used in its class.
     */
    private boolean deleteMethodCallWhenRemovingTheComponent(ComponentInfo componentInfo) {
        // Applies only to a component that has both create and attach info, lives in a local
        // variable rather than a field, and is attached through a method call. It must also be
        // created inside a method with a body and a class or interface return type. Each early
        // return makes delete fall back to removing the individual statements.
        if (componentInfo.componentAttachInfoOptional().isEmpty()) {
            return false;
        }
        if (componentInfo.componentCreateInfoOptional().isEmpty()) {
            return false;
        }
        ComponentCreateInfo componentCreateInfo = componentInfo.componentCreateInfoOptional().get();
        if (componentCreateInfo.getFieldDeclaration() != null) {
            return false;
        }
        if (componentCreateInfo.getLocalVariableDeclarator() == null) {
            return false;
        }
        ComponentAttachInfo componentAttachInfo = componentInfo.componentAttachInfoOptional().get();
        if (componentAttachInfo.getAttachCall().getMethodCallExpression() == null) {
            return false;
        }
        MethodDeclaration methodDeclarationContainingComponentCreateExpr = JavaRewriterUtil
                .findAncestor(componentCreateInfo.getLocalVariableDeclarator(), MethodDeclaration.class);
        if (methodDeclarationContainingComponentCreateExpr == null) {
            return false;
        }

        if (!methodDeclarationContainingComponentCreateExpr.getType().isClassOrInterfaceType()) {
            return false;
        }
        if (methodDeclarationContainingComponentCreateExpr.getBody().isEmpty()) {
            return false;
        }

        // describe() gives the fully qualified return type, e.g.
        // com.vaadin.flow.component.button.Button, which must equal the reflected class name. A
        // generic return such as Grid<Person> therefore does not match.
        String methodReturnTypeQualifiedClassName = methodDeclarationContainingComponentCreateExpr.getType()
                .resolve().describe();
        if (!methodReturnTypeQualifiedClassName.equals(componentInfo.type().getName())) {
            return false;
        }

        BlockStmt blockStmt = methodDeclarationContainingComponentCreateExpr.getBody().get();
        // Every return statement directly in the method body must return the local variable by
        // name, and a bare return fails the check. With no top-level return at all, allMatch over
        // the empty stream is true and the shortcut still applies. Returns nested in inner blocks
        // are not examined.
        boolean returnStmtsAreMatchedWithLocalVarName = blockStmt.getStatements().stream()
                .filter(Statement::isReturnStmt)
                .map(ReturnStmt.class::cast)
                .allMatch(returnStmt -> {
                    if (returnStmt.getExpression().isEmpty()) {
                        return false;
                    }
                    Expression expression = returnStmt.getExpression().get();
                    return expression.isNameExpr() && expression.asNameExpr().getName().toString()
                            .equals(componentCreateInfo.getLocalVariableName());
                });
        if (!returnStmtsAreMatchedWithLocalVarName) {
            return false;
        }

        // Only the attach call and possibly the whole method are removed. The local variable
        // disappears with the method, or stays when the method is still called.
        removeAttachCall(componentInfo);
        deleteMethodDeclarationIfNoLongerUsedInSameClass(methodDeclarationContainingComponentCreateExpr);

        return true;
    }

    /**
     * Protected and public methods are kept because callers elsewhere cannot be checked here.
     * Other methods are removed only when no call in the enclosing class resolves to a method with
     * the same name declared by the same class. Calls that fail to resolve count as non-matching.
     */
    private void deleteMethodDeclarationIfNoLongerUsedInSameClass(MethodDeclaration methodDeclaration) {
        AccessSpecifier accessSpecifier = methodDeclaration.getAccessSpecifier();
        if (AccessSpecifier.PROTECTED == accessSpecifier
                || AccessSpecifier.PUBLIC == accessSpecifier) {
            // We cannot assume this method is not used in another class (not subclass)
            return;
        }

        ClassOrInterfaceDeclaration clazz = JavaRewriterUtil.findAncestorOrThrow(methodDeclaration,
                ClassOrInterfaceDeclaration.class);

        List<MethodCallExpr> callsToMethod = clazz.findAll(MethodCallExpr.class).stream().filter(call -> {
            try {
                ResolvedMethodDeclaration resolved = call.resolve();
                return resolved.getName().equals(methodDeclaration.getNameAsString())
                        && methodDeclaration.getParentNode().isPresent()
                        && resolved.declaringType().getQualifiedName()
                                .equals(((ClassOrInterfaceDeclaration) methodDeclaration.getParentNode().get())
                                        .resolve()
                                        .getQualifiedName());
            } catch (Exception e) {
                getLogger().debug("Could not resolve method call", e);
            }
            return false;
        }).toList();
        if (callsToMethod.isEmpty()) {
            methodDeclaration.remove();
        }
    }

    /**
     * Removes one occurrence of the component as an argument. The ancestor test skips a usage
     * nested inside a method call whose scope is in removeMethodCalls, and a usage without a
     * parent is ignored.
     */
    private void deleteParameterUsage(Expression parameterUsageExpr, List<MethodCallExpr> removeMethodCalls) {
        if (parameterUsageExpr.findAncestor(n -> {

            if (n.getScope().isPresent()) {
                return removeMethodCalls.contains(n.getScope().get());
            }
            return false;
        }, MethodCallExpr.class).isPresent()) {
            // The parameterUsageExpr is within a method call which was already removed
            return;
        }
        if (parameterUsageExpr.getParentNode().isEmpty()) {
            return;
        }
        Node parentNode = parameterUsageExpr.getParentNode().get();

        if (parentNode instanceof MethodCallExpr) {
            // we need to check if the method call is called on the parameter
            // e.g. parameter.setText(...)
            MethodCallExpr methodCallExpr = (MethodCallExpr) parameterUsageExpr.getParentNode().get();

            // The class owning the called method comes from the resolved type of a simple-name
            // scope. Any other scope, including none, this or a chained call, falls back to the
            // enclosing class. A name scope outside a compilation unit ends the method without
            // changes.
            Optional<String> classNameOpt;
            Optional<Expression> scopeOptional = methodCallExpr.getScope();
            if (scopeOptional.isPresent() && scopeOptional.get() instanceof NameExpr nameExpr) {
                CompilationUnit compilationUnit = JavaRewriterUtil.findAncestor(nameExpr, CompilationUnit.class);
                if (compilationUnit == null) {
                    return;
                }
                ResolvedValueDeclaration resolved = nameExpr.resolve();
                classNameOpt = JavaRewriterUtil.getQualifiedClassName(resolved);
            } else {
                // TODO Identify if the scope is the component itself
                classNameOpt = JavaRewriterUtil.findAncestor(methodCallExpr, ClassOrInterfaceDeclaration.class)
                        .getFullyQualifiedName();
            }
            if (classNameOpt.isEmpty()) {
                throw new IllegalArgumentException("Could not find source class");
            }

            // An array-accepting position, such as a varargs add(Component...), loses only this
            // argument and the call remains. Otherwise the call must have exactly one argument and
            // its whole statement is removed, e.g. setContent(button) disappears, while a
            // two-argument non-array call throws.
            int argumentPosition = methodCallExpr.getArgumentPosition(parameterUsageExpr);
            boolean arrayArgument = JavaReflectionUtil.isArrayArgument(classNameOpt.get(),
                    methodCallExpr.getNameAsString(), argumentPosition);
            if (arrayArgument) {
                JavaRewriterUtil.removeArgumentCall(methodCallExpr, argumentPosition, true);
            } else {
                if (methodCallExpr.getArguments().size() != 1) {
                    // TODO how to handle this?
                    // We could check if the method accepts as last parameter a varargs method e.g.
                    // Button.addClickListener(ComponentEventListener<ClickEvent<Button>> listener)
                    throw new IllegalArgumentException("Cannot handle " + methodCallExpr.getNameAsString() + " method");
                }

                JavaRewriterUtil.removeStatement(methodCallExpr);
            }
        } else if (parentNode instanceof ExpressionStmt) {
            // A usage that forms a statement on its own cannot be removed as an argument, so it
            // fails; usages under any other kind of parent are left unchanged.
            throw new IllegalArgumentException("Unable to delete " + parentNode.toString());
        }
    }

    /**
     * Removes the component's argument from its attach call, then the attach statement once it has
     * no arguments left. E.g. layout.add(button) disappears, while layout.add(button, label)
     * becomes layout.add(label). Returns the argument found, or empty when there was none.
     */
    private Optional<Expression> removeAttachCall(ComponentInfo componentInfo) {
        Optional<Expression> addArgument = JavaRewriterUtil.getAttachArgument(componentInfo);
        addArgument.ifPresent(Node::remove);

        // remove attach call if no more parameters
        Optional<ComponentAttachInfo> componentAttachInfoOptional = componentInfo.componentAttachInfoOptional();
        if (componentAttachInfoOptional.isPresent()) {
            ComponentAttachInfo componentAttachInfo = componentAttachInfoOptional.get();
            if (componentAttachInfo.getAttachCall() != null
                    && componentAttachInfo.getAttachCall().getNodeWithArguments().getArguments()
                            .isEmpty()) {
                JavaRewriterUtil
                        .removeStatement(componentAttachInfo.getAttachCall().getNode());
            }
        }
        return addArgument;
    }

    /**
     * Moves an existing component into container, either appended after the container's add calls
     * or inserted before reference in reference's attach call. container is required, and all
     * three components must differ.
     */
    public void moveComponent(ComponentInfo component, ComponentInfo container, ComponentInfo reference, Where where,
            MoveTemplateOptions options) {
        if (container == null) {
            throw new IllegalArgumentException("Container component must be non-null");
        }
        if (component.equals(container) || component.equals(reference) || container.equals(reference)) {
            throw new IllegalArgumentException("Component, container and reference must be different");
        }

        InsertionPoint previousLocation;
        // The location before the old attach call is saved before that call is removed. It serves
        // as a fallback insert point for appending into a container without a creation expression.
        if (component.componentAttachInfoOptional().isPresent()) {
            previousLocation = JavaRewriterUtil.findLocationBefore(
                    component.componentAttachInfoOptional().get().getAttachCall().getNode());
        } else {
            previousLocation = null;
        }

        removeAttachCall(component);

        List<MethodCallExpr> containerFunctionCalls = JavaRewriterUtil.findMethodCallStatements(container);

        // TODO check the reference component is ancestor or child of the
        // component/container. Not supported yet

        String componentFieldOrVariableName = JavaRewriterUtil.getFieldOrVariableName(component);
        // A named component is added through a name reference; an inline component without a name
        // is added as its creation expression itself.
        Expression toAdd = componentFieldOrVariableName == null
                ? component.getCreateInfoOrThrow().getObjectCreationExpr()
                : new NameExpr(componentFieldOrVariableName);
        if (where == Where.APPEND) {
            if (reference != null) {
                throw new IllegalArgumentException("Reference component must be null when appending");
            }

            // The append point is after the call that findLastFunctionCall picks among the
            // container's add calls. Without one it is just after the container's creation, or the
            // saved old location when the container has no creation expression; the move fails
            // when neither exists.
            Optional<MethodCallExpr> lastFunctionCall = JavaRewriterUtil.findLastFunctionCall(containerFunctionCalls,
                    "add", toAdd);
            InsertionPoint insertLocation = lastFunctionCall.map(JavaRewriterUtil::findLocationAfter)
                    .orElseGet(() -> {
                        if (container.getCreateInfoOrThrow().getObjectCreationExpr() == null) {
                            if (previousLocation != null) {
                                return previousLocation;
                            }
                            // TODO support also SideNav etc containers
                            // TODO support pick a specific child component to use as template
                            throw new IllegalArgumentException(
                                    "Could not find insert location for component in container");
                        }
                        return JavaRewriterUtil.findLocationAfter(
                                container.getCreateInfoOrThrow().getObjectCreationExpr());
                    });
            // When the component is created in a block and its creation ends after the chosen
            // point, the insert moves to just after the creation, so the new add call never refers
            // to a variable before its declaration.
            if (JavaRewriterUtil.findAncestor(component.getCreateInfoOrThrow().getObjectCreationExpr(),
                    BlockStmt.class) != null) {
                InsertionPoint componentCreateLocation = JavaRewriterUtil.findLocationAfter(
                        component.getCreateInfoOrThrow().getObjectCreationExpr());
                if (componentCreateLocation.isAfter(insertLocation)) {
                    // insert after the component creation so the component is available
                    insertLocation = componentCreateLocation;
                }
            }

            // The container is referenced by its local variable name, else by its field name. An
            // inline-created container is first extracted into a local variable so an add call can
            // name it; if the extraction fails, the move is aborted.
            ComponentCreateInfo createInfo = container.getCreateInfoOrThrow();
            String containerVariableName = createInfo.getLocalVariableName() == null
                    ? createInfo.getFieldName()
                    : createInfo.getLocalVariableName();

            if (containerVariableName == null && container.getCreateInfoOrThrow().getObjectCreationExpr() != null) {
                // We need to extract the variable as local variable to support adding the component with add()
                JavaRewriter.ExtractInlineVariableResult extracted = JavaRewriterUtil
                        .extractInlineVariableToLocalVariable(container);
                if (extracted == null) {
                    throw new IllegalArgumentException("Could not extract inline variable to local variable");
                }
                containerVariableName = extracted.newVariableName();
            }

            Expression scope = null;
            if (containerVariableName != null) {
                scope = new NameExpr(containerVariableName);
            }

            // With still no name, a container whose insert location lies in a Composite class is
            // reached through getContent(). Otherwise scope stays null and an unscoped add(...) is
            // generated.
            if (scope == null) {
                Node insertNode = insertLocation.getBlock() != null ? insertLocation.getBlock()
                        : insertLocation.getDeclaration();
                if (JavaRewriterUtil.isNodeInCompositeClass(insertNode)) {
                    scope = new NameExpr("getContent()");
                }
            }

            // if there is template method defined in the options use it as scope, otherwise
            // use the add method
            if (options != null && options.methodName() != null) {
                // A template method name replaces add. The first existing call with that name on
                // the container is reused, or a new call without arguments is inserted at the
                // append point, scoped to the container name or to the scope found above.
                Optional<MethodCallExpr> methodCallExprOptional = JavaRewriterUtil
                        .findMethodCallStatements(container, options.methodName()).findFirst();
                MethodCallExpr methodCallExpr;
                if (methodCallExprOptional.isEmpty()) {
                    methodCallExpr = new MethodCallExpr(
                            containerVariableName != null ? new NameExpr(containerVariableName) : scope,
                            options.methodName());
                    insertLocation.add(new ExpressionStmt(methodCallExpr));
                } else {
                    methodCallExpr = methodCallExprOptional.get();
                }
                // With ADD, an array-accepting first parameter simply gets toAdd appended. A
                // single-value method cannot hold two components, so its existing arguments are
                // removed and, when there were any, wrapped together with toAdd in a new Div, e.g.
                // setContent(a) becomes setContent(new Div(a, b)). The Div import goes into the
                // container's attach file.
                if (options.addReplace() == AddReplace.ADD) {
                    boolean arrayArgument = JavaReflectionUtil.isArrayArgument(container.type().getName(),
                            methodCallExpr.getNameAsString(), 0);
                    if (arrayArgument) {
                        methodCallExpr.getArguments().add(toAdd);
                    } else {
                        List<Expression> currentArgs = new ArrayList<>(methodCallExpr.getArguments().stream().toList());
                        JavaRewriterUtil.removeArgumentCalls(methodCallExpr, currentArgs, false);

                        Expression expressionToAddAsArgs;
                        if (!currentArgs.isEmpty()) {
                            // wrap existing components inside a div
                            // TODO: advise users to use a SplitLayout
                            // TODO: insert a comment about this wrapping
                            CompilationUnit compilationUnit = container.getAttachLocationCompilationUnitOrThrowIfNull();
                            JavaRewriterUtil.addImport(compilationUnit,
                                    "com.vaadin.flow.component.html.Div");
                            ObjectCreationExpr wrapperDivCreationExpr = new ObjectCreationExpr();
                            wrapperDivCreationExpr.setType("Div");
                            currentArgs.forEach(wrapperDivCreationExpr::addArgument);
                            wrapperDivCreationExpr.addArgument(toAdd);

                            expressionToAddAsArgs = wrapperDivCreationExpr;
                        } else {
                            expressionToAddAsArgs = toAdd;
                        }
                        methodCallExpr.addArgument(expressionToAddAsArgs);
                    }

                } else if (options.addReplace() == AddReplace.REPLACE) {
                    // With REPLACE, all current arguments are removed before toAdd is added, e.g.
                    // setContent(a) becomes setContent(b).
                    List<Expression> currentArgs = new ArrayList<>(methodCallExpr.getArguments().stream().toList());
                    JavaRewriterUtil.removeArgumentCalls(methodCallExpr, currentArgs, false);

                    methodCallExpr.getArguments().add(toAdd);
                }
            } else {
                // Without a template method, a plain add(toAdd) statement is inserted at the
                // append point.
                insertLocation
                        .add(new ExpressionStmt(JavaRewriterUtil.createMethodCall(scope, "add", toAdd)));
            }
        } else if (where == Where.BEFORE) {
            // BEFORE inserts toAdd just in front of reference's argument in reference's attach
            // call, e.g. layout.add(a, ref) becomes layout.add(a, toAdd, ref). The rest of this
            // branch moves statements so toAdd's variable is declared and set up before that
            // attach statement runs.
            if (reference == null) {
                throw new IllegalArgumentException("Reference component must be non-null when moving before");
            }

            Optional<Expression> referenceAddArgument = JavaRewriterUtil.findReference(
                    reference.getAttachCallInSameFileOrThrow().getNodeWithArguments()
                            .getArguments(), reference);
            if (referenceAddArgument.isEmpty()) {
                throw new IllegalArgumentException("Reference component not found in the add call");
            }

            // insert before reference argument
            int refAddIndex = reference.getAttachCallInSameFileOrThrow().getNodeWithArguments().getArguments()
                    .indexOf(referenceAddArgument.get());
            reference.getAttachCallInSameFileOrThrow().getNodeWithArguments().getArguments().add(refAddIndex,
                    toAdd);

            // move create code to insert before the next statement, so the variable
            // is available and within the right block

            List<MethodCallExpr> componentFunctionCalls = JavaRewriterUtil.findMethodCallStatements(component);
            ObjectCreationExpr objectCreationExpr = component.getCreateInfoOrThrow().getObjectCreationExpr();
            MethodCallExpr lastFunctionCall = componentFunctionCalls.isEmpty() ? null
                    : componentFunctionCalls.get(componentFunctionCalls.size() - 1);
            BlockStmt objectCreationBlock = JavaRewriterUtil.findAncestor(objectCreationExpr, BlockStmt.class);

            // finalAddLocation is the statement index in insertBlock by which the component is
            // fully set up. It stays null when the component has no call statements and no
            // enclosing block, and then no add calls are moved.
            Integer finalAddLocation = null;
            BlockStmt insertBlock = null;

            /*
             * When the reference is attached in a different block and the component is not a field, the creation code
             * and the method calls of the component are moved into the block of the reference.
             */
            if (JavaRewriterUtil.expressionsInDifferentBlocks(referenceAddArgument.get(),
                    objectCreationExpr.asObjectCreationExpr())
                    && component.getCreateInfoOrThrow().getFieldName() == null) {
                insertBlock = JavaRewriterUtil.findAncestor(referenceAddArgument.get(),
                        BlockStmt.class);
                if (insertBlock == null) {
                    throw new IllegalArgumentException("Could not find insert block");
                }
                // Here finalAddLocation is the index of the statement holding the reference
                // argument. The creation, either its variable declaration or the bare expression,
                // is removed from its old block and re-added at the insertion point, followed by
                // clones of every component call. The original calls are removed only after
                // cloning.
                finalAddLocation = JavaRewriterUtil.findBlockStatementIndex(referenceAddArgument.get());

                // Create statements are added before the reference attach call to ensure the variable is available
                InsertionPoint insertionPoint = new InsertionPoint(insertBlock, finalAddLocation - 1);
                VariableDeclarationExpr variableDeclarationExpr = JavaRewriterUtil.findAncestor(objectCreationExpr,
                        VariableDeclarationExpr.class);
                // Without a variable declaration, the creation expression itself is moved
                Expression expressionToMove = Objects.requireNonNullElse(variableDeclarationExpr,
                        objectCreationExpr);
                JavaRewriterUtil.removeStatement(expressionToMove);
                insertionPoint.add(new ExpressionStmt(expressionToMove));

                List<MethodCallExpr> methodCalls = JavaRewriterUtil.findMethodCalls(component);
                methodCalls.forEach(methodCall -> {
                    insertionPoint.add(new ExpressionStmt(JavaRewriterUtil.clone(methodCall)));
                });
                methodCalls.forEach(JavaRewriterUtil::removeStatement);
            } else if (lastFunctionCall != null) {
                // Otherwise the target is just after the component's last call statement, or after
                // its creation when that comes later in the same block; e.g. last call at index 2
                // and creation at index 4 give max(3, 5) = 5.
                BlockStmt lastFunctionCallBlock = JavaRewriterUtil.findAncestorOrThrow(lastFunctionCall,
                        BlockStmt.class);
                insertBlock = lastFunctionCallBlock;
                int functionCallIndex = JavaRewriterUtil.findBlockStatementIndex(lastFunctionCall) + 1;
                if (lastFunctionCallBlock == objectCreationBlock) {
                    int objectCreationIndex = JavaRewriterUtil.findBlockStatementIndex(objectCreationExpr) + 1;
                    finalAddLocation = Math.max(functionCallIndex, objectCreationIndex);
                } else {
                    finalAddLocation = functionCallIndex;
                }
            } else if (objectCreationBlock != null) {
                // With no calls, the target is right after the creation statement.
                insertBlock = objectCreationBlock;
                finalAddLocation = JavaRewriterUtil.findBlockStatementIndex(objectCreationExpr) + 1;
            }

            // Statement index of reference's attach call within its own block, the lower bound of
            // the range of add calls that get moved.
            int attachCallIndex = JavaRewriterUtil
                    .findBlockStatementIndex(reference.getAttachCallInSameFileOrThrow().getNode());

            /*
             * Find all add method calls of the container between the reference attach call and the finalAddLocation;
             * these are moved to the finalAddLocation
             */
            List<MethodCallExpr> allAddCalls = containerFunctionCalls.stream().filter(m -> m.getNameAsString().equals(
                    reference.getAttachCallInSameFileOrThrow().getNodeWithSimpleName().getName().asString()))
                    .toList();
            // Container calls with the attach method's name whose statement index lies in
            // [attachCallIndex, finalAddLocation) are moved to index finalAddLocation - 1. E.g.
            // attach at 2 and creation at 4 give finalAddLocation 5; removing the attach shifts
            // the creation to 3, and reinserting at 4 puts the attach right after it.
            if (finalAddLocation != null) {
                for (MethodCallExpr addCall : allAddCalls) {
                    int addCallIndex = JavaRewriterUtil.findBlockStatementIndex(addCall);
                    if (addCallIndex >= attachCallIndex && addCallIndex < finalAddLocation) {
                        Statement statement = JavaRewriterUtil.findAncestorOrThrow(addCall, Statement.class);
                        statement.remove();
                        insertBlock.addStatement(finalAddLocation - 1, statement);
                    }
                }
            }

        } else {
            throw new IllegalArgumentException(UNKNOWN_WHERE + where);
        }
    }

    /**
     * Duplicate the component and insert below the original
     * 
     * @param component
     */
    public void duplicate(ComponentInfo component) {
        // Duplicates without children, attaching the copy next to the original.
        duplicate(component, new ArrayList<>());
    }

    /**
     * Duplicate the component and its children, and insert below the original
     * 
     * @param component
     * @param children
     */
    public void duplicate(ComponentInfo component, List<ComponentInfo> children) {
        // Duplicates with handleAdd set, so the copy is attached next to the original's attach
        // argument.
        duplicate(component, children, true);
    }

    /**
     * Duplicate the component and its children, and insert below the original
     * 
     * @param component
     * @param children
     * @param handleAdd
     *            if true, a new add call will be created. If false, the parameters must be added manually later.
     * @return info about the duplicated component containing a field name mapping map and a list of any duplicated
     *         add-type method calls
     */
    public JavaRewriter.DuplicateInfo duplicate(ComponentInfo component, List<ComponentInfo> children,
            boolean handleAdd) {
        // Route classes are rejected. The copy's statements go where
        // findInsertionPointForAppend(component) points: after the last call statement, or before
        // the attach call.
        if (component.routeConstructor() != null) {
            throw new IllegalArgumentException("Cannot duplicate a route class");
        }

        InsertionPoint insertionPoint = findInsertionPointForAppend(component);

        List<MethodCallExpr> childAddCalls = new ArrayList<>();
        String duplicatedName; // null if the method call has not been created

        String oldName;
        VariableDeclarationExpr variableDeclaration = null;
        AssignExpr assignExpr = null;
        ComponentCreateInfo createInfo = component.getCreateInfoOrThrow();
        // A local variable is cloned under a name free in the insertion block and inserted right
        // after the original declaration. That insertion shifts the following statements of the
        // block down by one, which is why the insertion point index moves with them.
        if (createInfo.getLocalVariableName() != null) {
            // duplicate the local variable creation statement
            oldName = createInfo.getLocalVariableName();
            duplicatedName = JavaRewriterUtil.findFreeVariableName(createInfo.getLocalVariableName(),
                    insertionPoint.getBlock());
            VariableDeclarator newLocalVariable = JavaRewriterUtil.clone(createInfo.getLocalVariableDeclarator());
            newLocalVariable.setName(duplicatedName);
            variableDeclaration = new VariableDeclarationExpr(newLocalVariable);
            JavaRewriterUtil.appendExpressionAsNextSiblingInBlockAncestor(createInfo.getLocalVariableDeclarator(),
                    new ExpressionStmt(variableDeclaration));
            // increase the insertion point to avoid inserting method calls before the new variable
            insertionPoint.incrementIndexByOne();
        } else {
            // duplicate the field
            if (createInfo.getFieldName() != null) {

                // A field declared with its initializer is cloned whole, and its first variable is
                // also wrapped in a VariableDeclarationExpr for DuplicateInfo. A field assigned
                // elsewhere is cloned keeping only its own variable, e.g. Button a, b; keeps only
                // a. Its assignment is cloned with the new target and placed after the original
                // assignment.
                oldName = createInfo.getFieldName();
                duplicatedName = insertionPoint.getFreeVariableName(createInfo.getFieldName());
                FieldDeclaration newField;
                if (createInfo.getFieldDeclarationAndAssignment() != null) {
                    newField = JavaRewriterUtil.clone(createInfo.getFieldDeclarationAndAssignment());
                    if (newField.getVariables().isNonEmpty()) {
                        variableDeclaration = new VariableDeclarationExpr(newField.getVariable(0));
                    }
                } else {
                    newField = JavaRewriterUtil.clone(createInfo.getFieldDeclaration());
                    if (newField.getVariables().size() > 1) {
                        // only keep the variable declarator
                        newField.getVariables()
                                .removeIf(v -> !v.getNameAsString().equals(oldName));
                    }

                    assignExpr = JavaRewriterUtil.clone(createInfo.getAssignmentExpression());
                    assignExpr.setTarget(new NameExpr(duplicatedName));
                    JavaRewriterUtil.appendExpressionAsNextSiblingInBlockAncestor(
                            createInfo.getAssignmentExpression(), new ExpressionStmt(assignExpr));

                }
                // The first variable of the clone gets the duplicated name, and the new field is
                // placed after the original field declaration.
                newField.getVariable(0).setName(duplicatedName);

                JavaRewriterUtil.addFieldAfter(newField, createInfo.getFieldDeclaration());
            } else {
                // An inline creation has no name, so duplicatedName and oldName stay null; the
                // copy is a cloned creation expression added during attach handling.
                duplicatedName = null;
                oldName = null;
            }
        }

        // Each call statement on the original is cloned with its name scope switched to the
        // duplicate. A call used as a variable initializer, like Header header =
        // wrapper.createChild(), becomes a new declaration with a free variable name. Cloned calls
        // named add, or matching a child's attach call, are reported in childAddCalls.
        if (duplicatedName != null) {
            List<MethodCallExpr> calls = JavaRewriterUtil.findMethodCallStatements(component);
            for (MethodCallExpr call : calls) {
                VariableDeclarator ancestorVariableDeclarator = JavaRewriterUtil.findAncestor(call,
                        VariableDeclarator.class);

                Statement duplicatedStmt;

                if (ancestorVariableDeclarator != null) {
                    // This is the case: Header header = wrapper.createChild();
                    VariableDeclarator clone = JavaRewriterUtil.clone(ancestorVariableDeclarator);

                    clone.getInitializer()
                            .filter(Expression::isMethodCallExpr)
                            .map(MethodCallExpr.class::cast)
                            .ifPresent(i -> JavaRewriterUtil.setNameExprScope(i, new NameExpr(duplicatedName)));
                    clone.setName(JavaRewriterUtil.findFreeVariableName(clone.getNameAsString(),
                            insertionPoint.getBlock()));

                    duplicatedStmt = new ExpressionStmt(new VariableDeclarationExpr(clone));
                } else {
                    MethodCallExpr newCall = JavaRewriterUtil.clone(call);
                    JavaRewriterUtil.setNameExprScope(newCall, new NameExpr(duplicatedName));
                    duplicatedStmt = new ExpressionStmt(newCall);

                    List<MethodCallExpr> childAttachCalls = children.stream()
                            .filter(componentInfo -> componentInfo.componentAttachInfoOptional().isPresent())
                            .map(componentInfo -> componentInfo.componentAttachInfoOptional().get().getAttachCall())
                            .filter(attachExpression -> attachExpression.expression().isMethodCallExpr())
                            .map(AttachExpression::getMethodCallExpression)
                            .toList();
                    if (newCall.getNameAsString().equals("add") || childAttachCalls.contains(call)) {
                        // this call is an add-type call, handle in the addFunction
                        childAddCalls.add(newCall);
                    }
                }
                insertionPoint.add(duplicatedStmt);
            }

            // Copy parameter usage, e.g. for Grid.addColumn(component()).setHeader(...)
            List<Expression> parameterUsages = JavaRewriterUtil.findParameterUsage(component);
            // Usages of the component as an argument of other calls are copied as well, except
            // those overlapping the attach call, which the handleAdd step covers.
            Optional<Range> attachCallRangeOptional = component.getAttachCallInSameFileOrThrow().getNodeWithRange()
                    .getRange();
            if (attachCallRangeOptional.isPresent()) {
                Range attachRange = attachCallRangeOptional.get();
                parameterUsages = parameterUsages.stream()
                        .filter(parameter -> parameter.getRange().isPresent()
                                && !parameter.getRange().get().overlapsWith(attachRange))
                        .toList();
            }
            for (Expression parameterUsage : parameterUsages) {

                // Copy the parameter usage method call
                MethodCallExpr methodCallExpr = JavaRewriterUtil.findAncestorOrThrow(parameterUsage,
                        MethodCallExpr.class);

                int argumentPosition = methodCallExpr.getArgumentPosition(parameterUsage);

                /*
                 * if there is only one parameter or the parameter should be replaced within the existing array
                 * indicating for the method call that there can be multiple like `add(1, 3, 4)`
                 */
                boolean addAsArg = false;
                // When the enclosing call has no scope or a this scope, as getScopeIgnoreComposite
                // reports, an array position gets the new name right after the original argument,
                // e.g. add(button, label) becomes add(button, copy, label). Otherwise the whole
                // call is cloned with that argument replaced and inserted as a new statement.
                Optional<Expression> scope = JavaRewriterUtil.getScopeIgnoreComposite(component, methodCallExpr);
                if (scope.isEmpty() || scope.get().isThisExpr()) {
                    Optional<String> classNameOpt = JavaRewriterUtil
                            .findAncestor(parameterUsage, ClassOrInterfaceDeclaration.class).getFullyQualifiedName();
                    if (classNameOpt.isEmpty()) {
                        throw new IllegalArgumentException("Could not find source class");
                    }

                    addAsArg = JavaReflectionUtil.isArrayArgument(classNameOpt.get(),
                            methodCallExpr.getNameAsString(), argumentPosition);
                }
                if (addAsArg) {
                    methodCallExpr.getArguments().add(argumentPosition + 1, new NameExpr(duplicatedName));
                } else {
                    MethodCallExpr clone = JavaRewriterUtil.clone(methodCallExpr);
                    clone.setArgument(argumentPosition, new NameExpr(duplicatedName));
                    insertionPoint.add(new ExpressionStmt(clone));
                }
            }
        }

        // With handleAdd, the copy is attached next to the original's attach argument.
        if (handleAdd) {
            Expression componentAddArgument = JavaRewriterUtil.getAttachArgumentOrThrow(component);

            Optional<Expression> parentNode = componentAddArgument.getParentNode()
                    .map(Expression.class::cast);
            NodeWithArguments expressionToAdd;
            int addIndex;
            // When that argument sits in a constructor call, an array parameter at the next
            // position takes the copy directly. For a single component parameter, all arguments
            // are wrapped into a Div from getWrapperDivObjectCreationExpr, and the copy goes in at
            // index 0 of that Div. Any other parameter type makes duplication fail.
            if (parentNode.isPresent() && parentNode.get().isObjectCreationExpr()) {
                ObjectCreationExpr objectCreationExpr = parentNode.get().asObjectCreationExpr();
                // addIndex is the position just after the original argument, e.g. an original at
                // index 1 gives 2.
                addIndex = objectCreationExpr.getArguments().indexOf(componentAddArgument) + 1;
                boolean canAddArg = JavaRewriterUtil.constructorArgumentIsArray(objectCreationExpr,
                        addIndex);
                if (canAddArg) {
                    expressionToAdd = objectCreationExpr;
                } else if (JavaRewriterUtil.isConstructorArgumentFlowComponentType(objectCreationExpr,
                        addIndex)) {
                    // wrap in a div
                    ObjectCreationExpr divCreationExpression = JavaRewriterUtil
                            .getWrapperDivObjectCreationExpr(component.getAttachLocationCompilationUnitOrThrowIfNull(),
                                    objectCreationExpr.getArguments());

                    List<Expression> arguments = objectCreationExpr.getArguments().stream().toList();
                    for (Expression argument : arguments) {
                        argument.remove();
                    }
                    objectCreationExpr.addArgument(divCreationExpression);
                    expressionToAdd = divCreationExpression;
                    addIndex = 0;
                } else {
                    throw new IllegalArgumentException(
                            "Could not duplicate in constructor argument of " + objectCreationExpr);
                }
            } else {
                // In a method attach call, the copy also goes just after the original argument.
                addIndex = component.getAttachCallInSameFileOrThrow().getNodeWithArguments()
                        .getArgumentPosition(componentAddArgument) + 1;
                expressionToAdd = component.getAttachCallInSameFileOrThrow().getNodeWithArguments();
            }

            if (duplicatedName != null) {
                boolean addAsArg = true;
                // For a scoped method call whose parameter at the original's position is not an
                // array, such as setContent(x), the call is cloned with the copy's name and added
                // as a new statement after advancing the insertion point by one. Otherwise the
                // name is inserted at addIndex in the existing call.
                if (expressionToAdd instanceof MethodCallExpr methodCallExpr
                        && methodCallExpr.getScope().isPresent()) {
                    Expression methodScope = methodCallExpr.getScope().get();
                    ResolvedType resolvedType = methodScope.calculateResolvedType();
                    if (resolvedType.isReferenceType()) {
                        String qualifiedName = resolvedType.asReferenceType().getQualifiedName();
                        if (!JavaReflectionUtil.isArrayArgument(qualifiedName,
                                methodCallExpr.getNameAsString(), addIndex - 1)) {
                            addAsArg = false;
                            MethodCallExpr clone = JavaRewriterUtil.clone(methodCallExpr);
                            clone.getArguments().set(addIndex - 1, new NameExpr(duplicatedName));
                            insertionPoint.incrementIndexByOne();
                            insertionPoint.add(new ExpressionStmt(clone));
                        }
                    }
                }
                if (addAsArg) {
                    expressionToAdd.getArguments().add(addIndex, new NameExpr(duplicatedName));
                }
            } else {
                // the component creation is inline - add a clone of it
                expressionToAdd.getArguments().add(addIndex,
                        JavaRewriterUtil.clone(component.getCreateInfoOrThrow().getObjectCreationExpr()));
            }
        }

        // The mapping holds one entry from the original name to the duplicate's name, or is empty
        // for an inline creation.
        Map<String, String> nameMappings;
        if (oldName != null) {
            nameMappings = Collections.singletonMap(oldName, duplicatedName);
        } else {
            nameMappings = Collections.emptyMap();
        }
        return new DuplicateInfo(nameMappings, childAddCalls, variableDeclaration, assignExpr);
    }

    public List<ComponentInfo> addComponentUsingTemplate(ComponentInfo referenceComponent, Where where,
            List<JavaComponent> template, JavaRewriter.AddTemplateOptions options) {
        // Without where but with a template method name, the call re-enters with BEFORE, or with
        // APPEND for a route class reference. With both where and the method name null, the else
        // branch ends in the "Unknown where: null" exception.
        if (where == null && options.methodName() != null) {
            where = Where.BEFORE;
            if (referenceComponent.routeConstructor() != null) {
                where = Where.APPEND;
            }
            return addComponentUsingTemplate(referenceComponent, where, template, options);
        } else {
            InsertionPoint insertionPoint = findInsertionPointForAppend(referenceComponent, where);

            // layoutVariableName is the reference's add-target name as getVariableNameForAdd
            // returns it. For APPEND, a non-null name attaches through that name; otherwise the
            // new components are attached relative to the reference component.
            String layoutVariableName = JavaRewriterUtil.getVariableNameForAdd(referenceComponent);
            JavaSource javaSource = referenceComponent.getCreateInfoOrThrow().getJavaSource();

            if (where == Where.APPEND) {
                if (layoutVariableName != null) {
                    return createComponentStatements(insertionPoint, null, template, layoutVariableName, null, options,
                            where, javaSource);

                } else {
                    return createComponentStatements(insertionPoint, null, template, null, referenceComponent, options,
                            where, javaSource);
                }
            } else if (where == Where.BEFORE) {
                // For BEFORE, the reference's own field or variable name is passed as
                // layoutVariableName, which attachComponent uses to find the reference argument in
                // a multi-argument attach call.
                return createComponentStatements(insertionPoint, null, template,
                        JavaRewriterUtil.getFieldOrVariableName(referenceComponent), referenceComponent, options, where,
                        javaSource);
            } else {
                throw new IllegalArgumentException(UNKNOWN_WHERE + where);
            }
        }
    }

    /**
     * Appends after the component's last call statement when it has any, at the end of the route
     * constructor body for a route class, and otherwise right before the attach call.
     */
    private InsertionPoint findInsertionPointForAppend(ComponentInfo component) {
        List<MethodCallExpr> functionCalls = JavaRewriterUtil
                .findMethodCallStatements(component);
        if (!functionCalls.isEmpty()) {
            MethodCallExpr lastCall = functionCalls.get(functionCalls.size() - 1);
            return JavaRewriterUtil.findLocationAfter(lastCall);
        }

        if (component.routeConstructor() != null) {
            return JavaRewriterUtil.findLocationAtEnd(component.routeConstructor().getBody());
        }

        return JavaRewriterUtil.findLocationBefore(
                component.getAttachCallInSameFileOrThrow().expression());
    }

    /**
     * Creates a InsertionPoint for appending or inserting a component.
     * 
     * For appending, the component is added after the last method call of the component, at the end of the route
     * constructor or before the attach call.
     *
     * For inserting, the component is added before the creation of the reference component, or before its attach call
     * when it is a field declared with an initializer.
     * 
     * @param component
     * @param where
     * @return the insertion point
     */
    public InsertionPoint findInsertionPointForAppend(ComponentInfo component, Where where) {
        // Without a field initializer, the point is the creation statement's index in the creation
        // scope, so added statements precede the creation. A field declared with its initializer
        // has no creation statement, so the attach call's index and block are used.
        if (where == Where.APPEND) {
            return findInsertionPointForAppend(component);
        } else if (where == Where.BEFORE) {
            // find the location of the reference component creation
            BlockStmt insertBlock;
            int insertIndex;
            if (component.getCreateInfoOrThrow().getFieldDeclarationAndAssignment() == null) {
                insertBlock = component.getCreateInfoOrThrow().getComponentCreateScope();
                insertIndex = JavaRewriterUtil
                        .findBlockStatementIndex(component.getCreateInfoOrThrow().getObjectCreationExpr());
            } else {
                // TODO support multiple instantiations?
                AttachExpression attachExpression = component.getAttachCallInSameFileOrThrow();
                insertIndex = JavaRewriterUtil.findBlockStatementIndex(attachExpression.getNode());
                insertBlock = JavaRewriterUtil.findAncestorOrThrow(attachExpression.getNode(), BlockStmt.class);
            }
            return new InsertionPoint(insertBlock, insertIndex);
        } else {
            throw new IllegalArgumentException(UNKNOWN_WHERE + where);
        }
    }

    /**
     * Existing AlignItems and JustifyContent class-name arguments are removed first, so repeated
     * calls replace rather than accumulate, and a null argument leaves that alignment cleared.
     * LumoUtility is imported before any class is added.
     */
    public void setAlignment(ComponentInfo component, String alignItemsClassName, String justifyContentClassName) {
        LumoRewriterUtil.removeClassNameArgs(component, "AlignItems", "JustifyContent");

        LumoRewriterUtil.addLumoUtilityImport(component.getCreateLocationCompilationUnitOrThrowIfNull());

        if (alignItemsClassName != null) {
            addOrReplaceLumoClass(component, "AlignItems", alignItemsClassName);
        }

        if (justifyContentClassName != null) {
            addOrReplaceLumoClass(component, "JustifyContent", justifyContentClassName);
        }
    }

    /**
     * Clears earlier gap settings first: Gap class-name arguments, one setSpacing call, and theme
     * arguments beginning with "spacing". The call list is captured before those removals and
     * reused when setSpacing is added below.
     */
    public void setGap(ComponentInfo component, String lumoClassAll, String lumoClassColumn, String lumoClassRow) {
        LumoRewriterUtil.removeClassNameArgs(component, "Gap", "Gap.Column", "Gap.Row");

        LumoRewriterUtil.addLumoUtilityImport(component.getCreateLocationCompilationUnitOrThrowIfNull());

        List<MethodCallExpr> methodCallStatements = JavaRewriterUtil.findMethodCallStatements(component);

        methodCallStatements.stream()
                .filter(methodCallExpr -> StringUtils.equals(methodCallExpr.getNameAsString(), SET_SPACING_METHOD))
                .findAny()
                .ifPresent(JavaRewriterUtil::removeStatement);

        LumoRewriterUtil.removeThemeArgStartsWith(methodCallStatements, "spacing");

        // Each non-null value adds its own Gap class; e.g. with only lumoClassRow set, just a
        // Gap.Row class is added.
        if (lumoClassAll != null) {
            addOrReplaceLumoClass(component, "Gap", lumoClassAll);
        }
        if (lumoClassRow != null) {
            addOrReplaceLumoClass(component, "Gap.Row", lumoClassRow);
        }
        if (lumoClassColumn != null) {
            addOrReplaceLumoClass(component, "Gap.Column", lumoClassColumn);
        }

        // When no gap class is requested, setSpacing(false) is written after the last call in the
        // relevant block, so spacing ends up switched off. If that placement returns null,
        // replaceOrAddCall is used instead.
        if (lumoClassAll == null && lumoClassColumn == null && lumoClassRow == null) {
            MethodCallExpr call = JavaRewriterUtil.addAfterLastFunctionCallInRelevantBlockStmt(
                    methodCallStatements,
                    null,
                    SET_SPACING_METHOD,
                    new BooleanLiteralExpr(false));
            if (call == null) {
                // Could not add after the last function call: simply replace or add
                replaceOrAddCall(component, SET_SPACING_METHOD, false);
            }
        }
    }

    /**
     * Builds argument expressions for the Lumo inner class and value, then tries
     * addClassNameWithArgs on an existing call. If that reports false, addClassNames is replaced
     * or added with just these expressions.
     */
    private void addOrReplaceLumoClass(ComponentInfo component, String lumoUtilityClassName, String className) {
        List<Expression> gapExpressions = LumoRewriterUtil.getLumoMethodArgExpressions(
                List.of(lumoUtilityClassName),
                List.of(className));

        boolean added = LumoRewriterUtil.addClassNameWithArgs(component, gapExpressions);
        if (!added) {
            replaceOrAddCall(component, ADD_CLASS_NAMES_METHOD, gapExpressions.toArray());
        }
    }

    /**
     * Removes every setPadding call, padding theme arguments and all nine Padding class names, and
     * imports LumoUtility. It then adds one class per non-null side; right and left map to
     * Padding.Right and Padding.Left.
     */
    public void setPadding(ComponentInfo component, String all, String top, String right, String bottom, String left) {
        String SET_PADDING_METHOD = "setPadding";
        String[] lumoPaddingInnerClassNames = { "Padding", "Padding.Bottom", "Padding.End", "Padding.Horizontal",
                "Padding.Left", "Padding.Right", "Padding.Start", "Padding.Top", "Padding.Vertical" };
        List<MethodCallExpr> methodCallStatements = JavaRewriterUtil.findMethodCallStatements(component);
        methodCallStatements.stream()
                .filter(methodCallExpr -> StringUtils.equals(methodCallExpr.getNameAsString(), SET_PADDING_METHOD))
                .forEach(JavaRewriterUtil::removeStatement);

        LumoRewriterUtil.removeSetThemeArgs(methodCallStatements, "padding");
        LumoRewriterUtil.removeClassNameArgs(component, lumoPaddingInnerClassNames);

        LumoRewriterUtil.addLumoUtilityImport(component.getCreateLocationCompilationUnitOrThrowIfNull());

        if (all != null) {
            addOrReplaceLumoClass(component, "Padding", all);
        }
        if (top != null) {
            addOrReplaceLumoClass(component, "Padding.Top", top);
        }
        if (right != null) {
            addOrReplaceLumoClass(component, "Padding.Right", right);
        }
        if (bottom != null) {
            addOrReplaceLumoClass(component, "Padding.Bottom", bottom);
        }
        if (left != null) {
            addOrReplaceLumoClass(component, "Padding.Left", left);
        }

        // With no side given, setPadding(false) is added only when ConstructorAnalyzer reports
        // that the component's constructor calls setPadding, which turns off padding the
        // constructor enables. The route constructor is analysed for a route class, the creation
        // expression otherwise.
        if (all == null && top == null && right == null && bottom == null && left == null) {
            Optional<Constructor<?>> constructor = Optional.empty();

            if (component.routeConstructor() != null) {
                constructor = JavaRewriterUtil.findConstructor(
                        component.type(),
                        component.routeConstructor());
            } else if (component.componentCreateInfoOptional().isPresent()
                    && component.componentCreateInfoOptional().get().getObjectCreationExpr() != null) {
                constructor = JavaRewriterUtil.findConstructor(
                        component.type(),
                        component.componentCreateInfoOptional().get().getObjectCreationExpr());
            }

            if (constructor.isPresent()) {
                List<String> methodCallsInConstructor = ConstructorAnalyzer.get()
                        .getMethodCallsInConstructor(constructor.get());
                if (methodCallsInConstructor.contains(SET_PADDING_METHOD)) {
                    JavaRewriterUtil.addAfterLastFunctionCallInRelevantBlockStmt(
                            methodCallStatements,
                            null,
                            SET_PADDING_METHOD,
                            new BooleanLiteralExpr(false));
                }
            }
        }
    }

    /**
     * The wrapper is created before the first component without leaf fields, and each component is
     * then appended to it in list order. components must be non-empty because index 0 is read.
     */
    public void mergeAndReplace(List<ComponentInfo> components, JavaComponent wrapperComponent) {
        Where where = Where.BEFORE;
        ComponentInfo firstComponent = components.get(0);
        ComponentInfo wrapperComponentInfo = addComponentUsingTemplate(firstComponent, where,
                List.of(wrapperComponent), new AddTemplateOptions(false)).get(0);
        for (ComponentInfo component : components) {
            moveComponent(component, wrapperComponentInfo, null, Where.APPEND, null);
        }
    }

    public String extractComponent(ComponentInfo component,
            IdentityHashMap<ComponentInfo, List<ComponentInfo>> componentChildren,
            String extractedComponentClassNameSuggestion) {
        // A route class already is its own class, so it cannot be extracted.
        if (component.routeConstructor() != null) {
            throw new CopilotException("Extracting component that has an own class is not possible.");
        }

        CompilationUnit compilationUnit = component.getCreateLocationCompilationUnitOrThrowIfNull();

        // The outermost enclosing class hosts the new class, which becomes a public static nested
        // class inserted as its first member.
        ClassOrInterfaceDeclaration classOrInterfaceDeclaration = JavaRewriterUtil.findOutermostAncestorOrThrow(
                component.getCreateInfoOrThrow().getObjectCreationExpr(),
                ClassOrInterfaceDeclaration.class);

        // The new class name is made free within that outer class.
        String extractedComponentClassName = JavaRewriterUtil.findFreeVariableName(
                extractedComponentClassNameSuggestion, classOrInterfaceDeclaration);

        String rootComponentVariableName = JavaRewriterUtil.getFieldOrVariableName(component);

        ClassOrInterfaceType extractedComponentType = StaticJavaParser
                .parseClassOrInterfaceType(extractedComponentClassName);

        // The reflected constructor of the original creation is looked up before any edits, for
        // carrying its arguments over as setters later.
        Optional<Constructor<?>> maybeComponentConstructor = JavaRewriterUtil
                .findConstructor(component.type(), component.getCreateInfoOrThrow().getObjectCreationExpr());

        ClassOrInterfaceDeclaration newComponent = new ClassOrInterfaceDeclaration(
                NodeList.nodeList(Modifier.publicModifier(), Modifier.staticModifier()), false,
                extractedComponentClassName);

        JavaRewriterUtil.addImport(compilationUnit, component.type().getName());

        // extends Composite
        JavaRewriterUtil.addImport(compilationUnit, Composite.class.getName());
        // The new class extends Composite of the component's type with generics, e.g.
        // Composite<Grid<Person>>, so getContent() returns the root component.
        newComponent.addExtendedType(StaticJavaParser
                .parseClassOrInterfaceType("Composite<" + component.typeWithGenerics() + ">"));

        // constructor
        ConstructorDeclaration extractedComponentConstructor = newComponent
                .addConstructor(Modifier.Keyword.PUBLIC);

        classOrInterfaceDeclaration.getMembers().add(0, newComponent);
        BlockStmt compositeConstructorBody = extractedComponentConstructor.getBody();

        // The instance variable name lowercases the first letter of the class name and must be
        // free in the attach scope; a missing attach scope aborts the extraction.
        String extractedComponentVariableName = JavaRewriterUtil.findFreeVariableName(
                SharedUtil.firstToLower(extractedComponentClassName),
                component.getComponentAttachScopeOrThrowIfDifferentFile().orElseThrow(() -> new IllegalArgumentException("No attach scope found for the root component")));

        ObjectCreationExpr extractedComponentInitializer = new ObjectCreationExpr(null, extractedComponentType,
                NodeList.nodeList());
        MethodCallExpr getContentCall = new MethodCallExpr("getContent", new Expression[0]);
        ComponentCreateInfo createInfo = component.getCreateInfoOrThrow();
        ExpressionStmt addedNewStatement;
        // For a field component, the Composite gets a private root field assigned from
        // getContent() in its constructor, and the view gets a field of the new type with the
        // original modifiers at the original field's index. A field with its own initializer gets
        // a new instance as initializer; otherwise an assignment of a new instance is inserted
        // before the original creation.
        if (createInfo.getFieldDeclaration() != null) {
            ClassOrInterfaceDeclaration viewClass = JavaRewriterUtil.findAncestorOrThrow(
                    createInfo.getFieldDeclaration(), ClassOrInterfaceDeclaration.class);
            int fieldIndex = JavaRewriterUtil.findDeclarationIndex(createInfo.getFieldDeclaration());

            // Add root component as field to composite:
            // private Button button1;
            VariableDeclarator rootComponentVariable = createInfo.getFieldDeclaration().getVariable(0);
            VariableDeclarator rootComponentVariableDeclarator = new VariableDeclarator(rootComponentVariable.getType(),
                    rootComponentVariableName);
            FieldDeclaration rootComponentFieldDeclaration = new FieldDeclaration(
                    NodeList.nodeList(Modifier.privateModifier()), rootComponentVariableDeclarator);
            newComponent.getMembers().add(0, rootComponentFieldDeclaration);

            // Composite constructor - set root component from getContent()
            // button1 = getContent();
            FieldAccessExpr fieldAccessExpr = new FieldAccessExpr(new ThisExpr(), rootComponentVariableName);
            AssignExpr rootComponentAssignmentExpression = new AssignExpr(fieldAccessExpr,
                    getContentCall, AssignExpr.Operator.ASSIGN);
            compositeConstructorBody.addStatement(rootComponentAssignmentExpression);

            VariableDeclarator extractedComponentInstanceVariable = new VariableDeclarator(extractedComponentType,
                    extractedComponentVariableName);
            FieldDeclaration extractedComponentInstanceField = new FieldDeclaration(
                    NodeList.nodeList(createInfo.getFieldDeclaration().getModifiers()),
                    extractedComponentInstanceVariable);
            if (createInfo.getFieldDeclarationAndAssignment() != null) {
                addedNewStatement = null;
                extractedComponentInstanceVariable.setInitializer(extractedComponentInitializer);
            } else {
                addedNewStatement = new ExpressionStmt(new AssignExpr(
                        new FieldAccessExpr(new ThisExpr(), extractedComponentVariableName),
                        extractedComponentInitializer, AssignExpr.Operator.ASSIGN));

                // Add the assignment before the creation of the original component
                JavaRewriterUtil.findLocationBefore(component.getCreateInfoOrThrow().getObjectCreationExpr())
                        .add(addedNewStatement);

            }

            // Store as view class field
            // TODO support both field and variable
            // private Button2 button2;
            viewClass.getMembers().add(fieldIndex, extractedComponentInstanceField);

        } else {
            // For a local or inline component, the Composite constructor starts with a local of
            // the root type initialized from getContent(). A local holding a new instance of the
            // extracted class is declared before the original creation.
            Type rootComponentType;
            if (createInfo.getLocalVariableDeclarator() != null) {
                // Add root component variable, e.g. Button button1 = getContent();
                rootComponentType = createInfo.getLocalVariableDeclarator().getType();
            } else {
                // Inline creation: derive the type and the variable name from the creation expression
                rootComponentType = component.getCreateInfoOrThrow().getObjectCreationExpr().getType();
                // An inline creation has no name, so one is derived from the type, e.g. Button
                // gives button.
                rootComponentVariableName = SharedUtil.firstToLower(rootComponentType.asString());
            }
            compositeConstructorBody
                    .addStatement(new VariableDeclarationExpr(new VariableDeclarator(rootComponentType,
                            rootComponentVariableName, getContentCall)));

            // Add extracted component instance, e.g., ExtractedButton extractedButton1 = new
            // ExtractedButton(button1);
            VariableDeclarator extractedComponentInstanceVariable = new VariableDeclarator(extractedComponentType,
                    extractedComponentVariableName);
            extractedComponentInstanceVariable.setInitializer(extractedComponentInitializer);

            // Add the declaration before the creation of the original component
            addedNewStatement = new ExpressionStmt(new VariableDeclarationExpr(extractedComponentInstanceVariable));
            JavaRewriterUtil.findLocationBefore(component.getCreateInfoOrThrow().getObjectCreationExpr())
                    .add(addedNewStatement);
        }

        // Non-component constructor arguments are carried into the Composite constructor as setter
        // calls on the root, using ConstructorAnalyzer's index-to-setter mapping. E.g. new
        // Button("Save") yields button.setText("Save") when index 0 maps to setText.
        if (maybeComponentConstructor.isPresent()) {
            Constructor<?> componentConstructor = maybeComponentConstructor.get();
            long parameterCount = Arrays.stream(componentConstructor.getParameters())
                    .filter(p -> !JavaRewriterUtil.isComponentOrComponentArray(p.getType())).count();

            if (parameterCount > 0) {
                // Apply constructor parameters as values in Composite constructor
                Map<Integer, String> mappings = ConstructorAnalyzer.get().getMappings(componentConstructor);

                // If the mapping does not cover every non-component parameter, FlowComponentQuirks
                // may add Grid-specific setters; otherwise extraction fails rather than drop a
                // constructor value.
                if (mappings.size() != parameterCount) {
                    boolean mappingAddedForGrid = FlowComponentQuirks.createSettersForGridConstructor(
                            componentConstructor, compositeConstructorBody, rootComponentVariableName,
                            component.getCreateInfoOrThrow().getObjectCreationExpr());
                    if (!mappingAddedForGrid) {
                        // We cannot find mappings sufficient to set all constructor parameters in the Composite
                        throw new IllegalArgumentException("Could not find mappings for all constructor parameters");
                    }
                }

                for (Map.Entry<Integer, String> entry : mappings.entrySet()) {
                    int parameterIndex = entry.getKey();
                    String setterName = entry.getValue();
                    // TODO Extract these to local variables, so we preserve order of creation
                    Expression parameter = component.getCreateInfoOrThrow().getObjectCreationExpr()
                            .getArgument(parameterIndex);
                    compositeConstructorBody.addStatement(new MethodCallExpr(new NameExpr(rootComponentVariableName),
                            setterName, NodeList.nodeList(parameter)));

                }
            }
        }

        // Replace the attach argument of the root component with the composite variable name
        JavaRewriterUtil.getAttachArgument(component).ifPresent(attachArgument -> {
            attachArgument.replace(new NameExpr(extractedComponentVariableName));
        });

        // The old attach argument now names the new instance. The root's non-attach calls are
        // copied to the end of the Composite constructor, and its children are then recreated
        // there, with their fields placed before the last member, which is the constructor.
        // Finally the original is deleted.
        InsertionPoint insertLocation = new InsertionPoint(compositeConstructorBody,
                compositeConstructorBody.getStatements().size());
        copyFunctionCalls(component, insertLocation);

        // Move all child components to the composite class
        List<ComponentInfo> children = componentChildren.get(component);
        moveComponents(children, componentChildren, insertLocation, rootComponentVariableName,
                field -> newComponent.getMembers().add(newComponent.getMembers().size() - 1, field));
        delete(component);

        // Every resolvable node of the new class is resolved in its new location. Names that no
        // longer resolve, and fields declared directly in the outer class, are collected in
        // first-seen order as values the new class must receive through its constructor.
        List<Resolvable> nodes = newComponent.findAll(Node.class).stream()
                .filter(candidate -> candidate instanceof Resolvable)
                .map(Resolvable.class::cast)
                .toList();

        // TODO: Also add methods that are needed?

        LinkedHashSet<String> unresolved = new LinkedHashSet<>();
        for (Resolvable<?> resolvable : nodes) {
            try {
                ResolvedDeclaration resolved = (ResolvedDeclaration) resolvable.resolve();
                if (resolved.isField()) {
                    // Check if top level declaration
                    Optional<Node> ast = resolved.asField().toAst();
                    if (ast.isPresent()
                            && JavaRewriterUtil.findAncestorOrThrow(ast.get(), ClassOrInterfaceDeclaration.class) == classOrInterfaceDeclaration) {
                        unresolved.add(resolved.getName());
                    }
                }
            } catch (UnsolvedSymbolException e) {
                String symbolNameFromJavaParserException = JavaRewriterUtil
                        .getSymbolNameFromJavaParserException(e);
                unresolved.add(symbolNameFromJavaParserException);
                getLogger().debug("Could not resolve name {} in {}. Potentially needs to be a parameter",
                        symbolNameFromJavaParserException, resolvable, e);
            } catch (Exception e) {
                // Could not resolve, ignore the error
                getLogger().debug("Error resolving {}. Ignoring", resolvable);
            }
        }

        // Each collected name becomes an argument of the new instance creation and, when its type
        // resolves to a reference type, a constructor parameter with that simple type name. A name
        // whose type cannot be resolved is removed from the arguments again.
        for (String constructorParameter : unresolved) {
            NameExpr nameExpr = new NameExpr(constructorParameter);
            extractedComponentInitializer.addArgument(nameExpr);

            try {
                ResolvedValueDeclaration resolved = nameExpr.resolve();
                if (resolved.getType().isReferenceType()) {
                    extractedComponentConstructor.addParameter(Util
                            .getSimpleName(resolved.getType().asReferenceType().getQualifiedName()),
                            constructorParameter);
                }
            } catch (UnsolvedSymbolException e) {
                getLogger().warn("Unable to resolve type of {} in the original method", constructorParameter, e);
                // We could not resolve the constructor parameter: remove the argument to avoid compile error,
                // but possibly it was wrong in the old code too
                extractedComponentInitializer.remove(nameExpr);
            }
        }

        // When a statement creating the instance was added, it is moved after the last statement
        // in its block where one of the collected names first appears. E.g. names first used at
        // statements 3 and 6 give index 6; removing the statement from before 6 shifts that one to
        // 5, so reinsertion at 6 lands right after it.
        if (addedNewStatement != null && !unresolved.isEmpty()) {
            // If we ended up adding new statement to the block move statement to the position after the last
            // dependency/parameter usage

            BlockStmt block = JavaRewriterUtil.findAncestorOrThrow(addedNewStatement, BlockStmt.class);
            List<Expression> expressionsInBlock = block.findAll(Expression.class).stream().toList();

            AtomicInteger newStatementIndexInBlock = new AtomicInteger(-1);
            for (String unresolvedVarName : unresolved) {
                expressionsInBlock.stream()
                        .filter(e -> JavaRewriterUtil.equalsByNameAsString(e, new NameExpr(unresolvedVarName)))
                        .findFirst()
                        .ifPresent(expression -> {
                            ExpressionStmt statement = JavaRewriterUtil.findAncestorOrThrow(expression,
                                    ExpressionStmt.class);
                            IntStream.range(0, block.getStatements().size())
                                    .filter(i -> block.getStatements().get(i).equals(statement))
                                    .findFirst()
                                    .ifPresent(i -> {
                                        if (i > newStatementIndexInBlock.get()) {
                                            newStatementIndexInBlock.set(i);
                                        }
                                    });
                        });
            }
            if (newStatementIndexInBlock.get() != -1 && block.getRange().isPresent()) {
                block.getStatements().remove(addedNewStatement);
                block.getStatements().add(newStatementIndexInBlock.get(), addedNewStatement);
            }
        }

        return extractedComponentClassName;
    }

    /**
     * The logger is looked up on each call, for the runtime class.
     */
    private Logger getLogger() {
        return LoggerFactory.getLogger(getClass());
    }

    /**
     * Recreates the given components and their children at insertLocation and deletes the originals
     * 
     * @param components
     *            list of components to move
     * @param componentChildren
     * @param insertLocation
     * @param containerVariableName
     * @param addField
     *            Callback for adding a new field
     */
    private void moveComponents(List<ComponentInfo> components,
            Map<ComponentInfo, List<ComponentInfo>> componentChildren, InsertionPoint insertLocation,
            String containerVariableName, Consumer<FieldDeclaration> addField) {
        // A null list, as for a component without recorded children, ends the recursion.
        if (components == null) {
            return;
        }
        List<ComponentInfo> toDelete = new ArrayList<>();
        components.forEach(component -> {
            ComponentCreateInfo createInfo = component.getCreateInfoOrThrow();
            // The variable comes from the first declarator of the field declaration, or else from
            // the local declarator.
            VariableDeclarator childVariable = createInfo.getFieldDeclaration() != null
                    ? createInfo.getFieldDeclaration().getVariable(0)
                    : createInfo.getLocalVariableDeclarator();
            ObjectCreationExpr componentCreationExpr = component.getCreateInfoOrThrow().getObjectCreationExpr();

            String childVariableName;
            Node type;
            // An inline child gets a name generated from its simple class name, e.g. Button gives
            // button, made free in the target block, and its type comes from the creation
            // expression.
            if (childVariable != null) {
                childVariableName = childVariable.getNameAsString();
                type = childVariable.getType();
            } else {
                // Inline expression -> generate variable
                childVariableName = JavaRewriterUtil.findFreeVariableName(
                        SharedUtil.firstToLower(component.type().getSimpleName()), insertLocation.getBlock());
                type = componentCreationExpr.getType();
            }
            // A diamond type such as Grid<> prints ending in <> and cannot serve as a declared
            // type, so var is used instead.
            if (type.toString().endsWith("<>")) {
                // TODO get the actual type
                type = new VarType();
            }

            // The new variable name is made free in the target block.
            VariableDeclarator newVariable = new VariableDeclarator((Type) type, JavaRewriterUtil
                    .findFreeVariableName(childVariableName, insertLocation.getBlock()));

            // Remove all attach calls to the right parent in the old code
            List<ComponentInfo> childComponents = componentChildren.get(component);
            // Arguments in attach calls whose creation expression is this component are removed,
            // so the old parent no longer lists children that are recreated below.
            if (childComponents != null) {
                // NOTE - the removal could have been done as part of deleting children upon walking the hierarchy, but
                // having this code here, helps avoid an assumption about the hierarchy being correct
                for (ComponentInfo childComponent : childComponents) {
                    AttachExpression attachExpression = childComponent.getAttachCallInSameFileOrThrow();
                    if (attachExpression != null
                            && attachExpression.getObjectCreationExpression() == componentCreationExpr) {
                        JavaRewriterUtil.getAttachArgument(childComponent).ifPresent(attachArgument -> {
                            attachArgument.remove();
                        });
                    }
                }
            }

            // The creation expression is cloned so the original stays intact until delete runs.
            ObjectCreationExpr childCreateExpression = JavaRewriterUtil
                    .clone(componentCreationExpr);

            // Field components get a new private field through addField and an assignment at the
            // insert location; the others become local declarations.
            if (createInfo.getFieldDeclaration() != null) {
                // Add component variable as a field
                FieldDeclaration field = new FieldDeclaration(NodeList.nodeList(Modifier.privateModifier()),
                        newVariable);
                addField.accept(field);
                insertLocation.add(new ExpressionStmt(new AssignExpr(
                        new FieldAccessExpr(new ThisExpr(), childVariableName), childCreateExpression,
                        AssignExpr.Operator.ASSIGN)));
            } else {
                // Create the component as a local variable, e.g. `Button button = new Button();`
                newVariable.setInitializer(childCreateExpression);
                insertLocation.add(new ExpressionStmt(new VariableDeclarationExpr(newVariable)));
            }

            // The component's non-attach calls are copied right after its creation, then an add
            // call on the container attaches it. Its children are handled recursively with the new
            // variable as their container.
            copyFunctionCalls(component, insertLocation);

            // Add component to the parent, e.g. `layout.add(button);`
            insertLocation.add(new ExpressionStmt(new MethodCallExpr(new NameExpr(containerVariableName), "add",
                    NodeList.nodeList(new NameExpr(newVariable.getNameAsString())))));

            toDelete.add(component);

            moveComponents(childComponents, componentChildren, insertLocation, newVariable.getNameAsString(), addField);
        });

        // Delete all components that were moved at the end to keep indexes intact during the walking of the tree
        toDelete.forEach(this::delete);
    }

    /**
     * Copy function calls from the old component to the insertion location.
     * 
     * @param component
     * @param insertLocation
     */
    private void copyFunctionCalls(ComponentInfo component, InsertionPoint insertLocation) {

        // Clones every call statement of the component except attach calls and appends them at the
        // insertion point; the clones keep their original scope expressions.
        List<MethodCallExpr> childFunctionCalls = JavaRewriterUtil.findMethodCallStatements(component);
        childFunctionCalls.stream()
                .filter(methodCallExpr -> !JavaRewriterUtil.isAttachCall(methodCallExpr))
                .forEach(methodCallExpr -> {
                    insertLocation.add(new ExpressionStmt(JavaRewriterUtil.clone(methodCallExpr)));
                });
    }

    /**
     * Replace the parameter variable name in the call with a new variable name, if the parameter was present.
     * 
     * @param call
     * @param oldVariableName
     * @param newVariableName
     */
    public void replaceCallParameter(NodeWithArguments<?> call, String oldVariableName, String newVariableName) {
        // Only arguments that are plain names are renamed, e.g. add(button, other) with button
        // renamed to button2 becomes add(button2, other). Names nested in larger expressions are
        // left as they are.
        call.getArguments().forEach(arg -> {
            if (arg.isNameExpr() && arg.asNameExpr().getNameAsString().equals(oldVariableName)) {
                arg.asNameExpr().setName(newVariableName);
            }
        });
    }

    /**
     * Imports a Lit Template to the LitTemplate class.
     * 
     * @param litTemplateSource
     * @param componentDefinitions
     * @return true if the template extends a litTemplate
     */
    public boolean importLitTemplate(JavaSource litTemplateSource, List<JavaComponent> componentDefinitions) {
        // Imports the template without a CSS class.
        return importLitTemplate(litTemplateSource, componentDefinitions, null);
    }

    /**
     * Imports a Lit Template to the LitTemplate class.
     * 
     * @param litTemplateSource
     * @param componentDefinitions
     * @param cssClassName
     *            css class name or null if not required
     * @return true if the template extends a litTemplate
     */
    public boolean importLitTemplate(JavaSource litTemplateSource, List<JavaComponent> componentDefinitions,
            String cssClassName) {
        // Converts a Lit template class into Java-built UI. The first class in the unit loses its
        // JsModule annotation, and a private UI construction method, called from the constructor,
        // receives the generated component code. Returns false without changes when the unit has
        // no class.
        CompilationUnit compilationUnit = litTemplateSource.getCompilationUnit();
        Optional<ClassOrInterfaceDeclaration> classOpt = compilationUnit
                .findFirst(ClassOrInterfaceDeclaration.class);
        if (classOpt.isEmpty()) {
            return false;
        }
        ClassOrInterfaceDeclaration classDecl = classOpt.get();

        // Remove the JsModule annotation
        classDecl.getAnnotations().removeIf(annotation -> annotation.getNameAsString().equals("JsModule"));

        // A class extending LitTemplate gets the Div import; the return value reports whether it
        // extends LitTemplate.
        boolean extendsLitTemplate = classDecl.getExtendedTypes().stream()
                .anyMatch(type -> type.getNameAsString().equals("LitTemplate"));
        if (extendsLitTemplate) {
            JavaRewriterUtil.addImport(compilationUnit, "com.vaadin.flow.component.html.Div");
        }

        ConstructorDeclaration constructor = null;
        // Prepare constructor if we need to execute method
        List<ConstructorDeclaration> constructors = classDecl
                .getConstructors();
        // Without a constructor, a public one is added, starting with super() when the class
        // extends a type; otherwise the first constructor is used.
        if (constructors.isEmpty()) {
            // Create and call UI construction explicitly:
            // public AAA() { constructUI(); }
            constructor = classDecl.addConstructor(Modifier.Keyword.PUBLIC);
            if (!classDecl.getExtendedTypes().isEmpty()) {
                BlockStmt body = constructor.getBody();
                body.addStatement(new ExplicitConstructorInvocationStmt(false, null, NodeList.nodeList()));
            }
        } else {
            constructor = constructors.get(0);
        }

        BlockStmt constructorBody = constructor.getBody();
        // New statements go after an explicit this(...) or super(...) call when one is found,
        // since that call must stay the first statement.
        int insertIndex = 0;
        Optional<ExplicitConstructorInvocationStmt> superCallOpt = constructorBody
                .findFirst(ExplicitConstructorInvocationStmt.class);
        if (superCallOpt.isPresent()) {
            insertIndex = constructorBody.getStatements().indexOf(superCallOpt.get()) + 1;
        }

        // A non-blank CSS class adds an addClassName call and a StyleSheet annotation for the
        // converted file, e.g. "my-view" gives "my-view-converted.css".
        if (StringUtils.isNotBlank(cssClassName)) {
            MethodCallExpr addClassNameCall = new MethodCallExpr("addClassName", //
                    new StringLiteralExpr(cssClassName));
            constructorBody.addStatement(insertIndex, new ExpressionStmt(addClassNameCall));
            insertIndex++;

            String cssFileName = cssClassName + "-converted.css";
            classDecl.addAnnotation(new SingleMemberAnnotationExpr(new Name("StyleSheet"), //
                    new StringLiteralExpr(cssFileName)));
            JavaRewriterUtil.addImport(compilationUnit, "com.vaadin.flow.component.dependency.StyleSheet");
        }

        // The method name starts from constructUI and is made free in the class. Its call is
        // inserted after the addClassName call when that call is present.
        String constructUiMethodName = JavaRewriterUtil.findFreeVariableName("constructUI", classDecl);

        MethodDeclaration constructUIMethod = classDecl.addMethod(constructUiMethodName, Modifier.Keyword.PRIVATE);
        BlockStmt constructUIMethodBody = new BlockStmt();
        constructUIMethod.setBody(constructUIMethodBody);
        constructorBody.addStatement(insertIndex, new MethodCallExpr(constructUiMethodName));

        // Components are generated into the new method with this as the layout, Id-mapped fields
        // enabled and no template method.
        InsertionPoint insertionPoint = new InsertionPoint(constructUIMethodBody, 0);
        createComponentStatements(insertionPoint, null, componentDefinitions,
                "this", null, new AddTemplateOptions(false, true, null, null), Where.BEFORE,
                litTemplateSource);
        return extendsLitTemplate;
    }

    /**
     * Create the component creation code for the given template and insert it in the insertionPoint and returns the
     * variable names for the created components.
     * 
     * @param insertionPoint
     * @param parent
     * @param template
     */
    public List<ComponentInfo> createComponentStatements(InsertionPoint insertionPoint, JavaComponent parent,
            List<JavaComponent> template, String layoutVariableName,
            ComponentInfo referenceComponent, AddTemplateOptions options, Where where, JavaSource javaSource) {
        // Each template entry is created in order. Entries that a custom handler takes produce
        // their own statements and leave a null in the result, so the list can contain nulls.
        return template.stream().map(component -> {
            Optional<CustomComponentHandle> customComponentHandleOpt = CustomComponentHandler.get(component);
            if (customComponentHandleOpt.isPresent()) {
                customComponentHandleOpt.get().createComponentStatements(this, component, insertionPoint, parent,
                        layoutVariableName,
                        referenceComponent, options, javaSource);
                return null;
            } else {
                return createComponentStatements(insertionPoint, parent, component, true, layoutVariableName,
                        referenceComponent, options, where, javaSource);
            }
        }).toList();
    }

    /**
     * Create the component creation code for the given template and insert it in the insertionPoint and returns the
     * variable name for the created top level component.
     * 
     * @param insertionPoint
     * @param parent
     * @param maybeJavaComponent
     */
    public ComponentInfo createComponentStatements(InsertionPoint insertionPoint,
            JavaComponent parent, JavaComponent maybeJavaComponent, boolean attach, String layoutVariableName,
            ComponentInfo referenceComponent, AddTemplateOptions options, Where where, JavaSource javaSource) {

        // These tags produce no code and yield null.
        if ("Message".equals(maybeJavaComponent.tag())
                || "Item".equals(maybeJavaComponent.tag())
                || "RadioButton".equals(maybeJavaComponent.tag())
                || "CustomField".equals(maybeJavaComponent.tag())) {
            // not supported yet
            return null;
        }

        if (FlowComponentQuirks.isUnsupportedSvgTag(maybeJavaComponent.tag())) {
            // not supported yet
            return null;
        }

        // An explicit class name wins; otherwise FlowComponentQuirks picks one from the template.
        // '$' becomes '.' so a nested class parses as a qualified type.
        String componentClassName = maybeJavaComponent.className() != null ? maybeJavaComponent.className()
                : FlowComponentQuirks.getClassForComponent(maybeJavaComponent);
        if (componentClassName.contains("$")) {
            // inner class
            componentClassName = componentClassName.replace("$", ".");
        }

        JavaComponent javaComponent;
        // A TreeGrid class is given the TreeGrid tag, so later tag checks treat it as a tree grid.
        if (componentClassName.equals("com.vaadin.flow.component.treegrid.TreeGrid")) {
            // TreeGrid is handled with its own tag
            javaComponent = maybeJavaComponent.withTag("TreeGrid");
        } else {
            javaComponent = maybeJavaComponent;
        }

        ClassOrInterfaceType fullType = StaticJavaParser.parseClassOrInterfaceType(componentClassName);

        // Set of property name to value
        // TODO support streams and listeners
        // TODO do we need to check changes in the props and create code for ones that were changed?
        // TODO some of these properties set are not always supported
        Map<String, Object> setters = new HashMap<>();
        // The component class is loaded reflectively by its qualified name for setter lookup, and
        // it is imported into the target unit.
        Class<?> componentType = JavaReflectionUtil.getClass(fullType.getNameWithScope());
        CompilationUnit compilationUnit = insertionPoint.getCompilationUnit();
        JavaRewriterUtil.addImport(compilationUnit, fullType.getNameWithScope());

        // The declared type is the simple name, e.g. com.vaadin.flow.component.button.Button
        // becomes Button, relying on the import added above.
        ClassOrInterfaceType variableType = JavaRewriterUtil.clone(fullType).removeScope();
        ClassOrInterfaceType itemsType = null;

        // An item type from the metadata makes the component generic over that type.
        String itemsTypeName = javaComponent.metadata().getItemType();
        if (itemsTypeName != null) {
            itemsType = JavaRewriterUtil.clone(StaticJavaParser.parseClassOrInterfaceType(itemsTypeName))
                    .removeScope();
        }

        ClassOrInterfaceType typeForInstantiation = JavaRewriterUtil.clone(variableType);

        // A free record name based on DataEntity is reserved in the enclosing class and passed
        // along as the item type when the template has no explicit one.
        String dataEntityRecordName = JavaRewriterUtil.findFreeRecordName("DataEntity",
                JavaRewriterUtil.findAncestor(insertionPoint.getBlock(), ClassOrInterfaceDeclaration.class));

        ObjectCreationExpr initializer = JavaRewriterUtil.createComponentConstructor(javaComponent,
                typeForInstantiation,
                itemsType != null ? itemsType.getName().asString() : dataEntityRecordName,
                neededImport -> JavaRewriterUtil.addImport(compilationUnit, neededImport));

        if (itemsType != null) {
            // Write Grid<Person> grid = new Grid<>(Person.class);
            initializer.getType().setTypeArguments(JavaRewriterUtil.createEmptyType());

            // import the item type
            JavaRewriterUtil.addImport(compilationUnit, itemsTypeName);

            variableType.setTypeArguments(itemsType);
        }

        // The variable name is generated from the component and the declared type, checked against
        // the insertion point.
        String variableName = JavaRewriterUtil.generateVariableName(
                javaComponent,
                variableType, insertionPoint);

        FieldDeclaration fieldToModify = null;
        // With Id-mapped fields, a non-empty id property selects the class field annotated with
        // that id; the component is then assigned to that field rather than declared.
        if (options.useIdMappedFields()) {
            Object idProp = javaComponent.props().get("id");
            if (idProp instanceof String id && !id.isEmpty()) {
                // find field with annotation @Id("component")
                fieldToModify = JavaRewriterUtil.findIdAnnotatedField(id,
                        JavaRewriterUtil.findAncestorOrThrow(insertionPoint.getBlock(),
                                ClassOrInterfaceDeclaration.class));
            }
        }

        // The field's existing name replaces the generated one, and a generic field type makes the
        // initializer use the diamond. The Id annotation is removed, leaving a plain field
        // assigned at the insertion point.
        if (fieldToModify != null) {
            // Assign to field
            VariableDeclarator fieldVariable = fieldToModify.getVariables().get(0);
            variableName = fieldVariable.getNameAsString();
            Type fieldType = fieldVariable.getType();
            if (fieldType.isClassOrInterfaceType()) {
                Optional<NodeList<Type>> typeArguments = fieldType.asClassOrInterfaceType().getTypeArguments();
                typeArguments.ifPresent(list -> {
                    if (!list.isEmpty()) {
                        // use the diamond operator for a generic field type
                        initializer.getType().setTypeArguments(JavaRewriterUtil.createEmptyType());
                    }
                });
            }

            // remove @Id annotation
            fieldToModify.getAnnotations().removeIf(annotation -> annotation.getNameAsString().equals("Id"));

            insertionPoint.add(new ExpressionStmt(
                    new AssignExpr(new NameExpr(variableName), initializer, AssignExpr.Operator.ASSIGN)));
        } else {
            // When leaf fields are requested, components without children become private final
            // fields initialized inline and moved above methods and constructors. Everything else
            // becomes a local variable declared at the insertion point.
            if (options.javaFieldsForLeafComponents() && javaComponent.children().isEmpty()) {

                // TODO use final leafs also with IDs?
                ClassOrInterfaceDeclaration classType = JavaRewriterUtil.findAncestorOrThrow(
                        insertionPoint.getBlock(), ClassOrInterfaceDeclaration.class);
                FieldDeclaration fieldDeclaration = classType.addFieldWithInitializer(
                        variableType, variableName, initializer, Modifier.Keyword.PRIVATE, Modifier.Keyword.FINAL);

                JavaRewriterUtil.moveAboveMethodsAndConstructors(fieldDeclaration, classType);

            } else {
                VariableDeclarator decl = new VariableDeclarator(variableType, variableName, initializer);

                VariableDeclarationExpr declarationExpr = new VariableDeclarationExpr(decl);

                // TODO support fields
                insertionPoint.add(new ExpressionStmt(declarationExpr));
            }
        }

        // TODO should this be lazily created?
        Expression variableReference = new NameExpr(variableName);
        // Name reference, declared type and initializer are bundled for the data-provider
        // handling, which emits data statements and clears the data props before setters are
        // derived.
        JavaDataProviderHandler.FieldOrVariable fieldOrVariable = new JavaDataProviderHandler.FieldOrVariable(
                variableReference, variableType, initializer);
        // Charts get setMinHeight("400px") ahead of any other setter.
        if (javaComponent.tag() != null && javaComponent.tag().equalsIgnoreCase("Chart")) {
            insertSetter(insertionPoint, fieldOrVariable.reference(), "setMinHeight", "400px", javaComponent,
                    javaSource);
        }
        // clear data props
        JavaDataProviderHandler.handleDataStatementsAndClearDataProps(compilationUnit, fieldOrVariable, javaComponent,
                insertionPoint, dataEntityRecordName);

        // Props with an empty string value for which no setter was found
        List<String> emptyStringProps = new ArrayList<>();

        // Props become setter calls. Internal props starting with an underscore, and props that
        // FlowComponentQuirks handles elsewhere, are skipped. setters is a HashMap, so the
        // generated setter statements follow no fixed order.
        javaComponent.props().forEach((k, v) -> {
            if (k.startsWith("_")) {
                // skip internal properties
                return;
            }

            if (FlowComponentQuirks.skipProps(javaComponent, k)) {
                // skip property handled elsewhere
                return;
            }
            try {
                SetterAndValue pair = JavaRewriterUtil.getSetterAndValue(componentType, k, v);
                setters.put(pair.setter(), pair.value());
            } catch (IllegalArgumentException exception) {
                // A prop without a setter is remembered when its value is an empty string, and it
                // is logged as a warning otherwise.
                if (v instanceof String str && str.isEmpty()) {
                    emptyStringProps.add(k);
                } else {
                    getLogger().warn(exception.getMessage());
                }
            }
        });

        // Special handling of inner text
        Optional<String> innerText = javaComponent.innerText();
        // Inner text is mapped through the component's inner-text property to a setter, overriding
        // a prop that mapped to the same setter.
        if (innerText.isPresent()) {
            try {
                SetterAndValue setterAndValue = JavaRewriterUtil.getSetterAndValue(componentType,
                        FlowComponentQuirks.getInnerTextProperty(componentType), innerText.get());
                setters.put(setterAndValue.setter(), setterAndValue.value());
            } catch (IllegalArgumentException e) {
                // No setter for the inner text
                // TODO This looks like a candidate to move to FlowComponentQuirks
                getLogger().warn(e.getMessage());
            }
        }

        // When getSingleStringParamConstructor finds a constructor matching one of the setters,
        // that setter is removed and its value becomes constructor arguments, e.g. new
        // Button("Save") instead of a setText call.
        JavaRewriterUtil.getSingleStringParamConstructor(fullType, setters.keySet())
                .ifPresent(property -> {
                    Object value = setters.remove(property);
                    // pass the value as a constructor argument instead of a setter
                    getParameterList(insertionPoint, value, javaSource)
                            .forEach(initializer::addArgument);
                });

        // TODO add createSetters() logic, e.g. for num of rows etc

        for (Map.Entry<String, Object> setter : setters.entrySet()) {
            // Sub-component values are created first, unattached, and replaced by their name
            // expressions; a single component yields one name and an array yields a list of names.
            Object value = setter.getValue();
            if (value instanceof JavaComponent subComponent) {
                value = createSubComponentStatements(insertionPoint, javaComponent, List.of(subComponent), options,
                        where, javaSource).get(0);
            } else if (value instanceof JavaComponent[]) {
                value = createSubComponentStatements(insertionPoint, javaComponent, List.of((JavaComponent[]) value),
                        options, where, javaSource);
            } else if (setter.getKey().equalsIgnoreCase(ADD_ITEM_METHOD) && value instanceof List<?>) {
                // An addItem list produces one MenuBar addItem sequence per element and no setter
                // call.
                List<?> list = (List<?>) value;
                for (Object item : list) {
                    insertItemsPropToAddItem(compilationUnit, javaComponent, insertionPoint, fieldOrVariable.reference(),
                            null,
                            setter.getKey(), item);
                }
                continue;
            }

            insertSetter(insertionPoint, fieldOrVariable.reference(), setter.getKey(), value, javaComponent, javaSource);
        }

        // With Id-mapped fields, each empty-string prop without a setter leaves an empty statement
        // carrying a line comment that names the variable and the expected setter, noting the
        // removed binding.
        if (options.useIdMappedFields()) {
            for (String prop : emptyStringProps) {
                String setterName = JavaRewriterUtil
                        .getSetterName(prop, componentType, true);

                String comment = String.format(
                        " TODO: %s.%s(...) - value had a binding in Lit template, which was removed.",
                        variableName, setterName);
                EmptyStmt emptyStmt = new EmptyStmt();
                emptyStmt.setLineComment(comment);
                insertionPoint.add(emptyStmt);
            }
        }

        // Children that turn into method calls, such as grid columns, are taken out of the child
        // list. Text nodes are dropped because inner text was handled above.
        List<JavaComponent> methodChildren = FlowComponentQuirks.getMethodCallChildren(javaComponent);
        javaComponent.children().removeAll(methodChildren);
        javaComponent.children().removeIf(child -> child.tag().equals("_TEXT_NODE_"));

        createMethodCallChildrenStatements(compilationUnit, insertionPoint, javaComponent, methodChildren,
                fieldOrVariable.reference(), dataEntityRecordName);
        // A TabSheet definition child is replaced by its first child, or by an empty div when it
        // has none. The tab label is carried in the internal _label prop, which createAttachCall
        // reads.
        List<JavaComponent> children = javaComponent.children().stream().map(child -> {
            if (FlowComponentQuirks.isTabSheetDefinition(child)) {
                JavaComponent tabContent;
                if (child.children().isEmpty()) {
                    // Add empty div instead
                    // TODO will probably not work which should be noted in a comment
                    Map<String, Object> emptyText = new HashMap<>();
                    emptyText.put("text", "");
                    tabContent = new JavaComponent("div", null, emptyText, Collections.emptyList());
                } else {
                    tabContent = child.children().get(0);
                }

                tabContent.props().put("_label", child.props().get("label"));

                return tabContent;
            }
            return child;
        }).toList();

        // Child components are created recursively with this component's variable as their layout.
        createComponentStatements(insertionPoint, javaComponent, children, variableName, null, options, where,
                javaSource);

        AttachExpression attachExpression = null;
        // attach is false for sub-components used as setter values, so those are only declared.
        if (attach) {
            attachExpression = attachComponent(insertionPoint, javaComponent, parent, layoutVariableName,
                    referenceComponent, fieldOrVariable.reference(), variableName, options, where, initializer);
        }

        // A ComponentInfo is built from the source, the initializer and the attach expression,
        // which is null when the component was not attached.
        return JavaRewriterUtil.createComponentInfoForTemplateComponent(javaSource, initializer, attachExpression);
    }

    /**
     * Attaches the component without an initializer.
     *
     * @param insertionPoint
     * @param component
     * @param parent
     * @param layoutVariableName
     * @param referenceComponent
     * @param variableNameExpr
     * @param variableName
     * @param options
     * @param where
     * @return the created attach expression
     */
    public AttachExpression attachComponent(InsertionPoint insertionPoint, JavaComponent component,
            JavaComponent parent, String layoutVariableName, ComponentInfo referenceComponent,
            Expression variableNameExpr, String variableName, AddTemplateOptions options, Where where) {
        // Same as the full overload, without an initializer.
        return attachComponent(insertionPoint, component, parent, layoutVariableName, referenceComponent,
                variableNameExpr, variableName, options, where, null);
    }

    /**
     * Adds the variable with the given configuration for to attach it to where it is needed according to the options.
     *
     * @param insertionPoint
     *            the insertion point to add the attachment
     * @param component
     *            the new component (optional, but required if parent is specified)
     * @param parent
     *            the parent component (may be null if this is the top level component file)
     * @param layoutVariableName
     *            the variable name of the layout to add the component to (can be null, e.g. if there is a reference
     *            component)
     * @param referenceComponent
     *            the reference component (if any)
     * @param variableNameExpr
     *            the variable name of the component to add
     * @param variableName
     *            the variable name of the component to add
     * @param options
     *            options to use
     * @param initializer
     * @param where
     * 
     * @return the created attach expression
     */
    public AttachExpression attachComponent(InsertionPoint insertionPoint, JavaComponent component,
            JavaComponent parent, String layoutVariableName, ComponentInfo referenceComponent,
            Expression variableNameExpr, String variableName, AddTemplateOptions options, Where where,
            ObjectCreationExpr initializer) {
        // With a template method and a reference component, the first call with that method name
        // on the reference is reused or a new one is added. REPLACE clears its arguments and adds
        // the new variable. ADD appends it when the first parameter is an array, or otherwise
        // wraps the old and new arguments in a Div, e.g. setContent(a) becomes setContent(new
        // Div(a, b)).
        if (options.methodName() != null && referenceComponent != null) {
            Optional<MethodCallExpr> methodCallExprOptional = JavaRewriterUtil
                    .findMethodCallStatements(referenceComponent, options.methodName()).findFirst();
            MethodCallExpr methodCallExpr = methodCallExprOptional
                    .orElseGet(() -> JavaRewriterUtil.addFunctionCall(insertionPoint, referenceComponent,
                            options.methodName, new ArrayList<>(), initializer));

            boolean arrayArgument = JavaReflectionUtil.isArrayArgument(referenceComponent.type().getName(),
                    methodCallExpr.getNameAsString(), 0);
            if (AddReplace.REPLACE == options.addReplace) {
                List<Expression> currentArgs = new ArrayList<>(methodCallExpr.getArguments().stream().toList());
                JavaRewriterUtil.removeArgumentCalls(methodCallExpr, currentArgs, false);
                methodCallExpr.getArguments().add(new NameExpr(variableName));
                return new AttachExpression(methodCallExpr);
            } else if (AddReplace.ADD == options.addReplace) {
                if (arrayArgument) {
                    // add as argument
                    methodCallExpr.getArguments().add(new NameExpr(variableName));
                } else {
                    List<Expression> currentArgs = new ArrayList<>(methodCallExpr.getArguments().stream().toList());
                    JavaRewriterUtil.removeArgumentCalls(methodCallExpr, currentArgs, false);

                    Expression expressionToAddAsArgs;
                    if (!currentArgs.isEmpty()) {
                        // wrap existing components inside a div
                        // TODO: advise users to use a SplitLayout
                        // TODO: insert a comment about this wrapping
                        CompilationUnit compilationUnit = referenceComponent.getAttachLocationCompilationUnitOrThrowIfNull();
                        JavaRewriterUtil.addImport(compilationUnit,
                                "com.vaadin.flow.component.html.Div");
                        ObjectCreationExpr wrapperDivCreationExpr = new ObjectCreationExpr();
                        wrapperDivCreationExpr.setType("Div");
                        currentArgs.forEach(wrapperDivCreationExpr::addArgument);
                        wrapperDivCreationExpr.addArgument(new NameExpr(variableName));

                        expressionToAddAsArgs = wrapperDivCreationExpr;
                    } else {
                        expressionToAddAsArgs = new NameExpr(variableName);
                    }
                    methodCallExpr.addArgument(expressionToAddAsArgs);
                }

                return new AttachExpression(methodCallExpr);
            } else {
                throw new IllegalArgumentException("Unsupported addReplace option");
            }
        } else if (component.tag() != null && component.tag().equalsIgnoreCase(CHART_SERIES_CLASS)) {
            // A ChartSeries is attached through the chart configuration, e.g.
            // chart.getConfiguration().addSeries(series), with layoutVariableName naming the
            // chart.
            MethodCallExpr getConfigurationCall = new MethodCallExpr(new NameExpr(layoutVariableName),
                    "getConfiguration", new NodeList<>());
            MethodCallExpr addSeriesCall = new MethodCallExpr(getConfigurationCall, "addSeries",
                    new NodeList<Expression>(variableNameExpr));
            insertionPoint.add(new ExpressionStmt(addSeriesCall));
            return new AttachExpression(addSeriesCall);
        } else if (referenceComponent != null) {
            // The parent of the reference's creation is treated as a possible container
            // expression; a parent without an arguments list leaves container null.
            AttachExpression referenceAttach = referenceComponent.getAttachCallInSameFileOrThrow();
            NodeWithArguments container = null;
            try {
                container = (NodeWithArguments) referenceComponent.getCreateInfoOrThrow().getObjectCreationExpr()
                        .getParentNode().orElseThrow();
            } catch (ClassCastException e) {
                getLogger().debug("Unable to find parent node for reference component", e);
            }

            // An anonymous reference with APPEND gets an add call on the reference itself. An
            // anonymous reference created as a constructor argument gets the new variable inserted
            // just before it in that constructor call.
            if (referenceComponent.isAnonymousComponent() && where == Where.APPEND) {
                MethodCallExpr addCall = JavaRewriterUtil.addFunctionCall(referenceComponent, "add",
                        new NodeList<Expression>(variableNameExpr));
                return new AttachExpression(addCall);
            } else if (referenceComponent.isAnonymousComponent()
                    && container instanceof ObjectCreationExpr objectCreationExpr) {
                // Add the new component creation before the anonymous component creation as argument to add
                objectCreationExpr.getArguments()
                        .add(objectCreationExpr.getArguments()
                                .indexOf(referenceComponent.getCreateInfoOrThrow().getObjectCreationExpr()),
                                variableNameExpr);
                return new AttachExpression(objectCreationExpr);
            } else if (referenceAttach.getNodeWithArguments().getArguments().size() == 1) {

                // When the reference is alone in its attach call, a separate attach statement is
                // built with the same scope, or getContent() inside a Composite. It is inserted at
                // the reference attach statement's index, so it runs before that statement.
                ExpressionStmt addCall = createAttachCall(component, parent,
                        referenceAttach.getNodeWithOptionalScope().getScope()
                                .orElse(JavaRewriterUtil.isNodeInCompositeClass(referenceAttach.getNode())
                                        ? new MethodCallExpr("getContent")
                                        : null),
                        variableNameExpr,
                        options.methodName);

                BlockStmt block = JavaRewriterUtil.findAncestorOrThrow(referenceAttach.getNode(),
                        BlockStmt.class);
                // The block may have method calls on the new component already, so we have to add relative to the
                // attach call - we only know that any referencing method calls specified to come after
                block.addStatement(JavaRewriterUtil.findBlockStatementIndex(referenceAttach.getNode()), addCall);
                return new AttachExpression(addCall.getExpression());
            } else {
                // Find the location to add the new component relative to the reference component

                Expression referenceArgument;
                // With several arguments, the new variable is inserted in front of the reference
                // argument, e.g. add(a, ref) becomes add(a, x, ref). The reference is found as its
                // creation expression when there is no layout name, else as the argument named
                // layoutVariableName.
                if (layoutVariableName == null) {
                    referenceArgument = referenceComponent.getCreateInfoOrThrow().getObjectCreationExpr();
                } else {
                    referenceArgument = referenceAttach.getNodeWithArguments().getArguments().stream()
                            .filter(arg -> arg instanceof NameExpr nameExpr
                                    && nameExpr.getNameAsString().equals(layoutVariableName))
                            .findFirst().orElse(null);
                }
                if (referenceArgument == null) {
                    throw new IllegalArgumentException(
                            "Did not find reference argument ('" + variableName + "') in " + referenceAttach);
                }
                int index = referenceAttach.getNodeWithArguments().getArguments().indexOf(referenceArgument);
                referenceAttach.getNodeWithArguments().getArguments().add(index, variableNameExpr);
                return referenceAttach;
            }
        } else if (layoutVariableName != null) {
            // Plain attach to a layout: "this" gives no scope, or getContent() inside a Composite,
            // and any other name becomes the scope of the attach call appended at the insertion
            // point.
            Expression scope = null;

            if (!layoutVariableName.equals("this")) {
                // layout variable name can also be "this"
                // and that is redundant especially for a composite, so keep scope null for this case
                scope = new NameExpr(layoutVariableName);
            } else if (JavaRewriterUtil.isNodeInCompositeClass(insertionPoint.getBlock())) {
                scope = new MethodCallExpr("getContent");
            }

            ExpressionStmt addCall = createAttachCall(component, parent, scope, variableNameExpr,
                    options.methodName);
            insertionPoint.add(addCall);
            return new AttachExpression(addCall.getExpression());
        } else {
            throw new IllegalArgumentException(
                    "Either layoutVariableName or referenceAttach must be given to attach a component");
        }
    }

    /**
     * A list whose first element is a JavaComponent becomes unattached sub-components referenced
     * by name. An empty list gives no arguments, and any other value is converted to literal
     * expressions by toExpressionList.
     */
    public NodeList<Expression> getParameterList(InsertionPoint insertionPoint, Object value, JavaSource javaSource) {
        if (value instanceof List<?> list) {
            if (list.isEmpty()) {
                return new NodeList<>();
            }
            if (list.get(0) instanceof JavaComponent) {
                return JavaRewriterUtil
                        .toExpressionList(createSubComponentStatements(insertionPoint, null, (List<JavaComponent>) list,
                                new AddTemplateOptions(false), null,
                                javaSource));
            }
        }
        return JavaRewriterUtil.toExpressionList(value);
    }

    /**
     * Inserts a setter to a component.
     * 
     * @param insertionPoint
     * @param owner
     *            component or parent component variable name
     * @param setterName
     * @param value
     *            property, template or template list
     * @param javaComponent
     *            definition of the component
     * @param javaSource
     */
    public void insertSetter(InsertionPoint insertionPoint, Expression owner, String setterName, Object value,
            JavaComponent javaComponent, JavaSource javaSource) {
        // Styles become one getStyle() chain, class names prefer Lumo utility expressions with a
        // plain setClassName fallback, and a slot becomes an element attribute.
        if (setterName.equals("setStyle")) {
            insertStyles(insertionPoint, owner, (Map<String, String>) value);
        } else if (setterName.equals("setClassName")) {
            Expression addClassNameExp = LumoRewriterUtil.createAddClassNameExprUsingLumoVariables(owner, value,
                    insertionPoint.getCompilationUnit());
            if (addClassNameExp == null) {
                NodeList<Expression> parameterExpression = getParameterList(insertionPoint, value, javaSource);
                addClassNameExp = new MethodCallExpr(owner, setterName,
                        parameterExpression);
            }
            insertionPoint.add(new ExpressionStmt(addClassNameExp));
        } else if (setterName.equals("setSlot")) {
            MethodCallExpr getElement = new MethodCallExpr(owner, "getElement");
            MethodCallExpr setAttributeCall = new MethodCallExpr(getElement, "setAttribute",
                    new NodeList<>(JavaRewriterUtil.toExpression("slot"), JavaRewriterUtil.toExpression(value)));
            insertionPoint.add(new ExpressionStmt(setAttributeCall));
        } else if (javaComponent.tag() != null && javaComponent.tag().equalsIgnoreCase("Chart")
                && !setterName.equals("setMinHeight")) {
            // Chart setters other than setMinHeight go through FlowComponentQuirks for the
            // receiver expression. Additional options handle only the categories and title entries
            // of xAxis and yAxis; other keys produce nothing.
            if (setterName.equals("setAdditionalOptions")) {
                Map<String, Object> additionalOptions = (Map<String, Object>) value;

                for (Map.Entry<String, Object> entry : additionalOptions.entrySet()) {
                    String key = entry.getKey();
                    Object val = entry.getValue();
                    if (key.equalsIgnoreCase("xAxis") || key.equalsIgnoreCase("yAxis")) {
                        Map<String, Object> axis = (Map<String, Object>) val;
                        for (Map.Entry<String, Object> entryAxis : axis.entrySet()) {
                            String keyAxis = entryAxis.getKey();
                            Object valAxis = entryAxis.getValue();
                            if (keyAxis.equalsIgnoreCase("categories")) {
                                insertionPoint
                                        .add(new ExpressionStmt(FlowComponentQuirks.getPropertySetExpression(
                                                javaComponent,
                                                key, keyAxis,
                                                valAxis, owner,
                                                insertionPoint)));
                            } else if (keyAxis.equalsIgnoreCase("title")) {
                                insertionPoint
                                        .add(new ExpressionStmt(FlowComponentQuirks.getPropertySetExpression(
                                                javaComponent,
                                                key, keyAxis,
                                                valAxis, owner, insertionPoint)));
                            }
                        }
                    }
                }
            } else {
                NodeList<Expression> parameterExpression = getParameterList(insertionPoint, value, javaSource);
                MethodCallExpr setterCall = new MethodCallExpr(
                        FlowComponentQuirks.getPropertySetExpression(
                                javaComponent,
                                null, setterName,
                                value, owner, insertionPoint),
                        setterName,
                        parameterExpression);
                insertionPoint.add(new ExpressionStmt(setterCall));
            }
        } else if (javaComponent.tag() != null && javaComponent.tag().equalsIgnoreCase(CHART_SERIES_CLASS)
                && setterName.equals("setPlotOptions")) {
            // setPlotOptions on a ChartSeries is emitted as the statement that FlowComponentQuirks
            // builds.
            insertionPoint.add(new ExpressionStmt(FlowComponentQuirks.getPropertySetExpression(
                    javaComponent,
                    null, setterName,
                    value, owner, insertionPoint)));
        } else {
            // Other setters become owner.setter(args). A ChartSeries setData with sub-components
            // wraps the names in List.of(...) and imports java.util.List.
            NodeList<Expression> parameterExpression = getParameterList(insertionPoint, value, javaSource);
            if (CHART_SERIES_CLASS.equals(javaComponent.tag())
                    && "setData".equals(setterName)
                    && value instanceof List<?> list
                    && !list.isEmpty()
                    && list.get(0) instanceof JavaComponent) {
                parameterExpression = wrapWithListOf(parameterExpression);
                // add java.util.List import
                JavaRewriterUtil.addImport(insertionPoint.getCompilationUnit(), "java.util.List");

            }

            MethodCallExpr setterCall = new MethodCallExpr(owner, setterName,
                    parameterExpression);
            insertionPoint.add(new ExpressionStmt(setterCall));
            // An enum value imports its class by canonical name, which gives a nested enum a
            // dotted, importable name.
            if (value instanceof Enum) {
                // Enum needs an import of the class
                JavaRewriterUtil.addImport(insertionPoint.getCompilationUnit(), value.getClass().getCanonicalName());
            }
        }

    }

    public void setGridDataSource(ComponentInfo grid,
            String serviceClassName, String serviceMethodName,
            List<JavaReflectionUtil.ParameterTypeInfo> parameterTypes, String itemTypeClassName,
            List<UIServiceCreator.FieldInfo> itemPropertiesOrder) {

        // Adds the service as a constructor parameter or field and makes the Grid variable generic
        // over the item type. The creation is left with the item class literal as its only
        // argument, and earlier data and column calls are removed.
        String serviceVariableName = addServiceToConstructor(grid, serviceClassName);

        ClassOrInterfaceType itemType = setVariableGenericType(grid, itemTypeClassName);

        ClassExpr classExpr = new ClassExpr(itemType);
        classExpr.getType().asClassOrInterfaceType().removeScope();
        grid.getCreateInfoOrThrow().getObjectCreationExpr().getArguments().stream().toList().forEach(Node::remove);
        grid.getCreateInfoOrThrow().getObjectCreationExpr().addArgument(classExpr);

        removeCalls(grid, "setDataProvider");
        removeCalls(grid, "addColumn");
        removeCalls(grid, "addColumns");
        removeCalls(grid, "setColumnOrder");

        String itemsCode;
        String methodName;
        // No service parameters give setItems(service.method()); two give setItemsPageable with a
        // lambda passing null as the second argument; any other count gives a method reference.
        // E.g. personService with method list yields setItems(personService.list()).
        if (parameterTypes.isEmpty()) {
            // no parameters
            itemsCode = "SERVICEVARIABLE.METHODNAME()";
            methodName = "setItems";
            removeCalls(grid, "setItemsPageable");
        } else {
            methodName = "setItemsPageable";
            removeCalls(grid, "setItems");
            if (parameterTypes.size() == 2) {
                itemsCode = "pageable -> SERVICEVARIABLE.METHODNAME(pageable, null)";
            } else {
                itemsCode = "SERVICEVARIABLE::METHODNAME";
            }
        }

        itemsCode = itemsCode
                .replace("SERVICEVARIABLE", serviceVariableName)
                .replace("METHODNAME", serviceMethodName);

        // Code values are inserted as raw code. setColumns then lists the item properties in the
        // given order as string literals.
        replaceOrAddCall(grid, methodName, new Code(itemsCode));

        replaceOrAddCall(grid, "setColumns",
                itemPropertiesOrder.stream()
                        .map(UIServiceCreator.FieldInfo::name)
                        .map(StringLiteralExpr::new)
                        .toArray(Expression[]::new));
    }

    public void setComboBoxDataSource(ComponentInfo comboBox,
            String serviceClassName, String serviceMethodName,
            List<JavaReflectionUtil.ParameterTypeInfo> parameterTypes, String itemTypeClassName,
            UIServiceCreator.FieldInfo displayProperty) {

        // Shares the service and generic-type steps with the Grid variant, but keeps the
        // constructor arguments.
        String serviceVariableName = addServiceToConstructor(comboBox, serviceClassName);

        setVariableGenericType(comboBox, itemTypeClassName);
        removeCalls(comboBox, "setDataProvider");

        String itemsCode;
        String methodName;
        // hasParameters with no class names matches only an empty parameter list. A (Pageable,
        // String) method is passed as a method reference, a (String, Pageable) method needs a
        // lambda that swaps the order, and a (Pageable, Filter) method gets a lambda wrapping the
        // filter text into a contains filter on the display property. Any other signature is
        // rejected.
        if (hasParameters(parameterTypes)) {
            // no parameters
            itemsCode = "SERVICEVARIABLE.METHODNAME()";
            methodName = "setItems";
            removeCalls(comboBox, "setItemsPageable");
        } else if (hasParameters(parameterTypes, "org.springframework.data.domain.Pageable",
                ConnectToService.STRING_TYPE)) {
            itemsCode = "SERVICEVARIABLE::METHODNAME";
            methodName = "setItemsPageable";
            removeCalls(comboBox, "setItems");
        } else if (hasParameters(parameterTypes, ConnectToService.STRING_TYPE,
                "org.springframework.data.domain.Pageable")) {
            itemsCode = "(pageable, filter) -> SERVICEVARIABLE.METHODNAME(filter, pageable)";
            methodName = "setItemsPageable";
            removeCalls(comboBox, "setItems");
        } else if (hasParameters(parameterTypes, "org.springframework.data.domain.Pageable",
                "com.vaadin.hilla.crud.filter.Filter")) {
            // A page and a filter on the display property
            itemsCode =
                    """
                                (pageable, filterString) -> {
                                PropertyStringFilter filter = new PropertyStringFilter();
                                filter.setPropertyId(DISPLAY_PROPERTY);
                                filter.setMatcher(PropertyStringFilter.Matcher.CONTAINS);
                                filter.setFilterValue(filterString);
                                return SERVICEVARIABLE.METHODNAME(pageable, filter);
                            }
                            """;
            methodName = "setItemsPageable";
            removeCalls(comboBox, "setItems");
        } else {
            throw new IllegalArgumentException("Unsupported parameter types: " + parameterTypes);
        }
        // DISPLAY_PROPERTY becomes the quoted property name, e.g. "name", or an empty quoted
        // string when there is no display property.
        String displayPropertyName = displayProperty == null ? "" : displayProperty.name();

        itemsCode = itemsCode
                .replace("SERVICEVARIABLE", serviceVariableName)
                .replace("METHODNAME",
                        serviceMethodName)
                .replace("DISPLAY_PROPERTY", "\"" + displayPropertyName + "\"");

        replaceOrAddCall(comboBox, methodName, new Code(itemsCode));

        // A display property adds an item label generator as a getter method reference on the item
        // class. Without one, the existing generator calls are removed.
        if (displayProperty == null) {
            removeCalls(comboBox, "setItemLabelGenerator");
        } else {
            // add displayProperty
            MethodReferenceExpr displayPropertyReference = new MethodReferenceExpr(
                    new NameExpr(Util.getSimpleName(itemTypeClassName)), null,
                    Util.getGetterName(displayProperty.name(), displayProperty.javaType()));
            replaceOrAddCall(comboBox, "setItemLabelGenerator", displayPropertyReference);
        }
    }

    /**
     * Sets the item type as the only type argument on the declared variable type, e.g. Grid grid
     * becomes Grid<Person> grid, and imports the item class with '$' replaced. Fails when the
     * component has no variable declarator.
     */
    private ClassOrInterfaceType setVariableGenericType(ComponentInfo component, String itemTypeClassName) {
        // Add `<itemClassName>` to the `gridVariableRef`:
        // TODO take into account that grid might be already
        // Grid<ItemPojo> grid = new Grid<>(ItemPojo.class); or Grid grid = new Grid<>(ItemPojo.class);
        ClassOrInterfaceType itemType = StaticJavaParser
                .parseClassOrInterfaceType(Util.getSimpleName(itemTypeClassName));
        VariableDeclarator variableDeclarator = component.getVariableDeclarator();
        if (variableDeclarator == null) {
            throw new IllegalArgumentException("Unable to find variable declarator for " + component);
        }
        ClassOrInterfaceType classOrInterfaceType = variableDeclarator.getType().asClassOrInterfaceType();
        classOrInterfaceType.setTypeArguments(new NodeList<Type>(itemType));

        CompilationUnit compilationUnit = component.getCreateLocationCompilationUnitOrThrowIfNull();
        compilationUnit.addImport(itemTypeClassName.replace("$", "."));
        return itemType;
    }

    /**
     * True when the counts match and each parameter type name equals the class name at the same
     * position, so the order of the names matters.
     */
    private boolean hasParameters(List<JavaReflectionUtil.ParameterTypeInfo> parameterTypes, String... classNames) {
        if (parameterTypes.size() != classNames.length) {
            return false;
        }
        return IntStream.range(0, parameterTypes.size())
                .allMatch(i -> parameterTypes.get(i).type().typeName().equals(classNames[i]));
    }

    /**
     * Set the value as wrapped within List.of(...)
     * 
     * @param parameterExpression
     * @return the wrapped parameter list
     */
    private NodeList<Expression> wrapWithListOf(NodeList<Expression> parameterExpression) {
        // E.g. arguments a, b become the single argument List.of(a, b).
        return new NodeList<>(new MethodCallExpr(new NameExpr("List"), "of", parameterExpression));
    }

    /**
     * Chains one set call per entry on getStyle(), e.g. {color=red} gives
     * owner.getStyle().set("color", "red"). An empty map still yields owner.getStyle() as a
     * statement.
     */
    private void insertStyles(InsertionPoint insertionPoint, Expression owner, Map<String, String> styles) {
        MethodCallExpr finalCall = new MethodCallExpr(owner, "getStyle");
        for (Map.Entry<String, String> entry : styles.entrySet()) {
            finalCall = new MethodCallExpr(finalCall, "set", new NodeList<>(
                    JavaRewriterUtil.toExpression(entry.getKey()), JavaRewriterUtil.toExpression(entry.getValue())));
        }
        insertionPoint.add(new ExpressionStmt(finalCall));
    }

    /**
     * Creates each sub-component without attaching it and returns name expressions for their
     * declared variables, for use as setter or constructor arguments.
     */
    private NodeList<Expression> createSubComponentStatements(InsertionPoint insertionPoint, JavaComponent parent,
            List<JavaComponent> components, AddTemplateOptions options, Where where, JavaSource javaSource) {
        List<ComponentInfo> createdComponents = components.stream()
                .map(subComponent -> createComponentStatements(insertionPoint, parent, subComponent, false, null, null,
                        options, where,
                        javaSource))
                .toList();
        return new NodeList<>(createdComponents.stream()
                .map(ComponentInfo::getVariableDeclarator)
                .map(VariableDeclarator::getName)
                .map(NameExpr::new)
                .toArray(NameExpr[]::new));
    }

    /**
     * Picks the attach method from the parent's tag: SideNav and SideNavItem use addItem, TabSheet
     * prepends the tab label from _label, and DashboardWidget uses setContent. A DashboardSection
     * in a Dashboard or DashboardLayout uses addSection; otherwise the selected method or add is
     * used.
     */
    private ExpressionStmt createAttachCall(JavaComponent component, JavaComponent parent, Expression scope,
            Expression toAdd, String selectedMethodName) {
        String methodName = selectedMethodName == null ? "add" : selectedMethodName;
        NodeList<Expression> parameters = new NodeList<>(toAdd);

        if (parent != null) {
            if (parent.tag().equals("SideNav") || parent.tag().equals("SideNavItem")) {
                methodName = ADD_ITEM_METHOD;
            } else if (parent.tag().equals("TabSheet")) {
                parameters.add(0, new StringLiteralExpr((String) component.props().get("_label")));
            } else if (parent.tag().equals("DashboardWidget")) {
                methodName = "setContent";
            } else if ((parent.tag().equals("Dashboard") || parent.tag().equals("DashboardLayout"))
                    && component.tag().equals("DashboardSection")) {
                methodName = "addSection";
            }
        }
        return new ExpressionStmt(new MethodCallExpr(scope, methodName, parameters));
    }

    /**
     * Tree column definitions are recorded separately and also checked as grid columns. Children
     * that are not grid columns become the method calls that FlowComponentQuirks builds.
     */
    private void createMethodCallChildrenStatements(CompilationUnit compilationUnit, InsertionPoint insertionPoint,
            JavaComponent parent, List<JavaComponent> methodChildren, Expression owner, String dataEntityRecordName) {
        List<JavaComponent> gridColumns = new ArrayList<>();
        List<JavaComponent> gridTreeColumns = new ArrayList<>();

        for (JavaComponent child : methodChildren) {
            if (FlowComponentQuirks.isGridTreeColumnDefinition(child)) {
                gridTreeColumns.add(child);
            }
            if (FlowComponentQuirks.isGridColumnDefinition(child)) {
                gridColumns.add(child);
            } else {
                List<MethodCallExpr> expression = FlowComponentQuirks.getMethodCallExprFromComponent(compilationUnit,
                        child,
                        owner,
                        dataEntityRecordName);
                for (MethodCallExpr methodCallExpr : expression) {
                    insertionPoint.add(new ExpressionStmt(methodCallExpr));
                }
            }
        }

        // Columns go into one setColumns call listing only paths present as keys in the parent's
        // items, each path once. E.g. paths name, age, name with items keyed only by name give
        // setColumns("name").
        if (!gridColumns.isEmpty()) {
            List<Map<String, Object>> itemsFromProperty = parent.getItemsFromProperty();
            List<String> supportedColumnsKeys = itemsFromProperty.stream()
                    .flatMap(map -> map.keySet().stream())
                    .collect(Collectors.toSet()).stream()
                    .collect(Collectors.toList());
            List<String> addedColumns = new ArrayList<>();
            MethodCallExpr expression = new MethodCallExpr(owner, "setColumns");
            for (JavaComponent gridColumn : gridColumns) {
                String columnName = gridColumn.props().get("path").toString();
                if (FlowComponentQuirks.isGridColumnDefinition(gridColumn)
                        && supportedColumnsKeys.contains(columnName)
                        && !addedColumns.contains(columnName)) {
                    expression.addArgument(new StringLiteralExpr(columnName));
                    addedColumns.add(columnName);
                }
            }
            insertionPoint.add(new ExpressionStmt(expression));
        }

        // All tree column paths go into one setHierarchyColumn call.
        if (!gridTreeColumns.isEmpty()) {
            MethodCallExpr expression = new MethodCallExpr(owner, "setHierarchyColumn");
            for (JavaComponent gridTreeColumn : gridTreeColumns) {
                expression.addArgument(new StringLiteralExpr(gridTreeColumn.props().get("path").toString()));
            }
            insertionPoint.add(new ExpressionStmt(expression));
        }
    }

    private void insertItemsPropToAddItem(CompilationUnit compilationUnit, JavaComponent javaComponent,
            InsertionPoint insertionPoint, Expression owner, Expression parent, String setterName, Object value) {
        // Only MenuBar addItem is supported; it imports MenuItem and SubMenu and hands item
        // creation to FlowComponentQuirks.
        if (javaComponent.tag().equals("MenuBar") && setterName.equals(ADD_ITEM_METHOD)) {
            JavaRewriterUtil.addImport(compilationUnit, "com.vaadin.flow.component.contextmenu.MenuItem");
            JavaRewriterUtil.addImport(compilationUnit, "com.vaadin.flow.component.contextmenu.SubMenu");

            FlowComponentQuirks.menuBarInsertItemsPropsToAddItem(javaComponent, insertionPoint, owner, parent,
                    setterName, value, false);
        } else {
            throw new IllegalArgumentException(
                    "Invalid or not supported items to be added separately for " + javaComponent.tag() + " and setter "
                            + setterName + " with value " + value.getClass().getName());
        }

    }

    public record Code(String code) {
        // A class to give code as a parameter that should not be escaped
    }

    /**
     * A setter name paired with the value to pass to it.
     */
    public record SetterAndValue(String setter, Object value) {
    }

    /**
     * Result of extracting an inline creation into a local variable; newVariableName is used as
     * the scope for add calls.
     */
    public record ExtractInlineVariableResult(BlockStmt blockStmt, String newVariableName, int index) {
    }

    /**
     * variableRenamedTo is null when the variable name did not need to change.
     */
    public record ReplaceResult(String variableRenamedTo) {
    }

    /**
     * nameMapping maps the original name to the duplicate's name. variableDeclaration and
     * assignExpr are set only in the local-variable or field cases that create them.
     */
    public record DuplicateInfo(Map<String, String> nameMapping, List<MethodCallExpr> childAddCalls,
            VariableDeclarationExpr variableDeclaration, AssignExpr assignExpr) {
    }

    /**
     * javaFieldsForLeafComponents makes childless components fields, and useIdMappedFields assigns
     * to Id-annotated fields. methodName and addReplace select a template attach method and
     * whether it adds to or replaces its arguments.
     */
    public record AddTemplateOptions(boolean javaFieldsForLeafComponents, boolean useIdMappedFields, String methodName,
            AddReplace addReplace) {

        /**
         * Defaults to no Id mapping and plain add attach calls.
         */
        public AddTemplateOptions(boolean javaFieldsForLeafComponents) {
            this(javaFieldsForLeafComponents, false, null, null);
        }
    }

    /**
     * Template method and add-or-replace mode for moveComponent.
     */
    public record MoveTemplateOptions(String methodName, AddReplace addReplace) {
    }

    /**
     * BEFORE places a component relative to a reference component; APPEND adds it at the end of a
     * container.
     */
    public enum Where {
        BEFORE,
        APPEND;
    }

    /**
     * Whether addComment creates a line or a block comment.
     */
    public enum CommentType {
        LINE, BLOCK;
    }

    public enum AlignmentMode {
        ALIGN_ITEMS,
        SELF_HORIZONTALLY,
        SELF_VERTICALLY;
    }

    /**
     * Sets a line or block comment on the node that creates or attaches the component.
     * 
     * @param componentInfo
     * @param comment
     * @param commentType
     */
    public void addComment(ComponentInfo componentInfo, String comment, CommentType commentType) {
        // The new comment replaces any comment already on the target node, since a JavaParser node
        // holds a single comment.
        Node targetNode = getNodeForAddingComment(componentInfo);
        if (targetNode != null) {
            Comment commentNode = switch (commentType) {
                case LINE -> new LineComment(comment);
                case BLOCK -> new BlockComment(comment);
            };
            targetNode.setComment(commentNode);
        } else {
            throw new IllegalArgumentException("Unable to determine the target node for the component.");
        }
    }

    private Node getNodeForAddingComment(ComponentInfo componentInfo) {
        // Targets are tried in order: the declaration expression around a local declarator, a
        // separate assignment, the field declaration, the route constructor, then the attach call.
        // Returns null when none applies.
        ComponentCreateInfo createInfo = componentInfo.getCreateInfoOrThrow();

        if (createInfo.getLocalVariableDeclarator() != null) {
            return createInfo.getLocalVariableDeclarator().getParentNode().orElse(null);
        }

        if (createInfo.getAssignmentExpression() != null) {
            return createInfo.getAssignmentExpression();
        }

        if (componentInfo.getCreateInfoOrThrow().getFieldDeclaration() != null) {
            return componentInfo.getCreateInfoOrThrow().getFieldDeclaration();
        }

        if (createInfo.getFieldDeclarationAndAssignment() != null) {
            return createInfo.getFieldDeclarationAndAssignment();
        }

        if (componentInfo.routeConstructor() != null) {
            return componentInfo.routeConstructor();
        }

        if (componentInfo.componentAttachInfoOptional().isPresent()
                && componentInfo.componentAttachInfoOptional().get().getAttachCall() != null) {
            return componentInfo.componentAttachInfoOptional().get().getAttachCall().getNode();
        }

        return null;
    }
}
