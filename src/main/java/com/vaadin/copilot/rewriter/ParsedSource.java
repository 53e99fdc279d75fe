package com.vaadin.copilot.rewriter;

import java.io.File;

/**
 * A parsed source file, or snippet, that a rewriter changes and that is written back once.
 */
public interface ParsedSource {

    /** The file the source was read from, or null for a snippet. */
    File getFile();

    /** The source as it was read. */
    String getSource();

    /** The source with the changes made so far. */
    String getResult();

    SourceLanguage getLanguage();

    boolean isChanged();

    boolean isWritten();

    void setWritten(boolean written);

    /** The first 1-based row that the changes touch, or -1 when nothing changed. */
    int getFirstModifiedRow();
}
