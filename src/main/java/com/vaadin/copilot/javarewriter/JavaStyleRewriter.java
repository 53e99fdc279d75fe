package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.vaadin.flow.dom.Style;
import com.vaadin.flow.shared.util.SharedUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class JavaStyleRewriter {

    /**
     * isDashSeparatedProperty is true for set("prop", value) calls; otherwise the property comes
     * from a typed setter name and is camel case.
     */
    public record StyleInfo(String property, String value, boolean isDashSeparatedProperty) {
    }

    public static List<StyleInfo> getStyles(ComponentInfo componentInfo) {
        List<MethodCallExpr> styleCalls = JavaRewriterUtil.findCalls(Style.class, componentInfo);

        return styleCalls.stream()
                .map(JavaStyleRewriter::extractStyle)
                .toList();
    }

    public static void setStyle(ComponentInfo componentInfo, String dashSeparatedProperty, String value) {
        List<MethodCallExpr> styleCalls = JavaRewriterUtil.findCalls(Style.class, componentInfo);

        // Filter place where current style property set
        List<MethodCallExpr> existingSetters = styleCalls.stream()
                .filter(methodCallExpr -> {
                    StyleInfo style = extractStyle(methodCallExpr);

                    if (style.isDashSeparatedProperty) {
                        return style.property().equals(dashSeparatedProperty);
                    } else {
                        // Typed setters give camel case, e.g. "backgroundColor" becomes
                        // "background-color" before comparing.
                        return SharedUtil.camelCaseToDashSeparated(style.property()).equals(dashSeparatedProperty);
                    }
                })
                .toList();

        // A null value means removal, which requires an existing setter.
        if (existingSetters.isEmpty()) {
            // No existing setter, so a new style call has to be added
            if (value == null) {
                throw new IllegalArgumentException(
                        "Unable to remove non-existing style " + dashSeparatedProperty + " from " + componentInfo);
            }
            MethodCallExpr newStylesCall = createStylesCall(dashSeparatedProperty, value);
            if (!styleCalls.isEmpty()) {
                MethodCallExpr lastStylesCall = styleCalls.get(styleCalls.size() - 1);
                // The statement gets the new call first, which detaches the old chain; setting the
                // scope afterwards reattaches it, e.g. getStyle().setColor("red") becomes
                // getStyle().setColor("red").setX(value).
                JavaRewriterUtil.findAncestorOrThrow(lastStylesCall, ExpressionStmt.class)
                        .setExpression(newStylesCall);
                newStylesCall.setScope(lastStylesCall);
            } else {
                // With no style calls yet, a getStyle() statement is added and then replaced by
                // getStyle().setX(value); the scope is a clone because the original node is the
                // one being replaced.
                MethodCallExpr getStyleCall = JavaRewriterUtil.addFunctionCall(componentInfo, "getStyle",
                        Collections.emptyList());
                newStylesCall.setScope(JavaRewriterUtil.clone(getStyleCall));
                getStyleCall.replace(newStylesCall);
            }
        } else {
            // Update the last setter of the property
            updateStyle(existingSetters.get(existingSetters.size() - 1), value);

        }
    }

    /**
     * Applies size changes, e.g. {"width": "100%", "min-height": null}. A property that the component type has a
     * String setter for (setWidth, setMinHeight, ...) is set or, for null, removed through that setter; any other
     * property is set as a style.
     *
     * @param componentInfo
     *            the component
     * @param changes
     *            dash separated property names and their new values, null to remove
     */
    public static void setSizing(ComponentInfo componentInfo, Map<String, String> changes) {
        JavaRewriter rewriter = new JavaRewriter();
        changes.forEach((property, value) -> {
            String setter = JavaRewriterUtil.getSetterName(SharedUtil.dashSeparatedToCamelCase(property),
                    componentInfo.type(), false);
            if (JavaRewriterUtil.hasSetterForType(componentInfo.type(), setter, String.class)) {
                if (value == null) {
                    rewriter.removeCalls(componentInfo, setter);
                } else {
                    rewriter.replaceOrAddCall(componentInfo, setter, value);
                }
            } else {
                setStyle(componentInfo, property, value);
            }
        });
    }

    private static MethodCallExpr createStylesCall(String dashSeparatedProperty, String value) {
        String camelCaseProperty = SharedUtil.dashSeparatedToCamelCase(dashSeparatedProperty);
        String setter = JavaRewriterUtil.getSetterName(camelCaseProperty, Style.class, false);

        // The typed setter is used only if Style has one taking a String, e.g. "font-size" becomes
        // fontSize; otherwise the generic set(property, value) is written.
        if (JavaRewriterUtil.hasSetterForType(Style.class, setter, String.class)) {
            return new MethodCallExpr(null, setter).addArgument(JavaRewriterUtil.toExpression(value));
        } else {
            return new MethodCallExpr(null, "set").addArgument(JavaRewriterUtil.toExpression(dashSeparatedProperty))
                    .addArgument(JavaRewriterUtil.toExpression(value));
        }
    }

    private static StyleInfo extractStyle(MethodCallExpr methodCallExpr) {
        String setter = methodCallExpr.getNameAsString();
        if (setter.equals("set")) {
            // String.valueOf turns an unresolvable argument into the text "null".
            String dashProperty = String
                    .valueOf(JavaRewriterUtil.fromExpression(methodCallExpr.getArgument(0), null));
            String value = String.valueOf(JavaRewriterUtil.fromExpression(methodCallExpr.getArgument(1), null));
            return new StyleInfo(dashProperty, value, true);
        }

        int argCount = methodCallExpr.getArguments().size();
        if (argCount != 1) {
            throw new IllegalArgumentException(
                    "Expected styles method call expression to have one argument but was " + argCount
                            + " for " + methodCallExpr);
        }

        Expression argument = methodCallExpr.getArgument(0);

        String value;
        if (argument.isFieldAccessExpr()) {
            String fieldName = argument.asFieldAccessExpr().getNameAsString();
            // Enum constants map to CSS values, e.g. Display.INLINE_BLOCK gives "inline-block".
            value = fieldName.replace("_", "-").toLowerCase();

        } else if (argument.isStringLiteralExpr()) {
            value = argument.asStringLiteralExpr().getValue();
        } else {
            throw new IllegalArgumentException("Unexpected argument type in style call: " + methodCallExpr);
        }

        String property = JavaRewriterUtil.getPropertyName(setter);

        return new StyleInfo(property, value, false);
    }

    /**
     * Null removes the call from the chain; for set(name, value) the value is the second argument.
     */
    static void updateStyle(MethodCallExpr methodCallExpr, Object value) {

        if (value == null) {
            JavaRewriterUtil.removeFromChainedStyleCall(methodCallExpr);
        } else if (methodCallExpr.getNameAsString().equals("set")) {
            methodCallExpr.getArgument(1).replace(JavaRewriterUtil.toExpression(value));
        } else {
            methodCallExpr.getArgument(0).replace(JavaRewriterUtil.toExpression(value));
        }

    }

}
