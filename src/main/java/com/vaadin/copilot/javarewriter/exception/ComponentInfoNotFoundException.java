package com.vaadin.copilot.javarewriter.exception;

import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;

/**
 * Thrown when the source code that creates or attaches a component cannot be found where the component tracker says it
 * is, e.g. because the source file was changed after it was compiled.
 */
public class ComponentInfoNotFoundException extends RuntimeException {

    private final transient ComponentTypeAndSourceLocation componentTypeAndSourceLocation;

    public ComponentInfoNotFoundException(ComponentTypeAndSourceLocation componentTypeAndSourceLocation,
            String message) {
        super(message);
        this.componentTypeAndSourceLocation = componentTypeAndSourceLocation;
    }

    /** The component whose source was not found. */
    public ComponentTypeAndSourceLocation getComponentTypeAndSourceLocation() {
        return componentTypeAndSourceLocation;
    }
}
