package com.vaadin.copilot.exception;

import com.vaadin.copilot.rewriter.SourceLanguage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thrown when Copilot is asked to perform an operation on a source file in a
 * language it does not support.
 */
public class UnsupportedSourceLanguageException extends CopilotException implements CopilotErrorCode {

    /** Wire error code. */
    public static final String ERROR_CODE = "unsupported-source-language";

    private final SourceLanguage language;
    private final String operation;

    public UnsupportedSourceLanguageException(SourceLanguage language, String operation) {
        // The message is built by a static method because it must be ready before the super
        // constructor runs.
        this(buildMessage(language, operation), language, operation);
    }

    /**
     * Lets a subclass supply its own message and still carry the same structured error fields
     * ({@code language}, {@code operation} in {@link #getErrorDetails()}).
     */
    protected UnsupportedSourceLanguageException(String message, SourceLanguage language, String operation) {
        super(message);
        this.language = language;
        this.operation = operation;
    }

    private static String buildMessage(SourceLanguage language, String operation) {
        // Both arguments may be null; each falls back to generic wording rather than printing
        // "null".
        String languageName = language == null ? "this language" : language.displayName();
        if (operation == null) {
            return "Copilot does not support this action for " + languageName + " sources yet";
        }
        return "Copilot does not support \"" + operation + "\" for " + languageName + " sources yet";
    }

    /** The unsupported language, or {@code null} if it could not be determined. */
    public SourceLanguage getLanguage() {
        return language;
    }

    /** The operation that was blocked, e.g. an attribute change name. */
    public String getOperation() {
        return operation;
    }

    /** {@inheritDoc} */
    @Override
    public String getErrorCode() {
        return ERROR_CODE;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getErrorDetails() {
        // Filled through a LinkedHashMap because Map.of rejects nulls; a field that is null is
        // left out, so the details may be empty.
        Map<String, String> details = new LinkedHashMap<>();
        if (language != null) {
            details.put("language", language.wireName());
        }
        if (operation != null) {
            details.put("operation", operation);
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so
        // insertion order is not kept.
        return Map.copyOf(details);
    }
}
