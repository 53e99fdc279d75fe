package com.vaadin.copilot.rewriter;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;

/**
 * The languages of the view sources that the rewriters work on.
 */
public enum SourceLanguage {
    JAVA("Java", "java", ".java"), KOTLIN("Kotlin", "kotlin", ".kt");

    private final String displayName;
    private final String wireName;
    private final String extension;

    SourceLanguage(String displayName, String wireName, String extension) {
        this.displayName = displayName;
        this.wireName = wireName;
        this.extension = extension;
    }

    /** The name shown to the user. */
    public String displayName() {
        return displayName;
    }

    /** The name sent to the client. */
    public String wireName() {
        return wireName;
    }

    /**
     * The language of a source file, from its extension; empty for any other file.
     */
    public static Optional<SourceLanguage> forFile(File file) {
        return Arrays.stream(values()).filter(language -> file.getName().endsWith(language.extension)).findFirst();
    }
}
