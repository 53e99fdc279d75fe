package com.vaadin.copilot.communication;

import java.util.Map;

/**
 * The outcome of a prompt: a {@link CopilotServerResponseCode} and the changed files.
 *
 * @param code    the response code, see {@link CopilotServerResponseCode#getCode()}
 * @param message a message for the user
 * @param changes the new content of the changed files, by project-relative path
 */
public record CopilotServerResponse(int code, String message, Map<String, String> changes) {
}
