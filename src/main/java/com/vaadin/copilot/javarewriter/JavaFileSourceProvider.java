package com.vaadin.copilot.javarewriter;

import com.vaadin.copilot.KotlinUtil;
import com.vaadin.copilot.ProjectFileManager;
import com.vaadin.copilot.exception.CopilotException;
import com.vaadin.copilot.ide.CopilotIDEPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides component file data for files.
 * It is needed to properly handle creating and attaching components in one file with one source.
 * Otherwise we would parse and write the same file twice.
 */
public class JavaFileSourceProvider {
    /**
     * Every write made through this provider carries this label.
     */
    public static final String UNDO_LABEL = CopilotIDEPlugin.undoLabel("Java view update");
    private final Map<String, JavaSource> filePathJavaFileMap = new HashMap<>();
    private final boolean javaParserLexicalPreservation;

    public JavaFileSourceProvider() {
        this(false);
    }

    public JavaFileSourceProvider(boolean javaParserLexicalPreservation) {
        this.javaParserLexicalPreservation = javaParserLexicalPreservation;
    }

    /**
     * Gets or computes JavaSource from file. If file is already stored then an
     * instance of that is returned.
     *
     * @param file
     *            the file
     */
    public JavaSource getJavaSource(File file) throws IOException {
        // The cache is keyed by absolute path, so different File objects for one file share a
        // single JavaSource. The create and attach edits then land in the same parsed tree. A
        // cached instance is returned even if the file changed on disk, until clear() is called.
        if (filePathJavaFileMap.containsKey(file.getAbsolutePath())) {
            return filePathJavaFileMap.get(file.getAbsolutePath());
        }

        // The Kotlin check and the disk read happen only on a cache miss.
        KotlinUtil.throwIfKotlin(file);
        String fileContent = ProjectFileManager.get().readFile(file);

        JavaSource info = new JavaSource(file, fileContent, false, javaParserLexicalPreservation);
        filePathJavaFileMap.put(file.getAbsolutePath(), info);
        return info;
    }

    /**
     * Saves source java data from componentInfo.
     */
    public void saveComponentInfoSourceFiles(ComponentInfo componentInfo) {
        // When create and attach share one JavaSource, the second call sees isWritten() and skips
        // it, so the file is written once.
        componentInfo.componentCreateInfoOptional().ifPresent(componentCreateInfo -> {
            saveJavaSourceIfChanged(componentCreateInfo.getJavaSource());
        });
        componentInfo.componentAttachInfoOptional().ifPresent(componentAttachInfo -> {
            saveJavaSourceIfChanged(componentAttachInfo.getJavaSource());
        });
    }

    private void saveJavaSourceIfChanged(JavaSource javaSource) {
        // Unchanged sources are never written. setWritten runs only after a successful write, so a
        // failed write leaves the source eligible for a later save.
        if (javaSource.isChanged() && !javaSource.isWritten()) {
            String result = javaSource.getResult();
            try {
                ProjectFileManager.get().writeFile(javaSource.getFile(), UNDO_LABEL, result);
            } catch (IOException e) {
                throw new CopilotException("Unable to save Java source", e);
            }
            javaSource.setWritten(true);
        }
    }

    /**
     * Clears internal stored javaSource objects.
     */
    public void clear() {
        // After clearing, the next getJavaSource rereads and reparses the file from disk.
        filePathJavaFileMap.clear();
    }
}
