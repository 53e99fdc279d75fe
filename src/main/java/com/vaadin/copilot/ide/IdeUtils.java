package com.vaadin.copilot.ide;

import com.vaadin.base.devserver.OpenInCurrentIde;
import com.vaadin.copilot.ProjectFileManager;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens project files in the user's IDE.
 */
public final class IdeUtils {

    private IdeUtils() {
    }

    /**
     * Opens a file at a line: through the IDE plug-in when it is active, else through the IDE that
     * runs the application. A failure is logged, not thrown.
     *
     * @param file
     *            the file to open
     * @param line
     *            the 1-based line to show
     */
    public static void openFile(File file, int line) {
        CopilotIDEPlugin plugin = ProjectFileManager.get().getIdePlugin();
        try {
            if (plugin.isActive()) {
                plugin.showInIde(file.getAbsolutePath(), line, 0);
            } else if (!OpenInCurrentIde.openFile(file, line)) {
                getLogger().warn("Unable to open {} in the IDE", file);
            }
        } catch (IOException | RuntimeException e) {
            getLogger().warn("Unable to open {} in the IDE", file, e);
        }
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(IdeUtils.class);
    }
}
