package com.vaadin.copilot;

import java.nio.file.Path;
import java.util.List;

/**
 * Source folders of the project's modules.
 */
public class JavaSourcePathDetector {

    private JavaSourcePathDetector() {
        // Only the module record
    }

    /**
     * The Java source folders and resource folders of one module of the project; new files go into the first of
     * each.
     *
     * @param javaSourcePaths
     *            the Java source folders
     * @param resourcePaths
     *            the resource folders
     */
    public record ModuleInfo(List<Path> javaSourcePaths, List<Path> resourcePaths) {
    }
}
