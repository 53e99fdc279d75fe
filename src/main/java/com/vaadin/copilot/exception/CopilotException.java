package com.vaadin.copilot.exception;

/**
 * An unchecked failure of a copilot operation, with a message for the user.
 */
public class CopilotException extends RuntimeException {

    public CopilotException(String message) {
        super(message);
    }

    public CopilotException(String message, Throwable cause) {
        super(message, cause);
    }

    public CopilotException(Throwable cause) {
        super(cause);
    }
}
