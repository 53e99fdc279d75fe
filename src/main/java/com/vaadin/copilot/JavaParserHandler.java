/*
 * Answers the "parse-properties" command by parsing the posted Java source and describing its
 * properties. Each property has a name, a human-friendly name, a resolved type and its annotations
 * with their parameter values. Field declarations take priority; only when the source has none are
 * the components of the first record used. The result is sent as
 * "copilot-parse-properties-response", and any exception, including a parse or type-resolution
 * failure, is reported through ErrorHandler.
 */
package com.vaadin.copilot;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.github.javaparser.ast.nodeTypes.NodeWithType;
import com.github.javaparser.resolution.types.ResolvedType;
import com.vaadin.base.devserver.DevToolsInterface;
import com.vaadin.copilot.javarewriter.JavaSource;
import com.vaadin.copilot.javarewriter.JavaRewriterUtil;
import com.vaadin.flow.internal.JsonUtils;
import com.vaadin.flow.shared.util.SharedUtil;

import elemental.json.Json;
import elemental.json.JsonObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for Java Parser related commands
 */
public class JavaParserHandler implements CopilotCommand {

    @Override
    public boolean handleMessage(
        String command,
        JsonObject data,
        DevToolsInterface devToolsInterface
    ) {
        if (command.equals("parse-properties")) {
            String reqId = data.getString("reqId");
            JsonObject respData = Json.createObject();
            respData.put("reqId", reqId);

            try {
                String content = data.getString("source");
                // Any exception thrown from parsing, type resolution or annotation collection is
                // caught below, so malformed source yields an error response instead of escaping.
                List<PropertyData> propertyData = handleParseProperties(
                    content
                );

                respData.put("properties", JsonUtils.listToJson(propertyData));
                devToolsInterface.send("copilot-" + command + "-response", respData);
                return true;
            } catch (Exception e) {
                getLogger().debug(
                    "Failed to parse properties for input {}",
                    data.toJson(),
                    e
                );
                ErrorHandler.sendErrorResponse(
                    devToolsInterface,
                    command,
                    respData,
                    "Failed to parse properties",
                    e
                );
                // The command still returns false after the error response has been sent.
                return false;
            }
        }
        return false;
    }

    public record AnnotationData(
        String name,
        Map<String, Object> parameters
    ) {
    }

    public record PropertyData(
        String name,
        String humanFriendlyName,
        String type,
        List<AnnotationData> annotations
    ) {
    }

    /**
     * Attempts to parse properties from a Java file.
     * 
     * @param source
     *            the source code to parse
     * @return a list of properties
     */
    static List<PropertyData> handleParseProperties(String source) {
        // Type names are resolved later with JavaParser's resolve(), so the parsed source must
        // have symbol resolution available. A type that cannot be resolved throws, and the whole
        // request fails.
        CompilationUnit cu = new JavaSource(null, source, true).getCompilationUnit();

        List<FieldDeclaration> fieldDeclarations = cu.findAll(
            FieldDeclaration.class
        );
        // Fields win over record components. A source with both a record and any field, including
        // a static field inside the record, returns only the fields.
        if (!fieldDeclarations.isEmpty()) {
            return parseFields(fieldDeclarations);
        }

        List<RecordDeclaration> records = cu.findAll(RecordDeclaration.class);
        if (!records.isEmpty()) {
            return parseRecord(records.get(0));
        }

        return Collections.emptyList();
    }

    private static List<PropertyData> parseFields(
        List<FieldDeclaration> fieldDeclarations
    ) {
        return fieldDeclarations.stream()
            .map(fieldDeclaration -> {
                // Only the first variable of each declaration is used, so "int a, b;" produces one
                // property, a.
                VariableDeclarator variable = fieldDeclaration.getVariable(0);
                return parse(variable, fieldDeclaration);
            })
            .toList();
    }

    private static <T extends NodeWithSimpleName<?> & NodeWithType<?, ?> & NodeWithAnnotations<?>> PropertyData parse(
        T node
    ) {
        // A record parameter carries its own annotations, so it serves as both the typed node and
        // the annotation source.
        return parse(node, node);
    }

    private static <T extends NodeWithSimpleName<?> & NodeWithType<?, ?>> PropertyData parse(
        T node,
        NodeWithAnnotations<?> nodeWithAnnotations
    ) {
        String name = node.getNameAsString();
        String humanFriendlyName = SharedUtil.camelCaseToHumanFriendly(name);
        ResolvedType type = node.getType().resolve();
        String typeName;
        // Reference types report their fully qualified name, for example "java.lang.String".
        // Primitives and other types use describe(), for example "int".
        if (type.isReferenceType()) {
            typeName = type.asReferenceType().getQualifiedName();
        } else {
            typeName = type.describe();
        }
        List<AnnotationData> annotationData = nodeWithAnnotations
            .getAnnotations()
            .stream()
            .map(JavaParserHandler::parseAnnotation)
            .toList();
        return new PropertyData(name, humanFriendlyName, typeName, annotationData);
    }

    private static List<PropertyData> parseRecord(RecordDeclaration record) {
        // Record components are returned in their declaration order.
        return record.getParameters().stream().map(JavaParserHandler::parse)
            .toList();
    }

    private static AnnotationData parseAnnotation(
        AnnotationExpr annotationExpr
    ) {
        // Normal annotations map each named pair to its value. A single-member annotation such as
        // @Size(5) is stored under the key "value", and a marker annotation gets an empty map.
        if (annotationExpr.isNormalAnnotationExpr()) {
            return new AnnotationData(
                annotationExpr.getNameAsString(),
                annotationExpr.asNormalAnnotationExpr()
                    .getPairs()
                    .stream()
                    .collect(
                        Collectors.toMap(
                            pair -> pair.getNameAsString(),
                            pair -> getValue(pair.getValue())
                        )
                    )
            );
        } else if (annotationExpr.isSingleMemberAnnotationExpr()) {
            return new AnnotationData(
                annotationExpr.getNameAsString(),
                Map.of(
                    "value",
                    getValue(annotationExpr.asSingleMemberAnnotationExpr().getMemberValue())
                )
            );
        } else {
            return new AnnotationData(
                annotationExpr.getNameAsString(),
                Map.of()
            );
        }
    }

    private static Object getValue(Expression value) {
        try {
            // Expressions that fromExpression cannot convert, signalled by
            // IllegalArgumentException, fall back to their source text. For example, a constant
            // reference like Limits.MAX is kept as the string "Limits.MAX".
            return JavaRewriterUtil.fromExpression(value, null);
        } catch (IllegalArgumentException e) {
            return value.toString();
        }
    }

    private Logger getLogger() {
        return LoggerFactory.getLogger(getClass());
    }

}
