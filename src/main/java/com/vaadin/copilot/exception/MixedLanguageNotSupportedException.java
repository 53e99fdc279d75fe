package com.vaadin.copilot.exception;

import com.vaadin.copilot.rewriter.SourceLanguage;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Thrown when a single operation spans files of different supported languages
 * (for example, changing an attribute on components in both a Java view and a Kotlin view).
 */
public class MixedLanguageNotSupportedException extends CopilotException implements CopilotErrorCode {

    /** Wire error code. */
    public static final String ERROR_CODE = "mixed-language-not-supported";

    private final String operation;
    private final Set<File> files;

    public MixedLanguageNotSupportedException(String operation, Collection<File> files) {
        super(buildMessage(operation, files));
        this.operation = operation;
        // Immutable copy; duplicate files collapse, and a null element makes this throw.
        this.files = Set.copyOf(files);
    }

    private static String buildMessage(String operation, Collection<File> files) {
        // File names are sorted so the message does not depend on collection order; equal names
        // from different directories both appear.
        String fileNames = files.stream().map(File::getName).sorted().collect(Collectors.joining(", "));
        String languageNames = languagesOf(files).stream()
                .map(SourceLanguage::displayName)
                .sorted()
                .collect(Collectors.joining(" and "));
        return "Copilot cannot \"" + operation + "\" across " + languageNames + " in one operation. Files involved: "
                + fileNames;
    }

    private static Set<SourceLanguage> languagesOf(Collection<File> files) {
        // Files whose language cannot be determined are dropped, so the result may hold fewer than
        // two languages.
        return files.stream()
                .map(SourceLanguage::forFile)
                .flatMap(Optional::stream)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The operation that spanned the languages, e.g. an attribute change name. */
    public String getOperation() {
        return operation;
    }

    /** The files spanning more than one language. */
    public Set<File> getFiles() {
        return files;
    }

    /** {@inheritDoc} */
    @Override
    public String getErrorCode() {
        return ERROR_CODE;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getErrorDetails() {
        // Map.of rejects null values, so a null operation makes this throw. Languages are
        // recomputed from the files on every call and joined sorted by wire name.
        return Map.of(
                "operation",
                operation,
                "languages",
                languagesOf(files).stream()
                        .map(SourceLanguage::wireName)
                        .sorted()
                        .collect(Collectors.joining(",")));
    }
}
