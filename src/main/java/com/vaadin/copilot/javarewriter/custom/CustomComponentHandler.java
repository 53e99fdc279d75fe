package com.vaadin.copilot.javarewriter.custom;

import com.vaadin.copilot.javarewriter.JavaComponent;

import java.util.List;
import java.util.Optional;

/**
 * Finds the {@link CustomComponentHandle} for a template component, if a special one is needed.
 */
public final class CustomComponentHandler {

    private static final List<CustomComponentHandle> HANDLES = List.of(new ProjectComponentHandle());

    private CustomComponentHandler() {
    }

    /**
     * The handle that writes the code for the given template component.
     *
     * @param component the template component
     * @return the handle, or empty when the generic template code is used
     */
    public static Optional<CustomComponentHandle> get(JavaComponent component) {
        if (component == null) {
            return Optional.empty();
        }
        return HANDLES.stream().filter(handle -> handle.canHandle(component)).findFirst();
    }
}
