/*
 * Builds component information for a list of component source locations once, in the constructor,
 * then lets callers duplicate components, run a callback per component, and collect or save the
 * resulting sources. Each location that has a Java file is resolved through ComponentInfoFinder,
 * and the results are stored in a map keyed by location. Every later method looks components up in
 * that map. Duplication recurses into children and rewrites the parent's copied code so it refers
 * to the children's new names.
 */
package com.vaadin.copilot.javarewriter;

import com.github.javaparser.ast.expr.Expression;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.copilot.exception.CopilotException;
import com.vaadin.copilot.exception.report.ExceptionReportCreator;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Allows qualifying component duplications and then writing the resulting file modifications
 *
 * @deprecated Will be dropped or changed without further notice.
 */
@Deprecated(forRemoval = true)
public class JavaBatchRewriter {

    private final Map<ComponentTypeAndSourceLocation, ComponentInfo> components;
    private final JavaFileSourceProvider javaFileSourceProvider;

    public JavaBatchRewriter(JavaFileSourceProvider javaFileSourceProvider,
            List<ComponentTypeAndSourceLocation> componentLocations, ExceptionReportCreator exceptionReportCreator) {
        this.javaFileSourceProvider = javaFileSourceProvider;
        // Parse Java sources in current workspace to get information about components in the AST for further
        // manipulation if needed.
        var componentsInSource = componentLocations.stream()
            .filter(componentTypeAndSourceLocation -> componentTypeAndSourceLocation.javaFile().isPresent())
            .distinct();
        // distinct() matters because Collectors.toMap throws IllegalStateException on a repeated
        // key. Its iteration order, and so the order later seen by callbacks, is not specified.
        this.components = componentsInSource
            .collect(Collectors.toMap(component -> component, component -> {
                try {
                    return new ComponentInfoFinder(javaFileSourceProvider, component).find();
                } catch (IOException e) {
                    // Wrapping the exception means the first unreadable file aborts construction
                    // of the whole batch.
                    throw new CopilotException(e);
                }
            }));
        exceptionReportCreator.addComponentInfo(components.values().stream().toList());
    }

    public void duplicate(ComponentTypeAndSourceLocation componentSource) {
        var component = components.get(componentSource);
        // This is null both for locations never passed to the constructor and for those dropped
        // because they had no Java file.
        if (component == null) {
            throw new IllegalArgumentException("The component to be duplicated must be included in the "
                    + getClass().getSimpleName() + " constructor call");
        }

        if (component.routeConstructor() != null) {
            throw new IllegalArgumentException("Routes cannot be duplicated.");
        }

        // Only the top-level copy is duplicated with attachIt true. Child copies are passed false
        // and get wired in through the parent's copied calls instead.
        duplicateComponent(componentSource, component, true);
    }

    private JavaRewriter.DuplicateInfo duplicateComponent(ComponentTypeAndSourceLocation componentSource,
            ComponentInfo component, boolean attachIt) {
        var rewriter = new JavaRewriter();

        // Children missing from the map become null entries in this list, because Stream.toList
        // keeps nulls.
        var childrenInfoList = componentSource.children().stream().map(components::get).toList();

        var result = rewriter.duplicate(component, childrenInfoList, attachIt);

        // recursively find and duplicate inner components and map old names to new names accordingly wherever they are
        // mentioned (e.g. methods, etc)
        for (var child : componentSource.children()) {
            var childComponent = components.get(child);
            // Anonymous children are skipped, so no name remapping happens for them.
            if (childComponent != null && !childComponent.isAnonymousComponent()) {
                var childResult = duplicateComponent(child, childComponent, false);

                // replace old names with new names in result
                for (var entry : childResult.nameMapping().entrySet()) {

                    var oldName = entry.getKey();
                    var newName = entry.getValue();

                    // For example, if the child button is copied as button2, the parent's copied
                    // add(button) becomes add(button2).
                    result.childAddCalls().forEach(addCall -> {
                        rewriter.replaceCallParameter(addCall, oldName, newName);
                    });

                    // This handles a child attached through an object creation expression, such as
                    // one passed to the parent's constructor. It renames the child inside the
                    // copied parent's initializer or assigned value. The call throws if no attach
                    // call is found in the same file.
                    if (childComponent
                            .getAttachCallInSameFileOrThrow().getObjectCreationExpression() != null) {
                        if (result.variableDeclaration() != null
                                && result.variableDeclaration().getVariables().isNonEmpty()) {
                            // Only the first declared variable's initializer is inspected.
                            Expression initializer = result.variableDeclaration().getVariable(0).getInitializer().orElse(null);
                            if (initializer != null && initializer.isObjectCreationExpr()) {
                                rewriter.replaceCallParameter(initializer.asObjectCreationExpr(), oldName, newName);
                            }
                        } else if (result.assignExpr() != null && result.assignExpr().getValue() != null
                                && result.assignExpr().getValue().isObjectCreationExpr()) {
                            var parentObjectCreationExpr = result.assignExpr().getValue().asObjectCreationExpr();
                            rewriter.replaceCallParameter(parentObjectCreationExpr, oldName, newName);
                        }
                    }
                }
            }
        }

        return result;
    }

    public void forEachComponent(Callback cb) {
        components.forEach((source, component) -> {
            // Each component gets its own new rewriter instance.
            var javaRewriter = new JavaRewriter();
            cb.accept(source, component, javaRewriter);
        });
    }

    public Map<File, String> getResults() {
        var results = new LinkedHashMap<File, String>();
        for (var componentInfo : components.values()) {
            var file = componentInfo.getCreateLocationFileOrThrowIfNull();
            // When several components share a file, only the source of the first one reached is
            // used. LinkedHashMap keeps the files in first-seen order.
            if (!results.containsKey(file)) {
                // Throws if the component has no creation info.
                var result = componentInfo.componentCreateInfoOptional()
                        .orElseThrow(() -> new IllegalStateException("No component created for " + componentInfo))
                        .getJavaSource().getResult();
                results.put(file, result);
            }
        }
        return results;
    }

    public void writeResult() {
        components.values().forEach(javaFileSourceProvider::saveComponentInfoSourceFiles);
    }

    /**
     * Used by forEachComponent, which supplies the location, its resolved info and a fresh
     * JavaRewriter.
     */
    public interface Callback {
        void accept(ComponentTypeAndSourceLocation source, ComponentInfo component, JavaRewriter javaRewriter);

    }
}
