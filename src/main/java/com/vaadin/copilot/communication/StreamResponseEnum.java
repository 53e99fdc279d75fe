package com.vaadin.copilot.communication;

/**
 * The stages of a streamed answer, each with the status text shown to the user.
 */
public enum StreamResponseEnum {
    PROCESSING("Processing the prompt"), POST_PROCESS("Applying the changes"), ERROR("Error");

    private final String message;

    StreamResponseEnum(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
