package com.vaadin.copilot.kotlinrewriter;

import com.vaadin.copilot.kotlinrewriter.psi.KotlinPsi;
import com.vaadin.copilot.rewriter.ParsedSource;
import com.vaadin.copilot.rewriter.SourceLanguage;
import com.vaadin.copilot.rewriter.TextEditBuffer;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.kotlin.psi.KtFile;

/**
 * A parsed file or snippet of Kotlin source.
 *
 * <p>
 * Rewriters read the syntax tree, register text edits and call
 * {@link #getResult()} to apply them once per file.
 */
public class KotlinSource implements ParsedSource {

    private final File file;
    private final String source;
    private final KtFile ktFile;

    private final TextEditBuffer edits = new TextEditBuffer();

    /**
     * The imports this rewrite added, kept so that the same import is added only
     * once per file.
     */
    private final Set<String> addedImports = new HashSet<>();

    private boolean written;
    private String result;

    public KotlinSource(File file, String source) {
        this.file = file;
        this.source = source;
        // Without a file, the text is parsed under a fixed snippet name.
        ktFile = KotlinPsi.parse(file != null ? file.getName() : "Snippet.kt", source);
    }

    KtFile getKtFile() {
        return ktFile;
    }

    TextEditBuffer getEdits() {
        return edits;
    }

    /**
     * Whether this rewrite has added an import.
     */
    boolean hasAddedAnImport() {
        return !addedImports.isEmpty();
    }

    /**
     * The imports this rewrite has added so far.
     */
    Set<String> importsAddedSoFar() {
        return Collections.unmodifiableSet(addedImports);
    }

    /** Notes that an import was just added, and whether it already had been. */
    boolean alreadyAddedImport(String qualifiedName) {
        // Set.add returns false for a name already present, so a true result means the import is a
        // duplicate.
        return !addedImports.add(qualifiedName);
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getResult() {
        // Applied once and cached; edits registered after the first call are not reflected in the
        // result.
        if (result == null) {
            result = edits.apply(source);
        }
        return result;
    }

    @Override
    public SourceLanguage getLanguage() {
        return SourceLanguage.KOTLIN;
    }

    @Override
    public boolean isChanged() {
        return !edits.isEmpty();
    }

    @Override
    public boolean isWritten() {
        return written;
    }

    @Override
    public void setWritten(boolean written) {
        this.written = written;
    }

    @Override
    public int getFirstModifiedRow() {
        // Rows are 1-based; -1 means no edit was registered.
        if (!isChanged()) {
            return -1;
        }

        String changed = getResult();
        int row = 1;
        int shared = Math.min(source.length(), changed.length());

        // Counts the newlines before the first differing character to get its row.
        for (int i = 0; i < shared; i++) {
            if (source.charAt(i) != changed.charAt(i)) {
                return row;
            }
            if (source.charAt(i) == '\n') {
                row++;
            }
        }
        // Source "a\nb" against result "a\nbc" shares its first three characters, so row 2 is
        // returned. Equal length with no difference gives -1, even though edits exist.
        return source.length() == changed.length() ? -1 : row;
    }
}
