package com.vaadin.copilot.rewriter;

import java.io.File;
import java.util.Locale;
import java.util.Optional;

/**
 * The languages of the view sources that the rewriters know about.
 */
public enum SourceLanguage {
    JAVA("Java", "java", ".java"),
    KOTLIN("Kotlin", "kotlin", ".kt");

    private final String displayName;
    private final String wireName;
    private final String extension;

    SourceLanguage(String displayName, String wireName, String extension) {
        this.displayName = displayName;
        this.wireName = wireName;
        this.extension = extension;
    }

    /** The name shown to the user, e.g. "Kotlin". */
    public String displayName() {
        return displayName;
    }

    /** The name sent to the client, e.g. "kotlin". */
    public String wireName() {
        return wireName;
    }

    /**
     * The language of the given source file by its extension; empty for a null file or an unknown extension.
     */
    public static Optional<SourceLanguage> forFile(File file) {
        if (file == null) {
            return Optional.empty();
        }
        String name = file.getName().toLowerCase(Locale.ENGLISH);
        for (SourceLanguage language : values()) {
            if (name.endsWith(language.extension)) {
                return Optional.of(language);
            }
        }
        return Optional.empty();
    }
}
