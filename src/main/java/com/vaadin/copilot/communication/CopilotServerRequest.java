package com.vaadin.copilot.communication;

import java.util.Map;

/**
 * A prompt sent to the copilot server.
 *
 * @param prompt   the user's prompt text
 * @param sources  the project sources the prompt is about, by project-relative path
 * @param metadata versions and identity of the caller (pro key or machine id)
 */
public record CopilotServerRequest(String prompt, Map<String, String> sources, Map<String, String> metadata) {
}
