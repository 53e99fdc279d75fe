package com.vaadin.copilot.communication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * One JSON object of the copilot server's streamed answer.
 *
 * @param status  the stage the server is in
 * @param code    negative on an error
 * @param message a message for the user
 * @param changes the new content of the changed files, by project-relative path (in the
 *                {@link StreamResponseEnum#POST_PROCESS} answer)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record StreamResponse(StreamResponseEnum status, int code, String message, Map<String, String> changes) {
}
