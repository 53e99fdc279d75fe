package com.vaadin.copilot.rewriter;

import java.util.Locale;

/**
 * Whether a component given to a template method is added to its current arguments or replaces them.
 */
public enum AddReplace {
    ADD,
    REPLACE;

    /**
     * Case-insensitive; Locale.ENGLISH keeps upper-casing independent of the default locale,
     * e.g. a Turkish dotted i. Null gives null and unknown names throw
     * IllegalArgumentException from valueOf.
     */
    public static AddReplace find(String str) {
        if (str == null) {
            return null;
        }
        return valueOf(str.toUpperCase(Locale.ENGLISH));
    }
}
