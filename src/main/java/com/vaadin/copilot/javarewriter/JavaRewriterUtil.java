package com.vaadin.copilot.javarewriter;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayCreationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.CastExpr;
import com.github.javaparser.ast.expr.CharLiteralExpr;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.DoubleLiteralExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.expr.LongLiteralExpr;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.NullLiteralExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.UnaryExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithArguments;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ExplicitConstructorInvocationStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.SwitchEntry;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.VarType;
import com.github.javaparser.printer.lexicalpreservation.LexicalPreservingPrinter;
import com.github.javaparser.resolution.UnsolvedSymbolException;
import com.github.javaparser.resolution.declarations.ResolvedConstructorDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedValueDeclaration;
import com.github.javaparser.resolution.types.ResolvedType;
import com.vaadin.copilot.Copilot;
import com.vaadin.copilot.JavaReflectionUtil;
import com.vaadin.copilot.ProjectFileManager;
import com.vaadin.copilot.UIServiceCreator;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.copilot.rewriter.ConstructorAnalyzer;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.shared.util.SharedUtil;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for {@link JavaRewriter} and its companions: navigating the JavaParser tree, finding the calls and
 * usages that belong to a component, adding and removing code, naming variables and converting between Java values
 * and expressions.
 * <p>
 * The methods work on the parsed nodes that a {@link ComponentInfo} points at and change them in place; nothing here
 * writes files.
 */
public final class JavaRewriterUtil {

    /**
     * Methods that attach a child to a container rather than configure the component they are called on.
     */
    private static final Set<String> ATTACH_METHODS = Set.of("add", "addAll", "addComponentAtIndex",
            "addComponentAsFirst", "addToStart", "addToMiddle", "addToEnd", "addToNavbar", "addToDrawer",
            "addToPrimary", "addToSecondary", "addToPrefix", "addToSuffix", "addItem", "addSection", "setContent");

    /**
     * Method calls whose lambda argument runs once per element, so that components created inside count as created in
     * a loop.
     */
    private static final Set<String> LOOPING_METHODS = Set.of("forEach", "map", "flatMap", "mapToObj", "peek",
            "forEachOrdered");

    /**
     * Length limit for the part of a generated variable name that comes from a text or label.
     */
    private static final int MAX_VARIABLE_NAME_TEXT_LENGTH = 20;

    private static final Set<String> JAVA_KEYWORDS = Set.of("abstract", "assert", "boolean", "break", "byte",
            "case", "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum",
            "extends", "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
            "interface", "long", "native", "new", "package", "private", "protected", "public", "return", "short",
            "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try",
            "void", "volatile", "while", "true", "false", "null", "var", "record", "yield");

    private static final Pattern TRAILING_NUMBER = Pattern.compile("^(.*?)(\\d+)$");

    private JavaRewriterUtil() {
        // Only static helpers
    }

    /**
     * Finds the closest node of the given type, starting from the node itself and walking up through its parents.
     *
     * @param node
     *            the node to start from, may be null
     * @param type
     *            the node type to look for
     * @return the node found, or null if neither the node nor any of its ancestors has the type
     */
    public static <T> T findAncestor(Node node, Class<T> type) {
        Node current = node;
        while (current != null) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            current = current.getParentNode().orElse(null);
        }
        return null;
    }

    /**
     * Like {@link #findAncestor(Node, Class)} but throws when nothing is found.
     *
     * @throws IllegalArgumentException
     *             if neither the node nor any ancestor has the given type
     */
    public static <T> T findAncestorOrThrow(Node node, Class<T> type) {
        T ancestor = findAncestor(node, type);
        if (ancestor == null) {
            throw new IllegalArgumentException(
                    "Unable to find a " + type.getSimpleName() + " around " + describe(node));
        }
        return ancestor;
    }

    /**
     * Finds the outermost node of the given type among the node itself and its ancestors, e.g. the top level class
     * for a node inside a nested class.
     *
     * @throws IllegalArgumentException
     *             if neither the node nor any ancestor has the given type
     */
    public static <T> T findOutermostAncestorOrThrow(Node node, Class<T> type) {
        T outermost = null;
        Node current = node;
        while (current != null) {
            if (type.isInstance(current)) {
                outermost = type.cast(current);
            }
            current = current.getParentNode().orElse(null);
        }
        if (outermost == null) {
            throw new IllegalArgumentException(
                    "Unable to find a " + type.getSimpleName() + " around " + describe(node));
        }
        return outermost;
    }

    /**
     * Returns the closest block around the node, or null when the node is not inside a block, e.g. a field
     * initializer.
     */
    public static BlockStmt findBlock(Node node) {
        Node start = node instanceof BlockStmt ? node.getParentNode().orElse(null) : node;
        return findAncestor(start, BlockStmt.class);
    }

    /**
     * Returns the index, within its closest block, of the statement that contains the node.
     *
     * @throws IllegalArgumentException
     *             if the node is not inside a block
     */
    public static int findBlockStatementIndex(Node node) {
        Statement statement = findStatementInBlockOrThrow(node);
        BlockStmt block = (BlockStmt) statement.getParentNode().orElseThrow();
        return indexOfIdentity(block.getStatements(), statement);
    }

    /**
     * Returns the index of the declaration among the members of the type that declares it.
     *
     * @throws IllegalArgumentException
     *             if the declaration is not a member of a type
     */
    public static int findDeclarationIndex(BodyDeclaration<?> declaration) {
        TypeDeclaration<?> type = declaration.getParentNode().filter(TypeDeclaration.class::isInstance)
                .map(TypeDeclaration.class::cast)
                .orElseThrow(() -> new IllegalArgumentException(
                        "The declaration " + describe(declaration) + " is not a member of a type"));
        return indexOfIdentity(type.getMembers(), declaration);
    }

    /**
     * Finds the first node of the given type that starts on the given line (1-based). A declaration also counts when
     * its name is on the line, so that annotations above a class or constructor do not hide it.
     */
    public static <T extends Node> Optional<T> findNodeOfType(CompilationUnit compilationUnit, int lineNumber,
            Class<T> type) {
        return compilationUnit.findAll(type).stream().filter(node -> isOnLine(node, lineNumber)).findFirst();
    }

    /**
     * Finds all nodes of the given type that start on the given line (1-based) and match the filter, in source
     * order.
     */
    public static <T extends Node> List<T> findNodesOfType(CompilationUnit compilationUnit, int lineNumber,
            Class<T> type, Predicate<T> filter) {
        return compilationUnit.findAll(type).stream().filter(node -> isOnLine(node, lineNumber)).filter(filter)
                .toList();
    }

    /**
     * Finds all nodes that start on the given line (1-based) and match the filter, in source order.
     */
    public static List<Node> findNodes(CompilationUnit compilationUnit, int lineNumber, Predicate<Node> filter) {
        return findNodesOfType(compilationUnit, lineNumber, Node.class, filter);
    }

    private static boolean isOnLine(Node node, int lineNumber) {
        if (node.getBegin().map(begin -> begin.line == lineNumber).orElse(false)) {
            return true;
        }
        if (node instanceof TypeDeclaration<?> typeDeclaration) {
            return typeDeclaration.getName().getBegin().map(begin -> begin.line == lineNumber).orElse(false);
        }
        if (node instanceof CallableDeclaration<?> callableDeclaration) {
            return callableDeclaration.getName().getBegin().map(begin -> begin.line == lineNumber).orElse(false);
        }
        return false;
    }

    /**
     * Returns the index of the argument that is or contains the given expression, or -1 if the expression is not
     * among the arguments.
     */
    public static int findArgumentIndex(NodeWithArguments<?> call, Expression expression) {
        NodeList<Expression> arguments = call.getArguments();
        for (int i = 0; i < arguments.size(); i++) {
            Expression argument = arguments.get(i);
            if (argument == expression || isAncestorOrSelf(argument, expression)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells whether the two expressions are in different closest blocks.
     */
    public static boolean expressionsInDifferentBlocks(Expression first, Expression second) {
        return findBlock(first) != findBlock(second);
    }

    /**
     * Tells whether the class closest around the node extends {@link Composite}.
     */
    public static boolean isNodeInCompositeClass(Node node) {
        ClassOrInterfaceDeclaration classDeclaration = findAncestor(node, ClassOrInterfaceDeclaration.class);
        if (classDeclaration == null) {
            return false;
        }
        for (ClassOrInterfaceType extendedType : classDeclaration.getExtendedTypes()) {
            if (extendedType.getNameAsString().equals(Composite.class.getSimpleName())) {
                return true;
            }
            try {
                String qualifiedName = extendedType.resolve().asReferenceType().getQualifiedName();
                if (Composite.class.isAssignableFrom(JavaReflectionUtil.getClass(qualifiedName))) {
                    return true;
                }
            } catch (Exception e) {
                getLogger().debug("Unable to resolve {}", extendedType, e);
            }
        }
        return false;
    }

    /**
     * Finds the first line of the compilation unit that contains the text: in the result of its
     * {@link JavaSource}, as it is written to the file, or else in the printed unit.
     *
     * @return the 0-based line index, or empty if no line contains the text
     */
    public static Optional<Integer> findLineContaining(CompilationUnit compilationUnit, String text) {
        String source = compilationUnit.containsData(JavaSource.DATA_KEY)
                ? compilationUnit.getData(JavaSource.DATA_KEY).getResult()
                : LexicalPreservingPrinter.isAvailableOn(compilationUnit)
                ? LexicalPreservingPrinter.print(compilationUnit)
                : compilationUnit.toString();
        String[] lines = source.split("\r\n|\r|\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains(text)) {
                return Optional.of(i);
            }
        }
        return Optional.empty();
    }

    /**
     * Deep copy of a node, without parent.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T clone(T node) {
        if (node == null) {
            return null;
        }
        return (T) node.clone();
    }

    /**
     * Compares two expressions by their text. A plain name and {@code this.name} count as the same name, and so does
     * the declaration of a single variable of that name.
     */
    public static boolean equalsByNameAsString(Expression first, Expression second) {
        if (first == null || second == null) {
            return first == second;
        }
        return nameOrText(first).equals(nameOrText(second));
    }

    private static String nameOrText(Expression expression) {
        if (expression.isNameExpr()) {
            return expression.asNameExpr().getNameAsString();
        }
        if (expression.isFieldAccessExpr() && expression.asFieldAccessExpr().getScope().isThisExpr()
                && expression.asFieldAccessExpr().getScope().asThisExpr().getTypeName().isEmpty()) {
            return expression.asFieldAccessExpr().getNameAsString();
        }
        if (expression.isVariableDeclarationExpr() && expression.asVariableDeclarationExpr().getVariables().size() == 1) {
            return expression.asVariableDeclarationExpr().getVariable(0).getNameAsString();
        }
        return expression.toString();
    }

    /**
     * Tells whether the resolved type is the given class. A primitive type also equals its wrapper class, e.g. the
     * type of {@code 5} equals {@code Integer}.
     */
    public static boolean typesEqual(ResolvedType resolvedType, Class<?> type) {
        if (resolvedType == null || type == null) {
            return false;
        }
        if (resolvedType.isPrimitive()) {
            String primitiveName = resolvedType.asPrimitive().describe();
            return primitiveName.equals(type.getName())
                    || resolvedType.asPrimitive().getBoxTypeQName().equals(type.getName());
        }
        if (resolvedType.isReferenceType()) {
            String qualifiedName = resolvedType.asReferenceType().getQualifiedName();
            return qualifiedName.equals(type.getName()) || qualifiedName.equals(type.getCanonicalName());
        }
        return resolvedType.describe().equals(type.getCanonicalName());
    }

    /**
     * Finds the method calls made on the component as statements of their own, e.g. {@code button.setText("Hi");}
     * or {@code layout.getStyle().set("color", "red");} (the outermost call of a chain), and calls that initialize a
     * local variable, e.g. {@code Header header = layout.createHeader();}. For a route class these are the calls
     * without a scope, or with {@code this}, in its constructor. Calls inside lambdas are left out, since they do not
     * configure the component when it is created. An inline component has none.
     *
     * @return the calls in source order
     */
    public static List<MethodCallExpr> findMethodCallStatements(ComponentInfo componentInfo) {
        return findCallsOnComponent(componentInfo, true);
    }

    /**
     * Like {@link #findMethodCallStatements(ComponentInfo)}, only calls with the given name.
     */
    public static Stream<MethodCallExpr> findMethodCallStatements(ComponentInfo componentInfo, String function) {
        return findMethodCallStatements(componentInfo).stream()
                .filter(methodCallExpr -> methodCallExpr.getNameAsString().equals(function));
    }

    /**
     * Finds the method calls made on the component that are not statements of their own, e.g.
     * {@code "Hello " + field.getValue()} or calls inside a lambda.
     */
    public static List<MethodCallExpr> findMethodCallNonStatements(ComponentInfo componentInfo) {
        return findCallsOnComponent(componentInfo, false);
    }

    /**
     * Like {@link #findMethodCallNonStatements(ComponentInfo)}, only calls with the given name.
     */
    public static Stream<MethodCallExpr> findMethodCallNonStatements(ComponentInfo componentInfo,
            String function) {
        return findMethodCallNonStatements(componentInfo).stream()
                .filter(methodCallExpr -> methodCallExpr.getNameAsString().equals(function));
    }

    /**
     * Finds the calls on the component that are the whole expression of a statement, so that each can be moved as a
     * statement of its own.
     */
    public static List<MethodCallExpr> findMethodCalls(ComponentInfo componentInfo) {
        return findMethodCallStatements(componentInfo).stream()
                .filter(call -> call.getParentNode().filter(ExpressionStmt.class::isInstance).isPresent())
                .toList();
    }

    /**
     * Finds the calls made on objects of the given type in the call chains of the component's statements, e.g. for
     * {@code Style} in {@code button.getStyle().set("a", "b").setColor("red")} the calls {@code set} and
     * {@code setColor}. The receiver types are followed by reflection from the component type.
     *
     * @return the calls in source order, inner calls of a chain first
     */
    public static List<MethodCallExpr> findCalls(Class<?> type, ComponentInfo componentInfo) {
        List<MethodCallExpr> result = new ArrayList<>();
        for (MethodCallExpr statementCall : findMethodCallStatements(componentInfo)) {
            List<MethodCallExpr> chain = new ArrayList<>();
            Expression current = statementCall;
            while (current instanceof MethodCallExpr call) {
                chain.add(0, call);
                current = call.getScope().orElse(null);
            }
            Class<?> receiverType = componentInfo.type();
            for (MethodCallExpr call : chain) {
                if (receiverType == null) {
                    break;
                }
                if (type.isAssignableFrom(receiverType)) {
                    result.add(call);
                }
                receiverType = findReturnType(receiverType, call.getNameAsString(), call.getArguments().size());
            }
        }
        return result;
    }

    private static Class<?> findReturnType(Class<?> receiverType, String methodName, int argumentCount) {
        for (Method method : receiverType.getMethods()) {
            if (method.getName().equals(methodName) && (method.getParameterCount() == argumentCount
                    || (method.isVarArgs() && argumentCount >= method.getParameterCount() - 1))) {
                return method.getReturnType();
            }
        }
        return null;
    }

    /**
     * Finds where the component is passed as an argument to a method or to {@code super(...)}/{@code this(...)},
     * e.g. {@code button} in {@code layout.add(button)}. For an inline component this is its creation expression when
     * that is such an argument.
     */
    public static List<Expression> findParameterUsage(ComponentInfo componentInfo) {
        Node scope = findSearchScope(componentInfo);
        ObjectCreationExpr objectCreationExpr = getObjectCreationExpr(componentInfo);
        List<Expression> usages = new ArrayList<>();
        if (scope == null) {
            if (objectCreationExpr != null && getFieldOrVariableName(componentInfo) == null
                    && isCallArgument(objectCreationExpr)) {
                usages.add(objectCreationExpr);
            }
            return usages;
        }
        if (componentInfo.routeConstructor() != null && getFieldOrVariableName(componentInfo) == null) {
            return usages;
        }
        for (Expression expression : scope.findAll(Expression.class)) {
            if ((expression.isNameExpr() || expression.isFieldAccessExpr()) && refersToComponent(expression,
                    componentInfo) && isCallArgument(expression)) {
                usages.add(expression);
            }
        }
        return usages;
    }

    private static boolean isCallArgument(Expression expression) {
        Node parent = expression.getParentNode().orElse(null);
        if (parent instanceof MethodCallExpr methodCallExpr) {
            return containsIdentity(methodCallExpr.getArguments(), expression);
        }
        if (parent instanceof ExplicitConstructorInvocationStmt invocation) {
            return containsIdentity(invocation.getArguments(), expression);
        }
        return false;
    }

    /**
     * Finds the return statements that return the component, either by its local variable name or as the inline
     * creation expression.
     */
    public static List<ReturnStmt> findReturnStatements(ComponentInfo componentInfo) {
        ObjectCreationExpr objectCreationExpr = getObjectCreationExpr(componentInfo);
        if (objectCreationExpr == null) {
            return new ArrayList<>();
        }
        CallableDeclaration<?> callable = findAncestor(objectCreationExpr, CallableDeclaration.class);
        if (callable == null) {
            return new ArrayList<>();
        }
        String localVariableName = componentInfo.getCreateInfoOrThrow().getLocalVariableName();
        return callable.findAll(ReturnStmt.class).stream().filter(returnStmt -> {
            Expression expression = returnStmt.getExpression().orElse(null);
            if (expression == null) {
                return false;
            }
            if (expression == objectCreationExpr) {
                return true;
            }
            return localVariableName != null && expression.isNameExpr()
                    && expression.asNameExpr().getNameAsString().equals(localVariableName);
        }).toList();
    }

    /**
     * Finds the argument that refers to the component among the given arguments: its creation expression, its
     * variable or field name, or a call to the method that creates and returns it.
     */
    public static Optional<Expression> findReference(NodeList<Expression> arguments, ComponentInfo componentInfo) {
        ObjectCreationExpr objectCreationExpr = getObjectCreationExpr(componentInfo);
        Set<String> names = new HashSet<>();
        componentInfo.componentCreateInfoOptional().ifPresent(createInfo -> {
            addIfNotNull(names, createInfo.getLocalVariableName());
            addIfNotNull(names, createInfo.getFieldName());
        });
        componentInfo.componentAttachInfoOptional().ifPresent(attachInfo -> {
            addIfNotNull(names, attachInfo.getLocalVariableName());
            addIfNotNull(names, attachInfo.getFieldName());
        });
        String creatingMethodName = Optional.ofNullable(objectCreationExpr)
                .map(expr -> findAncestor(expr, MethodDeclaration.class)).map(MethodDeclaration::getNameAsString)
                .orElse(null);

        for (Expression argument : arguments) {
            if (objectCreationExpr != null && argument == objectCreationExpr) {
                return Optional.of(argument);
            }
        }
        for (Expression argument : arguments) {
            if ((argument.isNameExpr() || argument.isFieldAccessExpr()) && names.contains(nameOrText(argument))) {
                return Optional.of(argument);
            }
        }
        if (creatingMethodName != null) {
            for (Expression argument : arguments) {
                if (argument.isMethodCallExpr()
                        && argument.asMethodCallExpr().getNameAsString().equals(creatingMethodName)
                        && argument.asMethodCallExpr().getScope().map(Expression::isThisExpr).orElse(true)) {
                    return Optional.of(argument);
                }
            }
        }
        return Optional.empty();
    }

    private static void addIfNotNull(Set<String> names, String name) {
        if (name != null) {
            names.add(name);
        }
    }

    /**
     * Finds the argument of the component's attach call that refers to the component, e.g. {@code button} in
     * {@code layout.add(button)}.
     */
    public static Optional<Expression> getAttachArgument(ComponentInfo componentInfo) {
        Optional<ComponentAttachInfo> attachInfo = componentInfo.componentAttachInfoOptional();
        if (attachInfo.isEmpty() || attachInfo.get().getAttachCall() == null
                || attachInfo.get().getAttachCall().expression() == null) {
            return Optional.empty();
        }
        Expression attachExpression = attachInfo.get().getAttachCall().expression();
        if (!(attachExpression instanceof NodeWithArguments<?> call)) {
            return Optional.empty();
        }
        return findReference(call.getArguments(), componentInfo);
    }

    /**
     * Like {@link #getAttachArgument(ComponentInfo)} but throws when there is none.
     *
     * @throws IllegalArgumentException
     *             if the component has no attach argument
     */
    public static Expression getAttachArgumentOrThrow(ComponentInfo componentInfo) {
        return getAttachArgument(componentInfo).orElseThrow(() -> new IllegalArgumentException(
                "Unable to find the argument that attaches the component " + componentInfo.type().getName()));
    }

    /**
     * Tells whether the call attaches a child, e.g. {@code add(...)} or {@code setContent(...)}, instead of
     * configuring the component it is called on.
     */
    public static boolean isAttachCall(MethodCallExpr methodCallExpr) {
        return ATTACH_METHODS.contains(methodCallExpr.getNameAsString())
                && methodCallExpr.getArguments().isNonEmpty();
    }

    /**
     * Returns the local variable name of the component, or its field name, or null for an inline component or a
     * route class.
     */
    public static String getFieldOrVariableName(ComponentInfo componentInfo) {
        Optional<ComponentCreateInfo> createInfo = componentInfo.componentCreateInfoOptional();
        if (createInfo.isEmpty()) {
            return null;
        }
        if (createInfo.get().getLocalVariableName() != null) {
            return createInfo.get().getLocalVariableName();
        }
        return createInfo.get().getFieldName();
    }

    /**
     * Returns the name to call {@code add} on for the component: its variable or field name, "this" for a route
     * class, or null for an inline component.
     */
    public static String getVariableNameForAdd(ComponentInfo componentInfo) {
        String name = getFieldOrVariableName(componentInfo);
        if (name != null) {
            return name;
        }
        if (componentInfo.routeConstructor() != null) {
            return "this";
        }
        return null;
    }

    /**
     * Returns the scope of the call, treating {@code getContent()} inside a Composite class as no scope, since it
     * refers to the class's own content.
     */
    public static Optional<Expression> getScopeIgnoreComposite(ComponentInfo componentInfo,
            MethodCallExpr methodCallExpr) {
        Optional<Expression> scope = methodCallExpr.getScope();
        if (scope.isPresent() && scope.get().isMethodCallExpr()) {
            MethodCallExpr scopeCall = scope.get().asMethodCallExpr();
            if (scopeCall.getNameAsString().equals("getContent") && scopeCall.getArguments().isEmpty()
                    && scopeCall.getScope().map(Expression::isThisExpr).orElse(true)
                    && isNodeInCompositeClass(methodCallExpr)) {
                return Optional.empty();
            }
        }
        return scope;
    }

    /**
     * Tells whether the expression, or the root of its call chain, refers to the given field rather than to a local
     * variable or parameter with the same name.
     */
    public static boolean isExpressionRelatedToField(Expression expression, FieldDeclaration fieldDeclaration) {
        Expression root = expression instanceof MethodCallExpr call ? rootScope(call) : expression;
        for (VariableDeclarator variable : fieldDeclaration.getVariables()) {
            String fieldName = variable.getNameAsString();
            if (isThisFieldAccess(root, fieldName)) {
                return true;
            }
            if (root.isNameExpr() && root.asNameExpr().getNameAsString().equals(fieldName)
                    && !isShadowed(root, fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the assignments to the field in the class that declares it, e.g. {@code button = new Button()} or
     * {@code this.button = ...}.
     */
    public static List<AssignExpr> findFieldAssignments(FieldDeclaration fieldDeclaration) {
        TypeDeclaration<?> type = findAncestor(fieldDeclaration, TypeDeclaration.class);
        if (type == null) {
            return new ArrayList<>();
        }
        return type.findAll(AssignExpr.class).stream()
                .filter(assignExpr -> isExpressionRelatedToField(assignExpr.getTarget(), fieldDeclaration))
                .toList();
    }

    /**
     * Finds the declaration of the field with the given name in the types around the node, closest type first.
     *
     * @return the field declaration, or null if none is found
     */
    public static FieldDeclaration findFieldDeclaration(Node node, String fieldName) {
        TypeDeclaration<?> type = findAncestor(node, TypeDeclaration.class);
        while (type != null) {
            Optional<FieldDeclaration> field = type.getFieldByName(fieldName);
            if (field.isPresent()) {
                return field.get();
            }
            type = findAncestor(type.getParentNode().orElse(null), TypeDeclaration.class);
        }
        return null;
    }

    /**
     * Finds the declarator of a local variable with the given name in the block or the blocks around it.
     *
     * @return the declarator, or null if there is none
     */
    public static VariableDeclarator findLocalVariableDeclarator(String name, BlockStmt block) {
        BlockStmt current = block;
        while (current != null) {
            for (VariableDeclarator declarator : current.findAll(VariableDeclarator.class)) {
                if (declarator.getNameAsString().equals(name)
                        && declarator.getParentNode().filter(VariableDeclarationExpr.class::isInstance).isPresent()) {
                    return declarator;
                }
            }
            Node parent = current.getParentNode().orElse(null);
            if (parent == null || parent instanceof TypeDeclaration<?>) {
                break;
            }
            current = findAncestor(parent, BlockStmt.class);
        }
        return null;
    }

    /**
     * Finds the field annotated with {@code @Id("id")} in the class.
     *
     * @return the field, or null if there is none
     */
    public static FieldDeclaration findIdAnnotatedField(String id, ClassOrInterfaceDeclaration classDeclaration) {
        for (FieldDeclaration field : classDeclaration.getFields()) {
            for (AnnotationExpr annotation : field.getAnnotations()) {
                if (!annotation.getNameAsString().equals("Id")
                        && !annotation.getNameAsString().endsWith(".Id")) {
                    continue;
                }
                Expression value = null;
                if (annotation instanceof SingleMemberAnnotationExpr single) {
                    value = single.getMemberValue();
                } else if (annotation instanceof NormalAnnotationExpr normal) {
                    value = normal.getPairs().stream().filter(pair -> pair.getNameAsString().equals("value"))
                            .map(MemberValuePair::getValue).findFirst().orElse(null);
                }
                if (value != null && value.isStringLiteralExpr()
                        && value.asStringLiteralExpr().asString().equals(id)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Finds the last call with the given name, skipping calls that already have the given expression as an argument.
     */
    public static Optional<MethodCallExpr> findLastFunctionCall(List<MethodCallExpr> calls, String function,
            Expression argument) {
        MethodCallExpr last = null;
        for (MethodCallExpr call : calls) {
            if (!call.getNameAsString().equals(function)) {
                continue;
            }
            boolean hasArgument = argument != null && call.getArguments().stream()
                    .anyMatch(arg -> arg == argument || equalsByNameAsString(arg, argument));
            if (!hasArgument) {
                last = call;
            }
        }
        return Optional.ofNullable(last);
    }

    /**
     * Tells whether the component is created inside a constructor; a route class counts as created in its
     * constructor.
     */
    public static boolean isObjectCreationExprInConstructor(ComponentInfo componentInfo) {
        ObjectCreationExpr objectCreationExpr = getObjectCreationExpr(componentInfo);
        if (objectCreationExpr == null) {
            return componentInfo.routeConstructor() != null;
        }
        return findAncestor(objectCreationExpr, CallableDeclaration.class) instanceof ConstructorDeclaration;
    }

    /**
     * Tells whether the compilation unit declares the component's own class, i.e. the component is the class in this
     * source rather than something created in it (a route class for example).
     */
    public static boolean isLocationRefersSource(ComponentTypeAndSourceLocation typeAndSourceLocation,
            CompilationUnit compilationUnit) {
        Class<?> type = typeAndSourceLocation.type();
        if (type == null) {
            return false;
        }
        return findTypeDeclaration(compilationUnit, type).isPresent();
    }

    /**
     * Finds the declaration of the class in the compilation unit, by its qualified name.
     */
    static Optional<TypeDeclaration<?>> findTypeDeclaration(CompilationUnit compilationUnit, Class<?> type) {
        String canonicalName = type.getName().replace('$', '.');
        for (TypeDeclaration<?> declaration : compilationUnit.findAll(TypeDeclaration.class)) {
            if (declaration.getFullyQualifiedName().map(canonicalName::equals).orElse(false)) {
                return Optional.of(declaration);
            }
        }
        return Optional.empty();
    }

    /**
     * Tells whether the expression is inside a loop in its method, including lambdas given to {@code forEach},
     * {@code map} and the like.
     */
    public static boolean checkExpressionInLoop(Expression expression) {
        if (expression == null) {
            return false;
        }
        Node current = expression.getParentNode().orElse(null);
        while (current != null && !(current instanceof BodyDeclaration<?>)) {
            if (current instanceof ForStmt || current instanceof ForEachStmt || current instanceof WhileStmt
                    || current instanceof DoStmt) {
                return true;
            }
            if (current instanceof LambdaExpr && current.getParentNode()
                    .filter(parent -> parent instanceof MethodCallExpr call
                            && LOOPING_METHODS.contains(call.getNameAsString()))
                    .isPresent()) {
                return true;
            }
            current = current.getParentNode().orElse(null);
        }
        return false;
    }

    /**
     * Tells whether the method that contains the expression is called inside a loop somewhere in the same file.
     */
    public static boolean checkMethodHasExpressionCalledInLoop(ObjectCreationExpr objectCreationExpr) {
        if (objectCreationExpr == null) {
            return false;
        }
        MethodDeclaration method = findAncestor(objectCreationExpr, MethodDeclaration.class);
        CompilationUnit compilationUnit = findAncestor(objectCreationExpr, CompilationUnit.class);
        if (method == null || compilationUnit == null) {
            return false;
        }
        String methodName = method.getNameAsString();
        int parameterCount = method.getParameters().size();
        return compilationUnit.findAll(MethodCallExpr.class).stream()
                .filter(call -> call.getNameAsString().equals(methodName)
                        && call.getArguments().size() == parameterCount
                        && call.getScope().map(Expression::isThisExpr).orElse(true))
                .anyMatch(JavaRewriterUtil::checkExpressionInLoop);
    }

    /**
     * Returns the method whose body is the given block, when that body has no statements.
     */
    public static Optional<MethodDeclaration> getMethodIfEmpty(BlockStmt block) {
        if (block == null || block.getStatements().isNonEmpty()) {
            return Optional.empty();
        }
        return block.getParentNode().filter(MethodDeclaration.class::isInstance).map(MethodDeclaration.class::cast);
    }

    /**
     * Builds the component info of a component that was just generated from a template.
     *
     * @param javaSource
     *            the source the component was written into
     * @param objectCreationExpr
     *            the generated creation expression
     * @param attachExpression
     *            the generated attach call, or null if the component was not attached
     * @return the component info
     */
    public static ComponentInfo createComponentInfoForTemplateComponent(JavaSource javaSource,
            ObjectCreationExpr objectCreationExpr, AttachExpression attachExpression) {
        ComponentCreateInfo createInfo = ComponentInfoFinder.createComponentCreateInfo(javaSource,
                objectCreationExpr);
        ComponentInfoBuilder builder = new ComponentInfoBuilder();
        builder.type(resolveClass(objectCreationExpr.getType())).componentCreateInfo(createInfo)
                .isAnonymousComponent(createInfo.getLocalVariableName() == null && createInfo.getFieldName() == null)
                .createAndAttachLocationsAreInSameFile(true);
        if (attachExpression != null) {
            ComponentAttachInfo attachInfo = ComponentInfoFinder.createAttachInfo(javaSource, attachExpression,
                    findBlock(attachExpression.getNode()), createInfo);
            builder.componentAttachInfo(attachInfo);
            builder.containerComposite(isNodeInCompositeClass(attachExpression.getNode()));
        }
        return builder.build();
    }

    /**
     * Finds the class that a type written in the source refers to, through the imports of its file, the file's
     * package, java.lang, or the symbol solver.
     */
    private static Class<?> resolveClass(ClassOrInterfaceType type) {
        String name = type.getNameWithScope();
        List<String> candidates = new ArrayList<>();
        CompilationUnit compilationUnit = findAncestor(type, CompilationUnit.class);
        if (type.getScope().isPresent()) {
            candidates.add(name);
        }
        if (compilationUnit != null) {
            String firstPart = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
            String rest = name.contains(".") ? name.substring(name.indexOf('.')) : "";
            for (ImportDeclaration importDeclaration : compilationUnit.getImports()) {
                if (importDeclaration.isStatic()) {
                    continue;
                }
                String imported = importDeclaration.getNameAsString();
                if (importDeclaration.isAsterisk()) {
                    candidates.add(imported + "." + name);
                } else if (imported.equals(firstPart) || imported.endsWith("." + firstPart)) {
                    candidates.add(imported + rest);
                }
            }
            compilationUnit.getPackageDeclaration()
                    .ifPresent(packageDeclaration -> candidates.add(packageDeclaration.getNameAsString() + "." + name));
        }
        candidates.add("java.lang." + name);
        for (String candidate : candidates) {
            try {
                return JavaReflectionUtil.getClass(candidate);
            } catch (IllegalArgumentException e) {
                // try the next candidate
            }
        }
        try {
            return JavaReflectionUtil.getClass(type.resolve().asReferenceType().getQualifiedName());
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to find the class for " + name, e);
        }
    }

    /**
     * Finds the outermost calls of the call chains that start at the component, either statements of their own or
     * the others. A statement inside a lambda or an anonymous class within the component's scope counts as one of
     * the others.
     */
    private static List<MethodCallExpr> findCallsOnComponent(ComponentInfo componentInfo, boolean statements) {
        Node scope = findSearchScope(componentInfo);
        if (scope == null) {
            return new ArrayList<>();
        }
        boolean routeClass = isRouteClassItself(componentInfo);
        List<MethodCallExpr> result = new ArrayList<>();
        for (MethodCallExpr call : scope.findAll(MethodCallExpr.class)) {
            if (!isOutermostInChain(call)) {
                continue;
            }
            Expression root = rootScope(call);
            boolean onComponent;
            if (routeClass && root instanceof MethodCallExpr rootCall && rootCall.getScope().isEmpty()) {
                // e.g. setSizeFull() or getStyle().set(...) in the route constructor
                onComponent = hasMethod(componentInfo.type(), rootCall.getNameAsString());
            } else {
                onComponent = refersToComponent(root, componentInfo);
            }
            if (onComponent && isStatementCall(call, scope) == statements) {
                result.add(call);
            }
        }
        return result;
    }

    /**
     * The component is the route class itself, not something created in it.
     */
    private static boolean isRouteClassItself(ComponentInfo componentInfo) {
        return componentInfo.routeConstructor() != null && getFieldOrVariableName(componentInfo) == null;
    }

    /**
     * The part of the source where the component can be referred to: the block declaring its local variable, the class
     * declaring its field, or the route constructor. Null for an inline component.
     */
    private static Node findSearchScope(ComponentInfo componentInfo) {
        if (isRouteClassItself(componentInfo)) {
            return componentInfo.routeConstructor().getBody();
        }
        ComponentCreateInfo createInfo = componentInfo.componentCreateInfoOptional().orElse(null);
        if (createInfo == null) {
            return null;
        }
        if (createInfo.getLocalVariableName() != null) {
            VariableDeclarator declarator = createInfo.getLocalVariableDeclarator();
            if (declarator == null && createInfo.getComponentCreateScope() != null) {
                declarator = findLocalVariableDeclarator(createInfo.getLocalVariableName(),
                        createInfo.getComponentCreateScope());
            }
            BlockStmt block = declarator != null ? findBlock(declarator) : null;
            return block != null ? block : createInfo.getComponentCreateScope();
        }
        if (createInfo.getFieldName() != null) {
            Node anchor = createInfo.getFieldDeclaration() != null ? createInfo.getFieldDeclaration()
                    : createInfo.getObjectCreationExpr();
            return findAncestor(anchor, TypeDeclaration.class);
        }
        return null;
    }

    /**
     * Tells whether the expression refers to the component: its local variable, its field (not hidden by a local
     * variable of the same name), or {@code this} for a route class.
     */
    private static boolean refersToComponent(Expression expression, ComponentInfo componentInfo) {
        if (expression == null) {
            return false;
        }
        if (isRouteClassItself(componentInfo)) {
            return expression.isThisExpr() && expression.asThisExpr().getTypeName().isEmpty();
        }
        ComponentCreateInfo createInfo = componentInfo.componentCreateInfoOptional().orElse(null);
        if (createInfo == null) {
            return false;
        }
        if (createInfo.getLocalVariableName() != null) {
            return expression.isNameExpr()
                    && expression.asNameExpr().getNameAsString().equals(createInfo.getLocalVariableName());
        }
        String fieldName = createInfo.getFieldName();
        if (fieldName != null) {
            return isThisFieldAccess(expression, fieldName) || (expression.isNameExpr()
                    && expression.asNameExpr().getNameAsString().equals(fieldName)
                    && !isShadowed(expression, fieldName));
        }
        return false;
    }

    private static boolean isThisFieldAccess(Expression expression, String fieldName) {
        return expression.isFieldAccessExpr() && expression.asFieldAccessExpr().getScope().isThisExpr()
                && expression.asFieldAccessExpr().getScope().asThisExpr().getTypeName().isEmpty()
                && expression.asFieldAccessExpr().getNameAsString().equals(fieldName);
    }

    /**
     * Tells whether a local variable or parameter with the given name is visible where the expression is, hiding a
     * field with that name.
     */
    private static boolean isShadowed(Node node, String name) {
        Node child = node;
        Node parent = node.getParentNode().orElse(null);
        while (parent != null && !(parent instanceof TypeDeclaration<?>)) {
            if (parent instanceof BlockStmt block) {
                int index = indexOfIdentity(block.getStatements(), child);
                for (int i = 0; i < index; i++) {
                    if (declaresLocal(block.getStatement(i), name)) {
                        return true;
                    }
                }
            } else if (parent instanceof CallableDeclaration<?> callable) {
                if (callable.getParameters().stream().anyMatch(p -> p.getNameAsString().equals(name))) {
                    return true;
                }
            } else if (parent instanceof LambdaExpr lambda) {
                if (lambda.getParameters().stream().anyMatch(p -> p.getNameAsString().equals(name))) {
                    return true;
                }
            } else if (parent instanceof ForStmt forStmt) {
                if (forStmt.getInitialization().stream().anyMatch(init -> init.isVariableDeclarationExpr()
                        && init.asVariableDeclarationExpr().getVariables().stream()
                                .anyMatch(v -> v.getNameAsString().equals(name)))) {
                    return true;
                }
            } else if (parent instanceof ForEachStmt forEachStmt) {
                if (forEachStmt.getVariable().getVariables().stream()
                        .anyMatch(v -> v.getNameAsString().equals(name))) {
                    return true;
                }
            } else if (parent instanceof CatchClause catchClause
                    && catchClause.getParameter().getNameAsString().equals(name)) {
                return true;
            }
            child = parent;
            parent = parent.getParentNode().orElse(null);
        }
        return false;
    }

    private static boolean declaresLocal(Statement statement, String name) {
        return statement.isExpressionStmt() && statement.asExpressionStmt().getExpression().isVariableDeclarationExpr()
                && statement.asExpressionStmt().getExpression().asVariableDeclarationExpr().getVariables().stream()
                        .anyMatch(v -> v.getNameAsString().equals(name));
    }

    /**
     * Returns the start of the call chain, e.g. {@code button} for {@code button.getStyle().set("a", "b")}, or the
     * first call when it has no scope, e.g. {@code getStyle()} for {@code getStyle().set("a", "b")}.
     */
    private static Expression rootScope(MethodCallExpr call) {
        Expression current = call;
        while (true) {
            if (current instanceof MethodCallExpr methodCall && methodCall.getScope().isPresent()) {
                current = methodCall.getScope().get();
            } else if (current instanceof FieldAccessExpr fieldAccess && !fieldAccess.getScope().isThisExpr()) {
                current = fieldAccess.getScope();
            } else if (current instanceof EnclosedExpr enclosed) {
                current = enclosed.getInner();
            } else if (current instanceof CastExpr cast) {
                current = cast.getExpression();
            } else {
                return current;
            }
        }
    }

    /**
     * Tells whether the call is not the scope of another call or field access, i.e. the end of its chain.
     */
    private static boolean isOutermostInChain(MethodCallExpr call) {
        Node parent = call.getParentNode().orElse(null);
        if (parent instanceof MethodCallExpr parentCall && parentCall.getScope().orElse(null) == call) {
            return false;
        }
        return !(parent instanceof FieldAccessExpr parentAccess && parentAccess.getScope() == call);
    }

    /**
     * Tells whether the call is a statement of its own, or the initializer of a local variable declaration, and not
     * inside a lambda or anonymous class within the scope.
     */
    private static boolean isStatementCall(MethodCallExpr call, Node scope) {
        Node parent = call.getParentNode().orElse(null);
        boolean statement = parent instanceof ExpressionStmt;
        if (parent instanceof VariableDeclarator declarator && declarator.getInitializer().orElse(null) == call) {
            statement = declarator.getParentNode().filter(VariableDeclarationExpr.class::isInstance)
                    .flatMap(Node::getParentNode).filter(ExpressionStmt.class::isInstance).isPresent();
        }
        if (!statement) {
            return false;
        }
        Node current = parent;
        while (current != null && current != scope) {
            if (current instanceof LambdaExpr || (current instanceof ObjectCreationExpr creation
                    && creation.getAnonymousClassBody().isPresent())) {
                return false;
            }
            current = current.getParentNode().orElse(null);
        }
        return true;
    }

    private static ObjectCreationExpr getObjectCreationExpr(ComponentInfo componentInfo) {
        return componentInfo.componentCreateInfoOptional().map(ComponentCreateInfo::getObjectCreationExpr)
                .orElse(null);
    }

    /**
     * Returns the statement around the node whose parent is a block, or null if the node is not inside a block.
     */
    private static Statement findStatementInBlock(Node node) {
        Node current = node;
        while (current != null) {
            Node parent = current.getParentNode().orElse(null);
            if (current instanceof Statement statement && parent instanceof BlockStmt) {
                return statement;
            }
            current = parent;
        }
        return null;
    }

    private static int indexOfIdentity(List<?> list, Object item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    private static boolean containsIdentity(List<?> list, Object item) {
        return indexOfIdentity(list, item) != -1;
    }

    private static boolean isAncestorOrSelf(Node ancestor, Node node) {
        Node current = node;
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            current = current.getParentNode().orElse(null);
        }
        return false;
    }

    private static String describe(Node node) {
        if (node == null) {
            return "null";
        }
        String text = node.toString();
        if (text.length() > 100) {
            text = text.substring(0, 100) + "...";
        }
        return node.getClass().getSimpleName() + " '" + text + "'"
                + node.getBegin().map(begin -> " at line " + begin.line).orElse("");
    }

    /**
     * Returns the position just before the statement that contains the node.
     *
     * @throws IllegalArgumentException
     *             if the node is not inside a block
     */
    public static InsertionPoint findLocationBefore(Node node) {
        Statement statement = findStatementInBlockOrThrow(node);
        BlockStmt block = (BlockStmt) statement.getParentNode().orElseThrow();
        return new InsertionPoint(block, indexOfIdentity(block.getStatements(), statement));
    }

    /**
     * Returns the position just after the statement that contains the node.
     *
     * @throws IllegalArgumentException
     *             if the node is not inside a block
     */
    public static InsertionPoint findLocationAfter(Node node) {
        Statement statement = findStatementInBlockOrThrow(node);
        BlockStmt block = (BlockStmt) statement.getParentNode().orElseThrow();
        return new InsertionPoint(block, indexOfIdentity(block.getStatements(), statement) + 1);
    }

    /**
     * Returns the position after the last statement of the block.
     */
    public static InsertionPoint findLocationAtEnd(BlockStmt block) {
        return new InsertionPoint(block, block.getStatements().size());
    }

    private static Statement findStatementInBlockOrThrow(Node node) {
        Statement statement = findStatementInBlock(node);
        if (statement == null) {
            throw new IllegalArgumentException("The node " + describe(node) + " is not inside a code block");
        }
        return statement;
    }

    /**
     * Inserts the statement right after the statement that contains the node, in the same block.
     *
     * @throws IllegalArgumentException
     *             if the node is not inside a block
     */
    public static void appendExpressionAsNextSiblingInBlockAncestor(Node node, Statement statement) {
        Statement sibling = findStatementInBlockOrThrow(node);
        BlockStmt block = (BlockStmt) sibling.getParentNode().orElseThrow();
        block.getStatements().add(indexOfIdentity(block.getStatements(), sibling) + 1, statement);
    }

    /**
     * Adds the new field right after the reference field, in the type that declares the reference.
     */
    public static void addFieldAfter(FieldDeclaration newField, FieldDeclaration referenceField) {
        TypeDeclaration<?> type = findAncestorOrThrow(referenceField, TypeDeclaration.class);
        type.getMembers().add(findDeclarationIndex(referenceField) + 1, newField);
    }

    /**
     * Moves the field to just before the first constructor or method of the class, leaving it where it is when the
     * class has neither.
     */
    public static void moveAboveMethodsAndConstructors(FieldDeclaration field, ClassOrInterfaceDeclaration type) {
        NodeList<BodyDeclaration<?>> members = type.getMembers();
        int firstCallable = -1;
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i) instanceof CallableDeclaration<?>) {
                firstCallable = i;
                break;
            }
        }
        int fieldIndex = indexOfIdentity(members, field);
        if (firstCallable == -1 || fieldIndex == -1 || fieldIndex < firstCallable) {
            return;
        }
        members.remove(fieldIndex);
        members.add(firstCallable, field);
    }

    /**
     * Imports the class unless it is already imported, by name or by a wildcard, or needs no import (java.lang or the
     * same package). A binary name of a nested class, e.g. {@code Outer$Inner}, is imported as {@code Outer.Inner}.
     */
    public static void addImport(CompilationUnit compilationUnit, String className) {
        if (compilationUnit == null || className == null || className.isBlank()) {
            return;
        }
        String name = className.replace('$', '.').trim();
        int genericsStart = name.indexOf('<');
        if (genericsStart != -1) {
            name = name.substring(0, genericsStart);
        }
        name = name.replace("[]", "");
        int lastDot = name.lastIndexOf('.');
        if (lastDot == -1) {
            return;
        }
        String packageOrOuter = name.substring(0, lastDot);
        if (packageOrOuter.equals("java.lang")) {
            return;
        }
        String currentPackage = compilationUnit.getPackageDeclaration().map(p -> p.getNameAsString()).orElse("");
        if (packageOrOuter.equals(currentPackage)) {
            return;
        }
        for (ImportDeclaration importDeclaration : compilationUnit.getImports()) {
            if (importDeclaration.isStatic()) {
                continue;
            }
            String imported = importDeclaration.getNameAsString();
            if (importDeclaration.isAsterisk() ? imported.equals(packageOrOuter) : imported.equals(name)) {
                return;
            }
        }
        compilationUnit.addImport(name);
    }

    /**
     * Adds a call on the component as a new statement after its last call, or after its creation, or at the end of a
     * route constructor, or before its attach call. An inline component is first moved into a local variable.
     *
     * @return the new call, part of the tree
     */
    public static MethodCallExpr addFunctionCall(ComponentInfo componentInfo, String function,
            List<Expression> parameters) {
        Expression scope = scopeForNewCall(componentInfo);
        MethodCallExpr call = new MethodCallExpr(scope, function, NodeList.nodeList(parameters));
        findInsertionPointForNewCall(componentInfo).add(new ExpressionStmt(call));
        return call;
    }

    /**
     * Adds a call on the component as a new statement at the insertion point, or after the statement of the given
     * creation expression when that comes later, so that the call can use the variable it declares.
     *
     * @return the new call, part of the tree
     */
    public static MethodCallExpr addFunctionCall(InsertionPoint insertionPoint, ComponentInfo componentInfo,
            String function, List<Expression> parameters, ObjectCreationExpr initializer) {
        Expression scope = scopeForNewCall(componentInfo);
        MethodCallExpr call = new MethodCallExpr(scope, function, NodeList.nodeList(parameters));
        InsertionPoint location = insertionPoint;
        if (initializer != null && findStatementInBlock(initializer) != null) {
            InsertionPoint afterInitializer = findLocationAfter(initializer);
            if (afterInitializer.isAfter(insertionPoint)) {
                location = afterInitializer;
            }
        }
        location.add(new ExpressionStmt(call));
        return call;
    }

    private static Expression scopeForNewCall(ComponentInfo componentInfo) {
        String name = getFieldOrVariableName(componentInfo);
        if (name != null) {
            return new NameExpr(name);
        }
        if (componentInfo.routeConstructor() != null) {
            return null;
        }
        JavaRewriter.ExtractInlineVariableResult extracted = extractInlineVariableToLocalVariable(componentInfo);
        if (extracted == null) {
            throw new IllegalArgumentException(
                    "Unable to find a name to call methods on for " + componentInfo.type().getName());
        }
        return new NameExpr(extracted.newVariableName());
    }

    private static InsertionPoint findInsertionPointForNewCall(ComponentInfo componentInfo) {
        List<MethodCallExpr> statements = findMethodCallStatements(componentInfo);
        if (!statements.isEmpty()) {
            return findLocationAfter(statements.get(statements.size() - 1));
        }
        ObjectCreationExpr objectCreationExpr = getObjectCreationExpr(componentInfo);
        if (objectCreationExpr != null && findStatementInBlock(objectCreationExpr) != null) {
            return findLocationAfter(objectCreationExpr);
        }
        if (componentInfo.routeConstructor() != null) {
            return findLocationAtEnd(componentInfo.routeConstructor().getBody());
        }
        Optional<Node> attachNode = componentInfo.componentAttachInfoOptional()
                .filter(attachInfo -> componentInfo.createAndAttachLocationsAreInSameFile())
                .map(ComponentAttachInfo::getAttachCall).filter(attach -> attach.expression() != null)
                .map(AttachExpression::getNode);
        if (attachNode.isPresent() && findStatementInBlock(attachNode.get()) != null) {
            return findLocationBefore(attachNode.get());
        }
        throw new IllegalArgumentException(
                "Unable to find where to add code for " + componentInfo.type().getName());
    }

    /**
     * Adds a call with the same scope as the last of the given calls, as a statement right after it.
     *
     * @return the new call, or null if there are no calls to add after
     */
    public static MethodCallExpr addAfterLastFunctionCall(List<MethodCallExpr> calls, String function,
            Expression... parameters) {
        if (calls.isEmpty()) {
            return null;
        }
        MethodCallExpr lastCall = calls.get(calls.size() - 1);
        Statement statement = findStatementInBlock(lastCall);
        if (statement == null) {
            return null;
        }
        Expression root = rootScope(lastCall);
        Expression scope = root.isNameExpr() || root.isFieldAccessExpr() || root.isThisExpr() ? clone(root) : null;
        MethodCallExpr call = new MethodCallExpr(scope, function, NodeList.nodeList(parameters));
        appendExpressionAsNextSiblingInBlockAncestor(statement, new ExpressionStmt(call));
        return call;
    }

    /**
     * Like {@link #addAfterLastFunctionCall(List, String, Expression...)} but considers only the calls that are
     * statements directly in the given block, or, when the block is null, in the block of the first call; calls in
     * nested blocks such as an {@code if} are skipped.
     *
     * @return the new call, or null if no call is in that block
     */
    public static MethodCallExpr addAfterLastFunctionCallInRelevantBlockStmt(List<MethodCallExpr> calls,
            BlockStmt block, String function, Expression... parameters) {
        if (calls.isEmpty()) {
            return null;
        }
        BlockStmt relevantBlock = block != null ? block : findBlock(calls.get(0));
        List<MethodCallExpr> callsInBlock = calls.stream().filter(call -> {
            Statement statement = findStatementInBlock(call);
            return statement != null && statement.getParentNode().orElse(null) == relevantBlock;
        }).toList();
        return addAfterLastFunctionCall(callsInBlock, function, parameters);
    }

    /**
     * Creates {@code scope.function(parameters)}; a null scope gives a call without scope.
     */
    public static MethodCallExpr createMethodCall(Expression scope, String function, Expression... parameters) {
        return new MethodCallExpr(scope, function, NodeList.nodeList(parameters));
    }

    /**
     * Replaces the name at the start of the call chain, e.g. {@code button.getStyle().set(...)} becomes
     * {@code button2.getStyle().set(...)}. A chain that starts with a call without scope is left as it is.
     */
    public static void setNameExprScope(MethodCallExpr call, NameExpr name) {
        MethodCallExpr current = call;
        while (current.getScope().isPresent()) {
            Expression scope = current.getScope().get();
            if (scope.isMethodCallExpr()) {
                current = scope.asMethodCallExpr();
            } else if (scope.isNameExpr() || (scope.isFieldAccessExpr()
                    && scope.asFieldAccessExpr().getScope().isThisExpr())) {
                current.setScope(name);
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Moves an inline component into a local variable declared just before the statement that creates it, e.g.
     * {@code add(new Button("Hi"));} becomes {@code Button button = new Button("Hi"); add(button);}, and updates the
     * component info to the new variable. For a component that already is a local variable, its declaration is
     * returned as it is.
     *
     * @return the block, the variable name and the index of the declaration in the block, or null when the component
     *         is not created inside a block or is a field
     */
    public static JavaRewriter.ExtractInlineVariableResult extractInlineVariableToLocalVariable(
            ComponentInfo componentInfo) {
        Optional<ComponentCreateInfo> createInfoOptional = componentInfo.componentCreateInfoOptional();
        ObjectCreationExpr objectCreationExpr = getObjectCreationExpr(componentInfo);
        if (createInfoOptional.isEmpty() || objectCreationExpr == null) {
            return null;
        }
        ComponentCreateInfo createInfo = createInfoOptional.get();
        if (createInfo.getFieldName() != null) {
            return null;
        }
        Statement statement = findStatementInBlock(objectCreationExpr);
        if (statement == null) {
            return null;
        }
        BlockStmt block = (BlockStmt) statement.getParentNode().orElseThrow();
        int index = indexOfIdentity(block.getStatements(), statement);
        if (createInfo.getLocalVariableName() != null) {
            return new JavaRewriter.ExtractInlineVariableResult(block, createInfo.getLocalVariableName(), index);
        }

        ClassOrInterfaceType creationType = objectCreationExpr.getType();
        String variableName = findFreeVariableName(SharedUtil.firstToLower(creationType.getNameAsString()), block);
        boolean diamond = creationType.getTypeArguments().map(NodeList::isEmpty).orElse(false);
        Type variableType = diamond ? new VarType() : clone(creationType);

        objectCreationExpr.replace(new NameExpr(variableName));
        VariableDeclarator declarator = new VariableDeclarator(variableType, variableName, objectCreationExpr);
        block.getStatements().add(index, new ExpressionStmt(new VariableDeclarationExpr(declarator)));

        createInfo.setLocalVariableName(variableName);
        createInfo.setLocalVariableDeclarator(declarator);
        createInfo.setComponentCreateScope(block);
        componentInfo.componentAttachInfoOptional()
                .filter(attachInfo -> componentInfo.createAndAttachLocationsAreInSameFile())
                .ifPresent(attachInfo -> {
                    attachInfo.setLocalVariableName(variableName);
                    attachInfo.setLocalVariableDeclarator(declarator);
                });
        return new JavaRewriter.ExtractInlineVariableResult(block, variableName, index);
    }

    /**
     * Creates {@code new Div(...)} with copies of the given arguments and imports Div.
     */
    public static ObjectCreationExpr getWrapperDivObjectCreationExpr(CompilationUnit compilationUnit,
            NodeList<Expression> arguments) {
        addImport(compilationUnit, "com.vaadin.flow.component.html.Div");
        NodeList<Expression> copies = new NodeList<>();
        arguments.forEach(argument -> copies.add(clone(argument)));
        return new ObjectCreationExpr(null, new ClassOrInterfaceType(null, "Div"), copies);
    }

    /**
     * Removes the statement that contains the node; for a variable declared together with others only that variable
     * is removed. A creation expression inside another statement, e.g. a container in
     * {@code add(new Div(child))}, keeps its statement. A statement that is not in a block, e.g. the body of an
     * {@code if}, becomes an empty block.
     */
    public static void removeStatement(Node node) {
        if (node == null) {
            return;
        }
        if (node instanceof ObjectCreationExpr && !(node.getParentNode().orElse(null) instanceof ExpressionStmt)) {
            getLogger().debug("Not removing the statement around the inline creation {}", node);
            return;
        }
        VariableDeclarator declarator = findAncestor(node, VariableDeclarator.class);
        if (declarator != null && declarator.getParentNode()
                .filter(parent -> parent instanceof VariableDeclarationExpr declaration
                        && declaration.getVariables().size() > 1)
                .isPresent()) {
            declarator.remove();
            return;
        }
        Statement statement = findAncestor(node, Statement.class);
        if (statement == null) {
            getLogger().debug("No statement to remove around {}", node);
            return;
        }
        Node parent = statement.getParentNode().orElse(null);
        if (parent instanceof BlockStmt || parent instanceof SwitchEntry) {
            statement.remove();
        } else if (parent != null) {
            statement.replace(new BlockStmt());
        }
    }

    /**
     * Removes the argument at the index, and the whole statement when no arguments are left and removeCallIfEmpty is
     * set.
     */
    public static void removeArgumentCall(MethodCallExpr call, int index, boolean removeCallIfEmpty) {
        call.getArguments().remove(index);
        if (removeCallIfEmpty && call.getArguments().isEmpty()) {
            removeStatement(call);
        }
    }

    /**
     * Removes the arguments that are, or read the same as, any of the given expressions, and the whole statement when
     * something was removed, no arguments are left and removeCallIfEmpty is set.
     */
    public static void removeArgumentCalls(MethodCallExpr call, List<Expression> arguments,
            boolean removeCallIfEmpty) {
        boolean removed = false;
        for (Expression argument : new ArrayList<>(call.getArguments())) {
            boolean matches = arguments.stream()
                    .anyMatch(toRemove -> toRemove == argument || equalsByNameAsString(toRemove, argument));
            if (matches) {
                call.getArguments().remove(indexOfIdentity(call.getArguments(), argument));
                removed = true;
            }
        }
        if (removeCallIfEmpty && removed && call.getArguments().isEmpty()) {
            removeStatement(call);
        }
    }

    /**
     * Like {@link #removeArgumentCalls(MethodCallExpr, List, boolean)} for each of the calls.
     */
    public static void removeArgumentCalls(List<MethodCallExpr> calls, List<Expression> arguments,
            boolean removeCallIfEmpty) {
        for (MethodCallExpr call : calls) {
            removeArgumentCalls(call, arguments, removeCallIfEmpty);
        }
    }

    /**
     * Removes the call from a string concatenation, e.g. {@code "Name: " + field.getValue()} becomes
     * {@code "Name: "}.
     *
     * @return true if the call was part of a string concatenation and was removed
     */
    public static boolean removeFromStringConcatenation(MethodCallExpr call) {
        Node child = skipWrappers(call);
        Node parent = child.getParentNode().orElse(null);
        if (parent instanceof BinaryExpr binary && binary.getOperator() == BinaryExpr.Operator.PLUS
                && isStringConcatenation(binary)) {
            Expression other = binary.getLeft() == child ? binary.getRight() : binary.getLeft();
            return binary.replace(other);
        }
        return false;
    }

    private static boolean isStringConcatenation(BinaryExpr binary) {
        try {
            ResolvedType type = binary.calculateResolvedType();
            if (type.isReferenceType()) {
                return type.asReferenceType().getQualifiedName().equals(String.class.getName());
            }
        } catch (Exception e) {
            getLogger().debug("Unable to resolve the type of {}", binary, e);
        }
        BinaryExpr top = binary;
        while (top.getParentNode().orElse(null) instanceof BinaryExpr parent
                && parent.getOperator() == BinaryExpr.Operator.PLUS) {
            top = parent;
        }
        return containsStringOperand(top);
    }

    private static boolean containsStringOperand(Expression expression) {
        Expression inner = expression.isEnclosedExpr() ? expression.asEnclosedExpr().getInner() : expression;
        if (inner.isStringLiteralExpr() || inner.isTextBlockLiteralExpr()) {
            return true;
        }
        if (inner.isBinaryExpr() && inner.asBinaryExpr().getOperator() == BinaryExpr.Operator.PLUS) {
            return containsStringOperand(inner.asBinaryExpr().getLeft())
                    || containsStringOperand(inner.asBinaryExpr().getRight());
        }
        return false;
    }

    /**
     * Removes the call from a condition, e.g. {@code a && field.isEmpty()} becomes {@code a}.
     *
     * @return true if the call was an operand of {@code &&} or {@code ||} and was removed
     */
    public static boolean removeFromCondition(MethodCallExpr call) {
        Node child = skipWrappers(call);
        Node parent = child.getParentNode().orElse(null);
        if (parent instanceof BinaryExpr binary && (binary.getOperator() == BinaryExpr.Operator.AND
                || binary.getOperator() == BinaryExpr.Operator.OR)) {
            Expression other = binary.getLeft() == child ? binary.getRight() : binary.getLeft();
            return binary.replace(other);
        }
        return false;
    }

    /**
     * Returns the outermost of the parentheses and negations directly around the expression.
     */
    private static Node skipWrappers(Expression expression) {
        Node current = expression;
        while (current.getParentNode().orElse(null) instanceof Expression parent && (parent.isEnclosedExpr()
                || (parent.isUnaryExpr()
                        && parent.asUnaryExpr().getOperator() == UnaryExpr.Operator.LOGICAL_COMPLEMENT))) {
            current = parent;
        }
        return current;
    }

    /**
     * Removes one call from a chain of style calls, e.g. {@code getStyle().setColor("red").setWidth("1px")} becomes
     * {@code getStyle().setWidth("1px")}. When only {@code getStyle()} would be left, the whole statement is removed.
     */
    public static void removeFromChainedStyleCall(MethodCallExpr call) {
        Expression scope = call.getScope().orElse(null);
        Node parent = call.getParentNode().orElse(null);
        if (parent instanceof MethodCallExpr parentCall && parentCall.getScope().orElse(null) == call) {
            if (scope == null) {
                parentCall.removeScope();
            } else {
                parentCall.setScope(scope);
            }
            return;
        }
        if (scope == null || (scope.isMethodCallExpr() && scope.asMethodCallExpr().getNameAsString().equals("getStyle"))) {
            removeStatement(call);
            return;
        }
        call.replace(scope);
    }

    /**
     * Returns the suggested name, or the suggestion with a number, e.g. {@code button2}, when a variable, field,
     * parameter, method or type with that name already exists in the closest class around the scope (or in the scope
     * itself when it is not inside a class), or when the name is a Java keyword. A suggestion that ends in a number
     * continues from that number.
     */
    public static String findFreeVariableName(String suggestion, Node scope) {
        return findFreeName(suggestion, collectUsedNames(scope));
    }

    /**
     * Returns a record name that no type in the class's file and no import uses yet, e.g. {@code DataEntity2} when
     * {@code DataEntity} exists.
     */
    public static String findFreeRecordName(String suggestion, ClassOrInterfaceDeclaration classDeclaration) {
        if (classDeclaration == null) {
            return suggestion;
        }
        Set<String> usedNames = new HashSet<>();
        Node root = Optional.<Node> ofNullable(findAncestor(classDeclaration, CompilationUnit.class))
                .orElse(findOutermostAncestorOrThrow(classDeclaration, TypeDeclaration.class));
        root.findAll(TypeDeclaration.class).forEach(type -> usedNames.add(type.getNameAsString()));
        if (root instanceof CompilationUnit compilationUnit) {
            compilationUnit.getImports().stream().filter(i -> !i.isAsterisk())
                    .forEach(i -> usedNames.add(i.getName().getIdentifier()));
        }
        return findFreeName(suggestion, usedNames);
    }

    private static String findFreeName(String suggestion, Set<String> usedNames) {
        if (!usedNames.contains(suggestion) && !JAVA_KEYWORDS.contains(suggestion)) {
            return suggestion;
        }
        String base = suggestion;
        long number = 2;
        Matcher matcher = TRAILING_NUMBER.matcher(suggestion);
        if (matcher.matches() && !matcher.group(1).isEmpty() && matcher.group(2).length() < 10) {
            base = matcher.group(1);
            number = Long.parseLong(matcher.group(2)) + 1;
        }
        while (usedNames.contains(base + number)) {
            number++;
        }
        return base + number;
    }

    private static Set<String> collectUsedNames(Node scope) {
        Set<String> usedNames = new HashSet<>();
        if (scope == null) {
            return usedNames;
        }
        TypeDeclaration<?> type = findAncestor(scope, TypeDeclaration.class);
        Node root = type != null ? type : scope;
        root.findAll(VariableDeclarator.class).forEach(v -> usedNames.add(v.getNameAsString()));
        root.findAll(Parameter.class).forEach(p -> usedNames.add(p.getNameAsString()));
        root.findAll(MethodDeclaration.class).forEach(m -> usedNames.add(m.getNameAsString()));
        root.findAll(TypeDeclaration.class).forEach(t -> usedNames.add(t.getNameAsString()));
        root.findAll(RecordDeclaration.class).forEach(r -> r.getParameters()
                .forEach(p -> usedNames.add(p.getNameAsString())));
        // The enclosing types and the imported simple names are taken as well, so that a new nested class does not
        // hide them.
        Node current = root.getParentNode().orElse(null);
        while (current != null) {
            if (current instanceof TypeDeclaration<?> outerType) {
                usedNames.add(outerType.getNameAsString());
            }
            if (current instanceof CompilationUnit compilationUnit) {
                compilationUnit.getImports().stream().filter(i -> !i.isAsterisk() && !i.isStatic())
                        .forEach(i -> usedNames.add(i.getName().getIdentifier()));
            }
            current = current.getParentNode().orElse(null);
        }
        return usedNames;
    }

    /**
     * Generates a variable name for a component made from a template: from its label or text when it has one, e.g.
     * {@code saveButton} for a Button with the text "Save", otherwise from its type, e.g. {@code button}; free at the
     * insertion point.
     */
    public static String generateVariableName(JavaComponent component, ClassOrInterfaceType type,
            InsertionPoint insertionPoint) {
        String suggestion = suggestVariableName(textForVariableName(component), type.getNameAsString());
        return findFreeVariableName(suggestion, insertionPoint.getBlock());
    }

    /**
     * A variable name from the text and the type name, e.g. {@code saveButton} for "Save" and Button, or from the
     * type name alone, e.g. {@code button}, when the text is null or gives no identifier.
     */
    private static String suggestVariableName(String text, String typeName) {
        String identifier = text == null ? "" : getJavaIdentifier(text, MAX_VARIABLE_NAME_TEXT_LENGTH);
        return identifier.isEmpty() ? SharedUtil.firstToLower(typeName) : identifier + typeName;
    }

    private static String textForVariableName(JavaComponent component) {
        for (String property : List.of("label", "text")) {
            if (component.props().get(property) instanceof String value && !value.isBlank()) {
                return value;
            }
        }
        return component.innerText().filter(text -> !text.isBlank()).orElse(null);
    }

    /**
     * Makes a camel case Java identifier from the words of a text, e.g. "Save changes!" gives {@code saveChanges},
     * cut to the given length. A result that would start with a digit gets a leading underscore.
     *
     * @return the identifier, empty if the text has no letters or digits
     */
    public static String getJavaIdentifier(String text, int maxLength) {
        StringBuilder identifier = new StringBuilder();
        for (String word : text.split("[^\\p{L}\\p{Nd}]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (identifier.length() == 0) {
                identifier.append(word.equals(word.toUpperCase(Locale.ENGLISH))
                        ? word.toLowerCase(Locale.ENGLISH)
                        : SharedUtil.firstToLower(word));
            } else {
                identifier.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        String result = identifier.length() > maxLength ? identifier.substring(0, maxLength) : identifier.toString();
        if (!result.isEmpty() && !Character.isJavaIdentifierStart(result.charAt(0))) {
            result = "_" + result;
        }
        return result;
    }

    /**
     * Tells whether changing the function's value may change the variable name, which is generated from the text or
     * the label.
     */
    public static boolean functionAffectsVariableName(String function) {
        return "setText".equals(function) || "setLabel".equals(function);
    }

    /**
     * Tells whether the component's variable or field name looks generated from its current text or label, as
     * {@link #generateVariableName(JavaComponent, ClassOrInterfaceType, InsertionPoint)} does, e.g.
     * {@code saveButton} or {@code saveButton2} for the text "Save".
     */
    public static boolean isVariableNameAutoGenerated(ComponentInfo componentInfo, String currentText,
            String currentLabel) {
        String name = getFieldOrVariableName(componentInfo);
        if (name == null) {
            return false;
        }
        String typeName = componentInfo.type().getSimpleName();
        for (String text : Arrays.asList(currentText, currentLabel)) {
            if (text == null) {
                continue;
            }
            String identifier = getJavaIdentifier(text, MAX_VARIABLE_NAME_TEXT_LENGTH);
            if (!identifier.isEmpty() && isNameOrNumbered(name, identifier + typeName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNameOrNumbered(String name, String base) {
        return name.equals(base) || (name.startsWith(base) && name.substring(base.length()).matches("\\d+"));
    }

    /**
     * Renames the component's variable or field after its new text or label, and every reference to it, e.g.
     * {@code saveButton} becomes {@code cancelButton} for the new text "Cancel".
     *
     * @return the new name, or null if the name stays
     */
    public static String regenerateVariableName(ComponentInfo componentInfo, String newText, String newLabel) {
        String oldName = getFieldOrVariableName(componentInfo);
        String text = newLabel != null ? newLabel : newText;
        if (oldName == null || text == null) {
            return null;
        }
        String suggestion = suggestVariableName(text, componentInfo.type().getSimpleName());
        if (isNameOrNumbered(oldName, suggestion)) {
            return null;
        }
        Node scope = findSearchScope(componentInfo);
        if (scope == null) {
            return null;
        }
        String newName = findFreeVariableName(suggestion, scope);

        // References are collected before anything is renamed, since the lookup goes by the old name.
        List<Expression> references = scope.findAll(Expression.class).stream()
                .filter(expression -> (expression.isNameExpr() || expression.isFieldAccessExpr())
                        && refersToComponent(expression, componentInfo))
                .toList();
        ComponentCreateInfo createInfo = componentInfo.getCreateInfoOrThrow();
        boolean local = createInfo.getLocalVariableName() != null;
        VariableDeclarator declarator;
        if (local) {
            declarator = createInfo.getLocalVariableDeclarator() != null ? createInfo.getLocalVariableDeclarator()
                    : findLocalVariableDeclarator(oldName, createInfo.getComponentCreateScope());
        } else {
            declarator = Optional.ofNullable(createInfo.getFieldDeclaration())
                    .flatMap(field -> field.getVariables().stream()
                            .filter(variable -> variable.getNameAsString().equals(oldName)).findFirst())
                    .orElse(null);
        }
        if (declarator != null) {
            declarator.setName(newName);
        }
        for (Expression reference : references) {
            if (reference.isNameExpr()) {
                reference.asNameExpr().setName(newName);
            } else {
                reference.asFieldAccessExpr().setName(newName);
            }
        }
        if (local) {
            createInfo.setLocalVariableName(newName);
        } else {
            createInfo.setFieldName(newName);
        }
        componentInfo.componentAttachInfoOptional().ifPresent(attachInfo -> {
            if (oldName.equals(attachInfo.getLocalVariableName())) {
                attachInfo.setLocalVariableName(newName);
            }
            if (oldName.equals(attachInfo.getFieldName())) {
                attachInfo.setFieldName(newName);
            }
        });
        return newName;
    }

    private static final Pattern UNSOLVED_NAME = Pattern.compile("(?:Solving |corresponding to |Unsolved symbol : )"
            + "([\\p{L}_$][\\p{L}\\p{Nd}_$]*)");

    /**
     * Returns the name of the symbol that JavaParser could not solve.
     */
    public static String getSymbolNameFromJavaParserException(UnsolvedSymbolException exception) {
        String name = exception.getName();
        if (name == null) {
            name = exception.getMessage();
        }
        if (name == null) {
            return null;
        }
        Matcher matcher = UNSOLVED_NAME.matcher(name);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return name.trim();
    }

    /**
     * Converts a value to a Java expression: literals for strings, numbers, booleans and characters, enum constants
     * as {@code Type.CONSTANT}, {@code new BigDecimal("...")}, arrays as array creations, lists as
     * {@code java.util.List.of(...)}, {@link JavaRewriter.Code} parsed as written; an expression is returned as it is.
     *
     * @throws IllegalArgumentException
     *             for a value that has no Java literal form
     */
    public static Expression toExpression(Object value) {
        if (value == null) {
            return new NullLiteralExpr();
        }
        if (value instanceof Expression expression) {
            return expression;
        }
        if (value instanceof JavaRewriter.Code code) {
            return StaticJavaParser.parseExpression(code.code());
        }
        if (value instanceof String string) {
            return new StringLiteralExpr().setString(string);
        }
        if (value instanceof Boolean bool) {
            return new BooleanLiteralExpr(bool);
        }
        if (value instanceof Character character) {
            return new CharLiteralExpr(character);
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return new IntegerLiteralExpr(value.toString());
        }
        if (value instanceof Long longValue) {
            return new LongLiteralExpr(longValue + "L");
        }
        if (value instanceof Double doubleValue) {
            if (doubleValue.isNaN() || doubleValue.isInfinite()) {
                return new FieldAccessExpr(new NameExpr("Double"),
                        doubleValue.isNaN() ? "NaN"
                                : doubleValue > 0 ? "POSITIVE_INFINITY" : "NEGATIVE_INFINITY");
            }
            return new DoubleLiteralExpr(doubleValue.toString());
        }
        if (value instanceof Float floatValue) {
            return new DoubleLiteralExpr(floatValue + "f");
        }
        if (value instanceof BigDecimal || value instanceof BigInteger) {
            return new ObjectCreationExpr(null, new ClassOrInterfaceType(null, value.getClass().getSimpleName()),
                    NodeList.nodeList(new StringLiteralExpr(value.toString())));
        }
        if (value instanceof Enum<?> enumValue) {
            return new FieldAccessExpr(new NameExpr(enumValue.getDeclaringClass().getSimpleName()),
                    enumValue.name());
        }
        if (value instanceof Class<?> cls) {
            return new ClassExpr(new ClassOrInterfaceType(null, cls.getSimpleName()));
        }
        if (value.getClass().isArray()) {
            ArrayCreationExpr arrayCreationExpr = new ArrayCreationExpr();
            arrayCreationExpr.setElementType(value.getClass().getComponentType().getSimpleName());
            arrayCreationExpr.setInitializer(new ArrayInitializerExpr(toExpressionList(value)));
            return arrayCreationExpr;
        }
        if (value instanceof Collection<?>) {
            Expression listType = new FieldAccessExpr(new FieldAccessExpr(new NameExpr("java"), "util"), "List");
            return new MethodCallExpr(listType, "of", toExpressionList(value));
        }
        throw new IllegalArgumentException(
                "Unable to write a value of type " + value.getClass().getName() + " as Java code: " + value);
    }

    /**
     * Converts a value to a list of expressions: each element of a collection or an array, or the value alone.
     */
    public static NodeList<Expression> toExpressionList(Object value) {
        NodeList<Expression> expressions = new NodeList<>();
        if (value instanceof Collection<?> collection) {
            collection.forEach(item -> expressions.add(toExpression(item)));
        } else if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                expressions.add(toExpression(Array.get(value, i)));
            }
        } else {
            expressions.add(toExpression(value));
        }
        return expressions;
    }

    /**
     * Reads the value of a literal expression: strings, text blocks, numbers (also negated), booleans, characters,
     * null, enum constants, string concatenations of those, and array initializers (as a list). Numbers are
     * converted to the expected type when it is a numeric type. A method call, e.g. {@code getTranslation("key")}, is
     * returned as it is, so callers can tell it by its name.
     *
     * @param expression
     *            the expression
     * @param expectedType
     *            the type the value is for, e.g. the setter's parameter type, or null if unknown
     * @return the value, or the method call expression
     * @throws IllegalArgumentException
     *             if the expression is neither such a literal nor a method call
     */
    public static Object fromExpression(Expression expression, ResolvedType expectedType) {
        if (expression.isMethodCallExpr()) {
            return expression;
        }
        Object value = readValue(expression, expectedType);
        if (value instanceof Number number && expectedType != null) {
            return convertNumber(number, expectedType.describe());
        }
        return value;
    }

    private static Object readValue(Expression expression, ResolvedType expectedType) {
        if (expression.isStringLiteralExpr()) {
            return expression.asStringLiteralExpr().asString();
        }
        if (expression.isTextBlockLiteralExpr()) {
            return expression.asTextBlockLiteralExpr().asString();
        }
        if (expression.isBooleanLiteralExpr()) {
            return expression.asBooleanLiteralExpr().getValue();
        }
        if (expression.isIntegerLiteralExpr()) {
            return expression.asIntegerLiteralExpr().asNumber();
        }
        if (expression.isLongLiteralExpr()) {
            return expression.asLongLiteralExpr().asNumber();
        }
        if (expression.isDoubleLiteralExpr()) {
            String text = expression.asDoubleLiteralExpr().getValue();
            double doubleValue = expression.asDoubleLiteralExpr().asDouble();
            return text.endsWith("f") || text.endsWith("F") ? (Object) (float) doubleValue : (Object) doubleValue;
        }
        if (expression.isCharLiteralExpr()) {
            return expression.asCharLiteralExpr().asChar();
        }
        if (expression.isNullLiteralExpr()) {
            return null;
        }
        if (expression.isEnclosedExpr()) {
            return readValue(expression.asEnclosedExpr().getInner(), expectedType);
        }
        if (expression.isCastExpr()) {
            return readValue(expression.asCastExpr().getExpression(), expectedType);
        }
        if (expression.isUnaryExpr()) {
            UnaryExpr unary = expression.asUnaryExpr();
            Object inner = readValue(unary.getExpression(), expectedType);
            if (unary.getOperator() == UnaryExpr.Operator.MINUS && inner instanceof Number number) {
                return negate(number);
            }
            if (unary.getOperator() == UnaryExpr.Operator.PLUS && inner instanceof Number) {
                return inner;
            }
            if (unary.getOperator() == UnaryExpr.Operator.LOGICAL_COMPLEMENT && inner instanceof Boolean bool) {
                return !bool;
            }
        }
        if (expression.isBinaryExpr() && expression.asBinaryExpr().getOperator() == BinaryExpr.Operator.PLUS
                && containsStringOperand(expression)) {
            return String.valueOf(readValue(expression.asBinaryExpr().getLeft(), null))
                    + readValue(expression.asBinaryExpr().getRight(), null);
        }
        if (expression.isFieldAccessExpr()) {
            Object enumConstant = readEnumConstant(expression.asFieldAccessExpr(), expectedType);
            if (enumConstant != null) {
                return enumConstant;
            }
        }
        if (expression.isArrayInitializerExpr() || (expression.isArrayCreationExpr()
                && expression.asArrayCreationExpr().getInitializer().isPresent())) {
            ArrayInitializerExpr initializer = expression.isArrayInitializerExpr()
                    ? expression.asArrayInitializerExpr()
                    : expression.asArrayCreationExpr().getInitializer().get();
            ResolvedType componentType = expectedType != null && expectedType.isArray()
                    ? expectedType.asArrayType().getComponentType()
                    : null;
            List<Object> values = new ArrayList<>();
            for (Expression element : initializer.getValues()) {
                values.add(fromExpression(element, componentType));
            }
            return values;
        }
        throw new IllegalArgumentException("Unable to read a value from the expression " + expression);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object readEnumConstant(FieldAccessExpr fieldAccess, ResolvedType expectedType) {
        List<String> candidates = new ArrayList<>();
        if (expectedType != null && expectedType.isReferenceType()) {
            candidates.add(expectedType.asReferenceType().getQualifiedName());
        }
        try {
            ResolvedType type = fieldAccess.calculateResolvedType();
            if (type.isReferenceType()) {
                candidates.add(type.asReferenceType().getQualifiedName());
            }
        } catch (Exception e) {
            getLogger().debug("Unable to resolve the type of {}", fieldAccess, e);
        }
        for (String candidate : candidates) {
            try {
                Class<?> type = JavaReflectionUtil.getClass(candidate);
                if (type.isEnum()) {
                    return Enum.valueOf((Class) type, fieldAccess.getNameAsString());
                }
            } catch (IllegalArgumentException e) {
                getLogger().debug("No enum constant {} in {}", fieldAccess.getNameAsString(), candidate, e);
            }
        }
        return null;
    }

    private static Number negate(Number number) {
        if (number instanceof Integer intValue) {
            return -intValue;
        }
        if (number instanceof Long longValue) {
            return -longValue;
        }
        if (number instanceof Float floatValue) {
            return -floatValue;
        }
        if (number instanceof BigInteger bigInteger) {
            return bigInteger.negate();
        }
        return -number.doubleValue();
    }

    private static Object convertNumber(Number number, String typeName) {
        return switch (typeName) {
        case "int", "java.lang.Integer" -> number.intValue();
        case "long", "java.lang.Long" -> number.longValue();
        case "double", "java.lang.Double" -> number.doubleValue();
        case "float", "java.lang.Float" -> number.floatValue();
        case "short", "java.lang.Short" -> number.shortValue();
        case "byte", "java.lang.Byte" -> number.byteValue();
        default -> number;
        };
    }

    /**
     * Returns a type that the printed source turns into the diamond operator, for {@code new Grid<>(...)}.
     */
    public static Type createEmptyType() {
        return new ClassOrInterfaceType(null, JavaRewriter.DELETE_THIS_MARKER);
    }

    /**
     * Creates the constructor call for a component from a template, e.g. {@code new Button()}. A Grid or TreeGrid with
     * items is created for its item type, e.g. {@code new Grid(Person.class)}.
     *
     * @param component
     *            the template
     * @param type
     *            the type to create, as it is written in the source
     * @param itemTypeName
     *            the simple name of the item type of a data component, or null
     * @return the creation expression, not yet part of the tree
     */
    public static ObjectCreationExpr createComponentConstructor(JavaComponent component, ClassOrInterfaceType type,
            String itemTypeName) {
        return createComponentConstructor(component, type, itemTypeName, className -> {
        });
    }

    /**
     * Like {@link #createComponentConstructor(JavaComponent, ClassOrInterfaceType, String)}, reporting each class that
     * the arguments need imported.
     */
    public static ObjectCreationExpr createComponentConstructor(JavaComponent component, ClassOrInterfaceType type,
            String itemTypeName, Consumer<String> importNeeded) {
        ObjectCreationExpr creation = new ObjectCreationExpr(null, clone(type), new NodeList<>());
        String typeName = type.getNameAsString();
        boolean dataComponent = typeName.equals("Grid") || typeName.equals("TreeGrid");
        if (dataComponent && itemTypeName != null && (component.metadata().getItemType() != null
                || !component.getItemsFromProperty().isEmpty())) {
            ClassOrInterfaceType itemType = StaticJavaParser.parseClassOrInterfaceType(itemTypeName);
            if (itemType.getScope().isPresent()) {
                importNeeded.accept(itemType.getNameWithScope());
                itemType.removeScope();
            }
            creation.addArgument(new ClassExpr(itemType));
        }
        return creation;
    }

    /**
     * Tells whether the class has a public method with the name.
     */
    public static boolean hasMethod(Class<?> type, String methodName) {
        return type != null && Arrays.stream(type.getMethods()).anyMatch(m -> m.getName().equals(methodName));
    }

    /**
     * Tells whether the class has a public method with the name taking one parameter that accepts the given type.
     */
    public static boolean hasSetterForType(Class<?> type, String setterName, Class<?> parameterType) {
        if (type == null || setterName == null) {
            return false;
        }
        return Arrays.stream(type.getMethods())
                .anyMatch(m -> m.getName().equals(setterName) && m.getParameterCount() == 1
                        && wrap(m.getParameterTypes()[0]).isAssignableFrom(wrap(parameterType)));
    }

    /**
     * Tells whether the class has a public method with the name taking exactly one parameter.
     */
    public static boolean hasSingleParameterMethod(Class<?> type, String methodName) {
        return type != null && Arrays.stream(type.getMethods())
                .anyMatch(m -> m.getName().equals(methodName) && m.getParameterCount() == 1);
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return MethodType.methodType(type).wrap().returnType();
    }

    /**
     * Returns the setter for a property, e.g. {@code setText} for "text". With the component property mappings, the
     * names that the client uses are mapped first, e.g. "checked" of a Checkbox gives {@code setValue}. When the type
     * has the setter in other letter case, e.g. {@code setReadOnly} for "readonly", that name is returned.
     *
     * @param property
     *            the property name
     * @param type
     *            the class the setter is on, may be null
     * @param useComponentPropertyMappings
     *            true to apply the mappings of client property names
     * @return the setter name, or null for a null or empty property
     */
    public static String getSetterName(String property, Class<?> type, boolean useComponentPropertyMappings) {
        if (property == null || property.isEmpty()) {
            return null;
        }
        if (useComponentPropertyMappings && type != null) {
            String mapped = FlowComponentQuirks.convertReactPropertyToJavaSetter(property, type);
            if (mapped != null) {
                return mapped;
            }
        }
        String setter = "set" + SharedUtil.capitalize(property);
        if (type != null && !hasMethod(type, setter)) {
            for (Method method : type.getMethods()) {
                if (method.getName().equalsIgnoreCase(setter) && method.getParameterCount() == 1) {
                    return method.getName();
                }
            }
        }
        return setter;
    }

    /**
     * Returns the property of a setter or getter, e.g. "text" for {@code setText}, "visible" for {@code isVisible}.
     */
    public static String getPropertyName(String setterOrGetter) {
        for (String prefix : List.of("set", "get", "is")) {
            if (setterOrGetter.length() > prefix.length() && setterOrGetter.startsWith(prefix)
                    && Character.isUpperCase(setterOrGetter.charAt(prefix.length()))) {
                return SharedUtil.firstToLower(setterOrGetter.substring(prefix.length()));
            }
        }
        return setterOrGetter;
    }

    /**
     * Setters that {@link JavaRewriter#insertSetter} writes as other code, so the component class need not have them.
     */
    private static final Set<String> SETTERS_WRITTEN_AS_OTHER_CODE = Set.of("setStyle", "setSlot");

    /**
     * Finds the setter for a property of a template and the value to pass, with the component property mappings
     * applied, e.g. the inverted "nodrop" of Upload, and numbers or enum names converted to the setter's parameter
     * type.
     *
     * @throws IllegalArgumentException
     *             if the class has no such setter
     */
    public static JavaRewriter.SetterAndValue getSetterAndValue(Class<?> type, String property, Object value) {
        String setter = getSetterName(property, type, true);
        boolean mapped = FlowComponentQuirks.convertReactPropertyToJavaSetter(property, type) != null;
        Object mappedValue = FlowComponentQuirks.componentSpecificValueMapping(type, property, value);
        if (FlowComponentQuirks.isInvertedBoolean(property, type) && mappedValue instanceof Boolean bool) {
            mappedValue = !bool;
        }
        if (mapped || SETTERS_WRITTEN_AS_OTHER_CODE.contains(setter)) {
            return new JavaRewriter.SetterAndValue(setter, mappedValue);
        }
        Method method = Arrays.stream(type.getMethods())
                .filter(m -> m.getName().equals(setter) && m.getParameterCount() == 1).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unable to find the setter " + setter
                        + " for the property " + property + " of " + type.getName()));
        return new JavaRewriter.SetterAndValue(setter,
                convertToParameterType(mappedValue, method.getParameterTypes()[0]));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convertToParameterType(Object value, Class<?> parameterType) {
        if (value instanceof Number number) {
            return convertNumber(number, parameterType.getName());
        }
        if (value instanceof String string && parameterType.isEnum()) {
            String constantName = string.replace('-', '_').toUpperCase(Locale.ENGLISH);
            for (Object constant : parameterType.getEnumConstants()) {
                if (((Enum) constant).name().equals(constantName)) {
                    return constant;
                }
            }
        }
        return value;
    }

    /**
     * Finds which of the given setters a single String constructor of the type sets, e.g. {@code setText} for
     * {@code Button(String text)}.
     */
    public static Optional<String> getSingleStringParamConstructor(ClassOrInterfaceType type, Set<String> setters) {
        Class<?> componentType;
        try {
            componentType = JavaReflectionUtil.getClass(type.getNameWithScope());
        } catch (IllegalArgumentException e) {
            getLogger().debug("Unable to load {}", type, e);
            return Optional.empty();
        }
        for (Constructor<?> constructor : componentType.getConstructors()) {
            if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == String.class) {
                String setter = ConstructorAnalyzer.get().getMappings(constructor).get(0);
                if (setter != null && setters.contains(setter)) {
                    return Optional.of(setter);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Finds the constructor of the class that the creation expression calls: by the symbol solver when it can resolve
     * the call, otherwise by the number and the literal types of the arguments.
     *
     * @return the constructor, or empty if none or several could match
     */
    public static Optional<Constructor<?>> findConstructor(Class<?> type, ObjectCreationExpr objectCreationExpr) {
        int argumentCount = objectCreationExpr.getArguments().size();
        List<Constructor<?>> candidates = Arrays.stream(type.getDeclaredConstructors())
                .filter(c -> !Modifier.isPrivate(c.getModifiers()))
                .filter(c -> c.getParameterCount() == argumentCount
                        || (c.isVarArgs() && argumentCount >= c.getParameterCount() - 1))
                .toList();
        if (candidates.isEmpty()) {
            return Optional.empty();
        }
        try {
            ResolvedConstructorDeclaration resolved = objectCreationExpr.resolve();
            for (Constructor<?> candidate : candidates) {
                if (parametersMatch(candidate, resolved)) {
                    return Optional.of(candidate);
                }
            }
        } catch (Exception e) {
            getLogger().debug("Unable to resolve the constructor of {}", objectCreationExpr, e);
        }
        List<Constructor<?>> compatible = candidates.stream()
                .filter(c -> argumentsCompatible(c, objectCreationExpr.getArguments())).toList();
        if (compatible.size() == 1) {
            return Optional.of(compatible.get(0));
        }
        List<Constructor<?>> exactCount = compatible.stream().filter(c -> c.getParameterCount() == argumentCount)
                .toList();
        return exactCount.size() == 1 ? Optional.of(exactCount.get(0)) : Optional.empty();
    }

    private static boolean parametersMatch(Constructor<?> constructor, ResolvedConstructorDeclaration resolved) {
        if (resolved.getNumberOfParams() != constructor.getParameterCount()) {
            return false;
        }
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            ResolvedType parameterType = resolved.getParam(i).getType();
            if (parameterType.isTypeVariable()) {
                continue;
            }
            String described = parameterType.erasure().describe().replace("...", "[]");
            if (!described.equals(parameterTypes[i].getCanonicalName())) {
                return false;
            }
        }
        return true;
    }

    private static boolean argumentsCompatible(Constructor<?> constructor, NodeList<Expression> arguments) {
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        for (int i = 0; i < arguments.size(); i++) {
            Class<?> parameterType;
            if (constructor.isVarArgs() && i >= parameterTypes.length - 1) {
                Class<?> arrayType = parameterTypes[parameterTypes.length - 1];
                parameterType = arguments.size() == parameterTypes.length && i == parameterTypes.length - 1
                        && argumentType(arguments.get(i)).map(Class::isArray).orElse(false) ? arrayType
                                : arrayType.getComponentType();
            } else {
                parameterType = parameterTypes[i];
            }
            if (!argumentFits(arguments.get(i), parameterType)) {
                return false;
            }
        }
        return true;
    }

    private static boolean argumentFits(Expression argument, Class<?> parameterType) {
        Class<?> wrapped = wrap(parameterType);
        if (argument.isNullLiteralExpr()) {
            return !parameterType.isPrimitive();
        }
        if (argument.isStringLiteralExpr() || argument.isTextBlockLiteralExpr()) {
            return wrapped.isAssignableFrom(String.class);
        }
        if (argument.isBooleanLiteralExpr()) {
            return wrapped.isAssignableFrom(Boolean.class);
        }
        if (argument.isCharLiteralExpr()) {
            return wrapped.isAssignableFrom(Character.class) || wrapped == Integer.class;
        }
        if (argument.isIntegerLiteralExpr() || argument.isLongLiteralExpr() || argument.isDoubleLiteralExpr()) {
            return Number.class.isAssignableFrom(wrapped) || wrapped == Object.class;
        }
        return argumentType(argument).map(type -> wrapped.isAssignableFrom(wrap(type))).orElse(true);
    }

    private static Optional<Class<?>> argumentType(Expression argument) {
        try {
            ResolvedType type = argument.calculateResolvedType();
            if (type.isReferenceType()) {
                return Optional.of(JavaReflectionUtil.getClass(type.asReferenceType().getQualifiedName()));
            }
            if (type.isPrimitive()) {
                return Optional.of(JavaReflectionUtil.getClass(type.asPrimitive().describe()));
            }
            if (type.isArray()) {
                return Optional.of(JavaReflectionUtil.getClass(type.erasure().describe()));
            }
        } catch (Exception e) {
            getLogger().debug("Unable to resolve the type of {}", argument, e);
        }
        return Optional.empty();
    }

    /**
     * Finds the constructor of the class that the declaration declares, by its parameter types.
     */
    public static Optional<Constructor<?>> findConstructor(Class<?> type, ConstructorDeclaration declaration) {
        NodeList<Parameter> parameters = declaration.getParameters();
        return Arrays.stream(type.getDeclaredConstructors())
                .filter(constructor -> constructor.getParameterCount() == parameters.size())
                .filter(constructor -> {
                    Class<?>[] parameterTypes = constructor.getParameterTypes();
                    for (int i = 0; i < parameterTypes.length; i++) {
                        Parameter parameter = parameters.get(i);
                        String declared = parameter.getType().asString().replaceAll("<.*>", "")
                                + (parameter.isVarArgs() ? "[]" : "");
                        String simpleDeclared = declared.substring(declared.lastIndexOf('.') + 1);
                        if (!simpleDeclared.equals(parameterTypes[i].getSimpleName())) {
                            return false;
                        }
                    }
                    return true;
                }).findFirst();
    }

    /**
     * Returns the setter that the constructor calls with the parameter at the index, e.g. {@code setText} for
     * parameter 0 of {@code Button(String)}, or null if none.
     */
    public static String getMappedProperty(Constructor<?> constructor, int parameterIndex) {
        return ConstructorAnalyzer.get().getMappings(constructor).get(parameterIndex);
    }

    /**
     * Tells whether one more argument can be added at the index of the creation expression, i.e. the index is within
     * the variable arguments of its constructor, e.g. {@code new HorizontalLayout(a, b)}.
     */
    public static boolean constructorArgumentIsArray(ObjectCreationExpr objectCreationExpr, int argumentIndex) {
        return findCreatedConstructor(objectCreationExpr)
                .map(constructor -> constructor.isVarArgs() && argumentIndex >= constructor.getParameterCount() - 1)
                .orElse(false);
    }

    /**
     * Tells whether the constructor parameter at the index (or the last one, for a larger index) takes a component or
     * components.
     */
    public static boolean isConstructorArgumentFlowComponentType(ObjectCreationExpr objectCreationExpr,
            int argumentIndex) {
        return findCreatedConstructor(objectCreationExpr).filter(constructor -> constructor.getParameterCount() > 0)
                .map(constructor -> isComponentOrComponentArray(constructor
                        .getParameterTypes()[Math.min(argumentIndex, constructor.getParameterCount() - 1)]))
                .orElse(false);
    }

    private static Optional<Constructor<?>> findCreatedConstructor(ObjectCreationExpr objectCreationExpr) {
        try {
            return findConstructor(resolveClass(objectCreationExpr.getType()), objectCreationExpr);
        } catch (IllegalArgumentException e) {
            getLogger().debug("Unable to find the class created by {}", objectCreationExpr, e);
            return Optional.empty();
        }
    }

    /**
     * Tells whether the type is a component class or an array of one.
     */
    public static boolean isComponentOrComponentArray(Class<?> type) {
        Class<?> elementType = type.isArray() ? type.getComponentType() : type;
        return Component.class.isAssignableFrom(elementType);
    }

    /**
     * Returns the qualified class name of the declaration's type, e.g. of a resolved variable.
     *
     * @return the class name, or empty for a primitive or unresolvable type
     */
    public static Optional<String> getQualifiedClassName(ResolvedValueDeclaration declaration) {
        try {
            ResolvedType type = declaration.getType();
            if (type.isReferenceType()) {
                return Optional.of(type.asReferenceType().getQualifiedName());
            }
        } catch (Exception e) {
            getLogger().debug("Unable to resolve the type of {}", declaration.getName(), e);
        }
        return Optional.empty();
    }

    /**
     * Lists the properties of a bean or record class (its instance fields, or its record components) in the order in
     * which its source declares them; without a source in the project, in the order that the class reports.
     *
     * @param className
     *            the qualified class name
     * @return a new, modifiable list of name and Java type pairs
     */
    public static List<UIServiceCreator.FieldInfo> getPropertiesInSourceOrder(String className) {
        Class<?> type = JavaReflectionUtil.getClass(className);
        List<UIServiceCreator.FieldInfo> properties = new ArrayList<>();
        if (type.isRecord()) {
            for (RecordComponent component : type.getRecordComponents()) {
                properties.add(new UIServiceCreator.FieldInfo(component.getName(), component.getType().getName()));
            }
        } else {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    properties.add(new UIServiceCreator.FieldInfo(field.getName(), field.getType().getName()));
                }
            }
        }
        List<String> sourceOrder = readPropertyNamesFromSource(type);
        if (!sourceOrder.isEmpty()) {
            properties.sort((a, b) -> Integer.compare(positionIn(sourceOrder, a.name()),
                    positionIn(sourceOrder, b.name())));
        }
        return properties;
    }

    private static int positionIn(List<String> names, String name) {
        int index = names.indexOf(name);
        return index == -1 ? Integer.MAX_VALUE : index;
    }

    private static List<String> readPropertyNamesFromSource(Class<?> type) {
        List<String> names = new ArrayList<>();
        try {
            File file = ProjectFileManager.get().getFileForClass(type);
            if (!file.exists()) {
                return names;
            }
            String source = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            ParseResult<CompilationUnit> result = new JavaParser(
                    new ParserConfiguration().setLanguageLevel(Copilot.LANGUAGE_LEVEL)).parse(source);
            Optional<CompilationUnit> compilationUnit = result.getResult();
            if (compilationUnit.isEmpty()) {
                return names;
            }
            findTypeDeclaration(compilationUnit.get(), type).ifPresent(declaration -> {
                if (declaration instanceof RecordDeclaration record) {
                    record.getParameters().forEach(p -> names.add(p.getNameAsString()));
                }
                for (BodyDeclaration<?> member : declaration.getMembers()) {
                    if (member instanceof FieldDeclaration field && !field.isStatic()) {
                        field.getVariables().forEach(v -> names.add(v.getNameAsString()));
                    }
                }
            });
        } catch (IOException | RuntimeException e) {
            getLogger().debug("Unable to read the source of {}", type.getName(), e);
        }
        return names;
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(JavaRewriterUtil.class);
    }
}
