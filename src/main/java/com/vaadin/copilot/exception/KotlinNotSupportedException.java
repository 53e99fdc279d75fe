package com.vaadin.copilot.exception;

import com.vaadin.copilot.rewriter.SourceLanguage;

/**
 * Thrown when an operation is attempted on a Kotlin source. Carries
 * {@code language=kotlin} as an {@link UnsupportedSourceLanguageException}.
 *
 * @deprecated use {@link UnsupportedSourceLanguageException} with
 * {@code SourceLanguage.KOTLIN} directly.
 */
@Deprecated
public class KotlinNotSupportedException extends UnsupportedSourceLanguageException {

    public KotlinNotSupportedException() {
        // Operation is null, so the message uses the generic wording and the details carry only
        // the language.
        super("The requested action is not supported for Kotlin", SourceLanguage.KOTLIN, null);
    }
}
