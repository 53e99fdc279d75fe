package com.vaadin.copilot.javarewriter;

import com.vaadin.copilot.javarewriter.exception.ComponentInfoNotFoundException;
import com.vaadin.copilot.rewriter.ComponentTypeAndSourceLocation;
import com.vaadin.flow.component.internal.ComponentTracker;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells whether the source of a component may have changed since the running class was compiled. When the rewriter
 * cannot find a component where the component tracker says it is, this is the likely cause, and the user is asked to
 * recompile rather than shown an error report.
 */
public class SourceSyncChecker {

    /**
     * Whether the source file named by the exception is newer than the compiled class that created the component.
     *
     * @param exception the exception for the component that was not found
     * @return true if the source was modified after the class was compiled, false if not or if it cannot be told
     */
    public boolean maybeOutOfSync(ComponentInfoNotFoundException exception) {
        ComponentTypeAndSourceLocation location = exception.getComponentTypeAndSourceLocation();
        if (location == null || location.javaFile().isEmpty()) {
            return false;
        }
        File sourceFile = location.javaFile().get();
        String className = location.createLocationInProject().map(ComponentTracker.Location::className)
                .orElse(location.type() == null ? null : location.type().getName());
        if (className == null || !sourceFile.exists()) {
            return false;
        }
        File classFile = findClassFile(className, location);
        if (classFile == null) {
            return false;
        }
        return sourceFile.lastModified() > classFile.lastModified();
    }

    private File findClassFile(String className, ComponentTypeAndSourceLocation location) {
        ClassLoader classLoader = location.type() != null && location.type().getClassLoader() != null
                ? location.type().getClassLoader()
                : Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            return null;
        }
        URL resource = classLoader.getResource(className.replace('.', '/') + ".class");
        if (resource == null || !"file".equals(resource.getProtocol())) {
            return null;
        }
        try {
            File file = Path.of(resource.toURI()).toFile();
            return file.exists() ? file : null;
        } catch (URISyntaxException | IllegalArgumentException e) {
            getLogger().debug("Unable to locate the class file of {}", className, e);
            return null;
        }
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(SourceSyncChecker.class);
    }
}
