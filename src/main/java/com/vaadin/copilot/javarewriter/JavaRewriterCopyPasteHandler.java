package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.vaadin.copilot.customcomponent.CustomComponents;
import com.vaadin.copilot.exception.report.ExceptionReportCreator;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.copilot.rewriter.ConstructorAnalyzer;
import com.vaadin.flow.shared.util.SharedUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a component and its children from the sources into a {@link JavaComponent} template, so that it can be pasted
 * elsewhere through the add-template command.
 * <p>
 * The properties are those that the source sets: constructor arguments that a setter takes (e.g. the text of
 * {@code new Button("Save")}), single-argument setter calls such as {@code button.setEnabled(false)}, class names
 * and styles. Values that are not literals, e.g. translations or variables, are not copied. The children of a custom
 * component of the project are its own content and are not copied.
 */
public class JavaRewriterCopyPasteHandler {

    private static final String CLASS_NAME_PROPERTY = "className";
    private static final String STYLE_PROPERTY = "style";

    /**
     * Reads the component and, recursively, those of its children that are created in the project sources.
     *
     * @param javaFileSourceProvider the provider of the parsed sources
     * @param copiedComponent        the component to copy, with its children
     * @param exceptionReportCreator collects the component infos for an error report
     * @return the template of the component
     * @throws IOException if a source file cannot be read
     */
    public JavaComponent getCopiedJavaComponent(JavaFileSourceProvider javaFileSourceProvider,
            ComponentTypeAndSourceLocation copiedComponent, ExceptionReportCreator exceptionReportCreator)
            throws IOException {
        ComponentInfo componentInfo = new ComponentInfoFinder(javaFileSourceProvider, copiedComponent).find();
        exceptionReportCreator.addComponentInfo(componentInfo);

        Class<?> type = copiedComponent.type();
        Map<String, Object> props = readProperties(componentInfo);
        List<JavaComponent> children = new ArrayList<>();
        if (!CustomComponents.isCustomComponent(type.getName())) {
            for (ComponentTypeAndSourceLocation child : copiedComponent.children()) {
                if (child.createLocationInProject().isEmpty() || child.javaFile().isEmpty()) {
                    // Created by the parent component itself or by a library, not by the project code
                    continue;
                }
                children.add(getCopiedJavaComponent(javaFileSourceProvider, child, exceptionReportCreator));
            }
        }
        return new JavaComponent(type.getSimpleName(), type.getName(), props, children);
    }

    private Map<String, Object> readProperties(ComponentInfo componentInfo) {
        Map<String, Object> props = new LinkedHashMap<>();
        readConstructorProperties(componentInfo, props);
        if (componentInfo.routeConstructor() != null) {
            // A route class is copied as the component it extends, without what its own code does
            return props;
        }

        List<String> classNames = new ArrayList<>();
        for (MethodCallExpr call : JavaRewriterUtil.findMethodCallStatements(componentInfo)) {
            String name = call.getNameAsString();
            if (name.equals("addClassName") || name.equals("addClassNames") || name.equals("setClassName")) {
                if (name.equals("setClassName")) {
                    classNames.clear();
                }
                call.getArguments().stream().map(this::literalValue).flatMap(Optional::stream)
                        .map(Object::toString).forEach(classNames::add);
            } else if (name.startsWith("set") && name.length() > 3 && call.getArguments().size() == 1) {
                Optional<Object> value = literalValue(call.getArgument(0));
                String property = JavaRewriterUtil.getPropertyName(name);
                if (value.isPresent()) {
                    props.put(property, value.get());
                } else {
                    // A later setter that cannot be copied overrides the earlier value
                    props.remove(property);
                }
            }
        }
        if (!classNames.isEmpty()) {
            props.put(CLASS_NAME_PROPERTY, String.join(" ", classNames));
        }

        Map<String, String> styles = new LinkedHashMap<>();
        for (JavaStyleRewriter.StyleInfo style : readStyles(componentInfo)) {
            String property = style.isDashSeparatedProperty() ? style.property()
                    : SharedUtil.camelCaseToDashSeparated(style.property());
            styles.put(property, style.value());
        }
        if (!styles.isEmpty()) {
            props.put(STYLE_PROPERTY, styles);
        }
        return props;
    }

    private List<JavaStyleRewriter.StyleInfo> readStyles(ComponentInfo componentInfo) {
        try {
            return JavaStyleRewriter.getStyles(componentInfo);
        } catch (IllegalArgumentException e) {
            // Styles set through variables or expressions cannot be copied
            getLogger().debug("Styles of {} not copied", componentInfo.type().getName(), e);
            return List.of();
        }
    }

    private void readConstructorProperties(ComponentInfo componentInfo, Map<String, Object> props) {
        ObjectCreationExpr objectCreationExpr = componentInfo.getCreateInfoOrThrow().getObjectCreationExpr();
        if (objectCreationExpr == null) {
            return;
        }
        Optional<Constructor<?>> constructor = JavaRewriterUtil.findConstructor(componentInfo.type(),
                objectCreationExpr);
        if (constructor.isEmpty()) {
            return;
        }
        Map<Integer, String> mappings = ConstructorAnalyzer.get().getMappings(constructor.get());
        for (Map.Entry<Integer, String> mapping : mappings.entrySet()) {
            int index = mapping.getKey();
            if (index >= objectCreationExpr.getArguments().size()) {
                continue;
            }
            literalValue(objectCreationExpr.getArgument(index)).ifPresent(
                    value -> props.put(JavaRewriterUtil.getPropertyName(mapping.getValue()), value));
        }
    }

    /** The value of a literal expression, empty for expressions whose value is not known from the source. */
    private Optional<Object> literalValue(Expression expression) {
        if (!(expression.isLiteralExpr() || expression.isFieldAccessExpr() || expression.isUnaryExpr())) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(JavaRewriterUtil.fromExpression(expression, null));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(JavaRewriterCopyPasteHandler.class);
    }
}
