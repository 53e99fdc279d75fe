/*
 * Hands out one KotlinSource per absolute path, read through ProjectFileManager on first request
 * and reused afterwards. Edits accumulate on those cached sources, then saveChangedSources writes
 * the changed ones unless write mode has been switched off.
 */
package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.copilot.ProjectFileManager;
import com.vaadin.copilot.exception.CopilotException;
import com.vaadin.copilot.ide.CopilotIDEPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches the Kotlin files touched in one operation so repeated edits compose and each changed file is written once
 * through {@link ProjectFileManager}.
 */
public class KotlinFileSourceProvider {

    private static final String UNDO_LABEL = CopilotIDEPlugin.undoLabel("Kotlin view update");

    private final Map<String, KotlinSource> sourcesByPath = new HashMap<>();
    private boolean writeMode = true;

    public KotlinSource getSource(File file) throws IOException {
        // Keyed by absolute path, so two File objects naming the same file share one source and
        // its pending edits.
        KotlinSource cached = sourcesByPath.get(file.getAbsolutePath());
        if (cached != null) {
            return cached;
        }
        KotlinSource source = new KotlinSource(file, ProjectFileManager.get().readFile(file));
        sourcesByPath.put(file.getAbsolutePath(), source);
        return source;
    }

    public void saveChangedSources() {
        if (!writeMode) {
            return;
        }
        // The written flag keeps a repeated call from writing a source twice; with write mode off
        // nothing is written, yet changedSources still lists the changes.
        sourcesByPath.values().stream().filter(KotlinSource::isChanged).filter(s -> !s.isWritten())
                .forEach(this::save);
    }

    /**
     * The sources changed so far.
     */
    public List<KotlinSource> changedSources() {
        return sourcesByPath.values().stream().filter(KotlinSource::isChanged).toList();
    }

    private void save(KotlinSource source) {
        try {
            ProjectFileManager.get().writeFile(source.getFile(), UNDO_LABEL, source.getResult());
        } catch (IOException e) {
            // This unchecked exception stops the forEach, so sources after the failing one stay
            // unwritten.
            throw new CopilotException("Unable to save " + source.getFile().getName(), e);
        }
        // Set only after a successful write, so a failed source is retried on the next save.
        source.setWritten(true);
    }

    public void setWriteMode(boolean writeMode) {
        this.writeMode = writeMode;
    }
}
