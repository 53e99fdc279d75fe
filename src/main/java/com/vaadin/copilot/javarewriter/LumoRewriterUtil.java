/*
 * Edits theme-variant and CSS class-name calls on components, and writes Lumo class names as
 * LumoUtility constants looked up by reflection. The theme helpers pick calls whose scope text
 * contains "getThemeList". They then drop matching string-literal arguments, or whole set(...)
 * statements. The class-name helpers add arguments to an existing addClassNames call made after
 * the last setClassName, or insert a new call. They also remove Lumo class names, whether these
 * are written as constants or as strings. Constant lookups read static String fields of
 * LumoUtility and its nested classes, either one nested class at a time or by walking all of them
 * recursively.
 */
package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.vaadin.copilot.JavaReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Util class to update lumo utility relative operations.
 */
public class LumoRewriterUtil {

    private static final String addClassName = "addClassName";
    private static final String addClassNames = "addClassNames";
    private static final String setClassName = "setClassName";
    /**
     * The three call names that define a component's class names, used to filter the component's
     * method call statements.
     */
    private static final List<String> classNameMethods = List.of(addClassName, addClassNames, setClassName);

    /**
     * Removes, from every getThemeList add/addAll call, each string-literal argument that starts
     * with the prefix. Arguments that are not literals are kept even if their text would match.
     */
    public static void removeThemeArgStartsWith(List<MethodCallExpr> methodCallStatements,
            String startsWith) {
        List<MethodCallExpr> themeAddCalls = getThemeAddCalls(methodCallStatements);

        for (MethodCallExpr addCall : themeAddCalls) {
            // We got the add with argument, now lets remove the argument
            List<Expression> argsToRemove = addCall.getArguments().stream()
                    .filter(f -> f.isStringLiteralExpr()
                            && f.asStringLiteralExpr().asString().startsWith(startsWith))
                    .collect(Collectors.toList());

            JavaRewriterUtil.removeArgumentCalls(addCall, argsToRemove, true);
        }
    }

    /**
     * Removes the whole statement of each getThemeList().set(...) call whose first argument is the
     * literal argName. The scope is matched by text containment, so any scope mentioning
     * getThemeList qualifies.
     */
    public static void removeSetThemeArgs(List<MethodCallExpr> methodCallExprList, String argName) {
        List<MethodCallExpr> themeSetCalls = methodCallExprList.stream().filter(methodCallExpr -> methodCallExpr.getScope().isPresent())
                .filter(methodCallExpr -> methodCallExpr.getScope().get().toString().contains("getThemeList"))
                .filter(methodCallExpr -> methodCallExpr.getNameAsString().equals("set")).toList();

        for (MethodCallExpr methodCallExpr : themeSetCalls) {
            if (!methodCallExpr.getArguments().isEmpty()) {
                Expression argument = methodCallExpr.getArgument(0);
                if (argument.isStringLiteralExpr() && argument.asStringLiteralExpr().asString().equals(argName)) {
                    JavaRewriterUtil.removeStatement(methodCallExpr);
                }
            }
        }

    }

    /**
     * Like removeThemeArgStartsWith, but only literals that exactly equal one of args are removed.
     */
    public static void removeThemeArgs(List<MethodCallExpr> methodCallStatements,
            List<String> args) {
        List<MethodCallExpr> themeAddCalls = getThemeAddCalls(methodCallStatements);

        for (MethodCallExpr addCall : themeAddCalls) {
            // We got the add with argument, now lets remove the argument
            List<Expression> argsToRemove = addCall.getArguments().stream()
                    .filter(f -> f.isStringLiteralExpr()
                            && args.contains(f.asStringLiteralExpr().asString()))
                    .collect(Collectors.toList());

            JavaRewriterUtil.removeArgumentCalls(addCall, argsToRemove, true);
        }
    }

    /**
     * Returns false only when an anonymous component cannot be extracted into a variable.
     * Otherwise it reports whether the arguments were added to the source.
     */
    public static boolean addClassNameWithArgs(ComponentInfo component, List<Expression> arguments) {
        MethodCallExpr methodClassExpr;

        if (component.routeConstructor() != null) {
            methodClassExpr = new MethodCallExpr();
        } else if (component.isAnonymousComponent()) {
            // For an inline component, the expression is first moved into a local variable. A new
            // addClassName(...) statement is then placed directly after that declaration at index
            // + 1. Existing class-name calls are not consulted in this case.
            var extractInlineVariableResult = JavaRewriterUtil.extractInlineVariableToLocalVariable(component);

            if (extractInlineVariableResult == null) {
                return false;
            }

            MethodCallExpr addClassNameCall = new MethodCallExpr(new NameExpr(extractInlineVariableResult.newVariableName()), addClassName);

            arguments.forEach(addClassNameCall::addArgument);
            extractInlineVariableResult.blockStmt().addStatement(extractInlineVariableResult.index() + 1, addClassNameCall);
            return true;

        } else {
            // A local variable name takes precedence over a field name.
            String varName = component.localVariableName() != null ? component.localVariableName()
                    : component.fieldName();
            methodClassExpr = new MethodCallExpr(new NameExpr(varName), addClassName);
        }

        arguments.forEach(methodClassExpr::addArgument);

        // Prefer adding the arguments to an existing addClassNames call

        List<MethodCallExpr> methodCallStatements = JavaRewriterUtil.findMethodCallStatements(component);
        // A setClassName call replaces all earlier class names,
        // so only the calls after the last setClassName are relevant
        List<MethodCallExpr> classNameMethodCalls = methodCallStatements.stream()
                .filter(f -> classNameMethods.contains(f.getNameAsString()))
                .toList();

        // Scans backwards for the last setClassName. For example, [addClassName, setClassName,
        // addClassNames] keeps only [addClassNames]. With no setClassName, the list stays whole.
        for (int i = classNameMethodCalls.size() - 1; i >= 0; i--) {
            if (classNameMethodCalls.get(i).getNameAsString().equals(setClassName)) {
                classNameMethodCalls = classNameMethodCalls.subList(i + 1, classNameMethodCalls.size());
                break;
            }
        }

        // Any addClassNames call in the kept range receives all the new arguments.
        Optional<MethodCallExpr> addClassNamesOptional = classNameMethodCalls.stream()
                .filter(f -> f.getNameAsString().equals(addClassNames))
                .findAny();

        if (addClassNamesOptional.isPresent()) {
            arguments.forEach(arg -> addClassNamesOptional.get().addArgument(arg));
            return true;
        } else {
            // Otherwise a new addClassNames call is inserted after the last call. The method
            // reports success when that insertion returns a node.
            return JavaRewriterUtil.addAfterLastFunctionCall(methodCallStatements, addClassNames,
                    arguments.toArray(Expression[]::new)) != null;
        }
    }

    // Removes the class names of the given Lumo utility classes from addClassName, addClassNames and setClassName calls
    public static void removeClassNameArgs(ComponentInfo component, String... lumoUtilityClassNames) {
        List<String> classNameDefinitionMethodNames = List.of(addClassName, addClassNames, setClassName);
        List<MethodCallExpr> methodCallStatements = JavaRewriterUtil.findMethodCallStatements(component);

        List<MethodCallExpr> classNameDefinitionMethods = methodCallStatements.stream()
                .filter(f -> classNameDefinitionMethodNames.contains(f.getNameAsString()))
                .toList();

        List<Expression> argsWillBeRemoved = new ArrayList<>();

        // Collects both the constant and the string form of every class in each named LumoUtility
        // nested class, so all of them are stripped.
        for (String lumoUtilityClassName : lumoUtilityClassNames) {
            argsWillBeRemoved.addAll(getPossibleLumoUtilityMethodArgExpressions(lumoUtilityClassName));
        }

        JavaRewriterUtil.removeArgumentCalls(classNameDefinitionMethods, argsWillBeRemoved, true);
    }

    /**
     * Creates {@code owner.addClassNames(...)} for the given class names, writing each class name
     * that a LumoUtility constant has as that constant, e.g. "p-m flex" gives
     * {@code owner.addClassNames(LumoUtility.Padding.MEDIUM, LumoUtility.Display.FLEX)}, and imports
     * LumoUtility.
     *
     * @param owner the component expression
     * @param value the class names, separated by white space, or a collection of class names
     * @param compilationUnit the compilation unit to add the import to
     * @return the call, or null when no class name has a LumoUtility constant (or LumoUtility is
     *         not available)
     */
    public static Expression createAddClassNameExprUsingLumoVariables(Expression owner, Object value,
            CompilationUnit compilationUnit) {
        // A string is split on runs of white space after trimming. A collection is stringified
        // with its nulls dropped. Any other type, or no non-empty name, yields null.
        List<String> classNames = new ArrayList<>();
        if (value instanceof String string) {
            classNames.addAll(List.of(string.trim().split("\\s+")));
        } else if (value instanceof Collection<?> collection) {
            collection.stream().filter(Objects::nonNull).map(Object::toString).forEach(classNames::add);
        } else {
            return null;
        }
        classNames.removeIf(String::isEmpty);
        if (classNames.isEmpty()) {
            return null;
        }
        Map<String, String> constants;
        try {
            constants = getLumoConstantsByValue();
        } catch (RuntimeException e) {
            // LumoUtility is not on the class path
            return null;
        }
        // Returns null when no name has a constant, leaving the caller free to write the names
        // another way.
        boolean anyConstant = classNames.stream().anyMatch(constants::containsKey);
        if (!anyConstant) {
            return null;
        }
        MethodCallExpr addClassNamesCall = new MethodCallExpr(owner, addClassNames);
        for (String className : classNames) {
            String constant = constants.get(className);
            if (constant != null) {
                // Splits at the last dot: "LumoUtility.Padding.MEDIUM" becomes NameExpr
                // "LumoUtility.Padding" with field "MEDIUM". Names without a constant stay as
                // string literals in their original order, and the import is added only once a
                // call is built.
                int lastDot = constant.lastIndexOf('.');
                addClassNamesCall.addArgument(
                        new FieldAccessExpr(new NameExpr(constant.substring(0, lastDot)), constant.substring(lastDot + 1)));
            } else {
                addClassNamesCall.addArgument(new StringLiteralExpr(className));
            }
        }
        addLumoUtilityImport(compilationUnit);
        return addClassNamesCall;
    }

    /**
     * Maps each class name value of the LumoUtility constants to the constant as written in code,
     * e.g. "p-m" to "LumoUtility.Padding.MEDIUM". The first constant found for a value wins.
     */
    private static Map<String, String> getLumoConstantsByValue() {
        // LinkedHashMap keeps the walk order, which together with putIfAbsent decides which
        // constant wins for a shared value.
        Map<String, String> constants = new LinkedHashMap<>();
        Class<?> lumoUtility = JavaReflectionUtil.getClass("com.vaadin.flow.theme.lumo.LumoUtility");
        collectLumoConstants(lumoUtility, "LumoUtility", constants);
        return constants;
    }

    /**
     * Depth-first walk: first the static String fields of this class, then each nested class, with
     * its simple name appended to the prefix. An IllegalAccessException skips just that field.
     */
    private static void collectLumoConstants(Class<?> clazz, String prefix, Map<String, String> constants) {
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                try {
                    constants.putIfAbsent((String) field.get(null), prefix + "." + field.getName());
                } catch (IllegalAccessException e) {
                    // Not a public constant
                }
            }
        }
        for (Class<?> inner : clazz.getDeclaredClasses()) {
            collectLumoConstants(inner, prefix + "." + inner.getSimpleName(), constants);
        }
    }

    public static void addLumoUtilityImport(CompilationUnit compilationUnit) {
        JavaRewriterUtil.addImport(compilationUnit, "com.vaadin.flow.theme.lumo.LumoUtility");
    }

    // A utility class name can be given either as a LumoUtility field access or as a string
    private static List<Expression> getPossibleLumoUtilityMethodArgExpressions(String lumoInnerClassName) {
        // A BiMap from field name to class name value of one nested class, e.g. "MEDIUM" to "p-m"
        // for Padding.
        BiMap<String, String> utilityClasses = getLumoFieldsNameValueMap(lumoInnerClassName);
        List<Expression> lumoRelatedUtilityClasses = new ArrayList<>();
        lumoRelatedUtilityClasses.addAll(utilityClasses.keySet().stream()
                .map(arg -> new FieldAccessExpr(new NameExpr("LumoUtility." + lumoInnerClassName), arg))
                .toList());

        // class names may also be given as plain strings, so those are added too
        lumoRelatedUtilityClasses
                .addAll(utilityClasses.values().stream().map(StringLiteralExpr::new).toList());
        return lumoRelatedUtilityClasses;
    }

    /**
     * Uses the inverse map to turn class name values into field names, e.g. "p-m" into
     * LumoUtility.Padding.MEDIUM. Values with no field in this nested class are dropped.
     */
    public static List<Expression> getLumoMethodArgExpressions(String lumoInnerClassName, List<String> classNames) {
        BiMap<String, String> classKeyValueMap =
                getLumoFieldsNameValueMap(lumoInnerClassName);

        return classNames.stream().map(classKeyValueMap.inverse()::get)
                .filter(Objects::nonNull)
                .map(arg -> new FieldAccessExpr(new NameExpr("LumoUtility." + lumoInnerClassName), arg))
                .map(k -> (Expression) k)
                .toList();
    }

    /**
     * Results are concatenated per nested class in the given order, so one class name may appear
     * once for each nested class that defines it.
     */
    public static List<Expression> getLumoMethodArgExpressions(List<String> lumoInnerClassNames,
            List<String> classNames) {
        List<Expression> expressions = new ArrayList<>();
        for (String lumoInnerClassName : lumoInnerClassNames) {
            expressions.addAll(getLumoMethodArgExpressions(lumoInnerClassName, classNames));
        }
        return expressions;
    }

    private static BiMap<String, String> getLumoFieldsNameValueMap(String innerClassName) {
        try {
            HashBiMap<String, String> map = HashBiMap.create();
            // The "$" form is the binary name of the nested class.
            Class<?> lumoUtilityClazz = JavaReflectionUtil
                    .getClass("com.vaadin.flow.theme.lumo.LumoUtility$" + innerClassName);

            for (Field declaredField : lumoUtilityClazz.getDeclaredFields()) {
                String name = declaredField.getName();
                String value = (String) declaredField.get(null);
                // HashBiMap.put throws IllegalArgumentException when two fields share the same
                // value, because values must be unique.
                map.put(name, value);
            }

            return map;
        } catch (IllegalAccessException e) {
            // A field that cannot be read is reported as an IllegalArgumentException about the
            // nested class name.
            throw new IllegalArgumentException("There is no lumo utility field named " + innerClassName);
        }
    }

    /**
     * Selects add and addAll calls whose scope text contains "getThemeList", i.e. the calls that
     * set theme variants.
     */
    private static List<MethodCallExpr> getThemeAddCalls(List<MethodCallExpr> methodCallStatements) {
        return methodCallStatements.stream().filter(methodCallExpr -> methodCallExpr.getScope().isPresent())
                .filter(methodCallExpr -> methodCallExpr.getScope().get().toString().contains("getThemeList"))
                .filter(methodCallExpr -> methodCallExpr.getNameAsString().equals("add")
                        || methodCallExpr.getNameAsString().equals("addAll"))
                .collect(Collectors.toList());
    }
}
