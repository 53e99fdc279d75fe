package com.vaadin.copilot.exception;

import java.io.IOException;

/**
 * Thrown when Copilot server responds with a non-success HTTP status. The status code is
 * carried alongside the message.
 */
public class CopilotServerResponseException extends IOException {

    /**
     * Kept separately so callers can branch on the status without parsing the message text.
     */
    private final int statusCode;

    public CopilotServerResponseException(int statusCode, String body) {
        // The response body is appended verbatim, so the message can be as long as the body.
        super("Server returned HTTP status " + statusCode + ": " + body);
        this.statusCode = statusCode;
    }

    /** The HTTP status returned by the Copilot server. */
    public int getStatusCode() {
        return statusCode;
    }
}
