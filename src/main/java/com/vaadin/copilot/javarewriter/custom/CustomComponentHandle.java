package com.vaadin.copilot.javarewriter.custom;

import com.vaadin.copilot.javarewriter.ComponentInfo;
import com.vaadin.copilot.javarewriter.InsertionPoint;
import com.vaadin.copilot.javarewriter.JavaComponent;
import com.vaadin.copilot.javarewriter.JavaRewriter;
import com.vaadin.copilot.javarewriter.JavaSource;

/**
 * Writes the code for a template component that the generic template code cannot write, see
 * {@link CustomComponentHandler}.
 */
public interface CustomComponentHandle {

    /**
     * Whether this handle writes the code for the given template component.
     *
     * @param component the template component
     * @return true if this handle is responsible for it
     */
    boolean canHandle(JavaComponent component);

    /**
     * Writes the statements that create the component and attach it.
     *
     * @param javaRewriter       the rewriter, used for attaching
     * @param component          the template component
     * @param insertionPoint     where the statements go
     * @param parent             the parent template component, or null for a top level component
     * @param layoutVariableName the name of the layout to add to, or of the reference component when inserting
     *                           before it; may be null
     * @param referenceComponent the reference component, may be null
     * @param options            the template options
     * @param javaSource         the source that is edited
     */
    void createComponentStatements(JavaRewriter javaRewriter, JavaComponent component, InsertionPoint insertionPoint,
            JavaComponent parent, String layoutVariableName, ComponentInfo referenceComponent,
            JavaRewriter.AddTemplateOptions options, JavaSource javaSource);
}
