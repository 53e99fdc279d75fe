package com.vaadin.copilot.customcomponent;

import com.vaadin.copilot.JavaReflectionUtil;
import com.vaadin.copilot.ProjectFileManager;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouterLayout;

import java.io.File;
import java.util.Optional;

/**
 * Tells custom components apart from other classes. A custom component is a named component class whose source is
 * in the project and that is neither a route target nor a router layout, e.g. a {@code Composite} made for reuse in
 * views.
 */
public class CustomComponents {

    private CustomComponents() {
        // Only static helpers
    }

    /**
     * Returns whether the named class is a custom component.
     *
     * @param className
     *            the fully qualified class name
     * @return true for a custom component class, false for any other class or a class that cannot be loaded
     */
    public static boolean isCustomComponent(String className) {
        try {
            return getCustomComponentInfo(JavaReflectionUtil.getClass(className)).isPresent();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Returns the custom component information for the given class.
     *
     * @param type
     *            the class
     * @return the information, or empty if the class is not a custom component
     */
    public static Optional<CustomComponent> getCustomComponentInfo(Class<?> type) {
        if (!Component.class.isAssignableFrom(type) || type.isAnonymousClass() || type.isLocalClass()
                || type.isAnnotationPresent(Route.class) || RouterLayout.class.isAssignableFrom(type)) {
            return Optional.empty();
        }
        File sourceFile = ProjectFileManager.get().getFileForClass(type);
        if (!sourceFile.exists()) {
            return Optional.empty();
        }
        return Optional.of(new CustomComponent(type, sourceFile));
    }
}
