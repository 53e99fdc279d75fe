package com.vaadin.copilot.communication;

/**
 * Response codes of the copilot server. Errors are negative.
 */
public enum CopilotServerResponseCode {
    ERROR(-1), ERROR_REQUEST(-2), NOTHING(0), HILLA_REACT(1), FLOW(2), LOCAL(3);

    private final int code;

    CopilotServerResponseCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
