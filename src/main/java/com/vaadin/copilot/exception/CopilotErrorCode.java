package com.vaadin.copilot.exception;

import java.util.Map;

/**
 * Implemented by exceptions that carry a machine-readable error code.
 */
public interface CopilotErrorCode {

    /** Machine-readable error code. */
    String getErrorCode();

    /** Structured detail for the error code; empty when there is nothing to add. */
    default Map<String, String> getErrorDetails() {
        // An immutable empty map; implementers override only when they have fields to report.
        return Map.of();
    }
}
