package com.vaadin.copilot;

import com.vaadin.base.devserver.DevToolsInterface;

import elemental.json.JsonObject;

/**
 * Handler for messages from the copilot client. Implementations return false for commands they do
 * not recognise.
 */
public interface CopilotCommand {

    String KEY_REQ_ID = "reqId";
    /**
     * Cancel messages use "requestId", unlike the "reqId" key of ordinary requests.
     */
    String KEY_CANCEL_REQ_ID = "requestId";

    /**
     * Handle a message from the copilot client.
     * 
     * @param command
     *            a string identifier of the command
     * @param data
     *            a json object with associated data
     * @param devToolsInterface
     *            the DevTools interface for sending messages
     * @return true if this command handles the given message, false otherwise
     */
    boolean handleMessage(
        String command,
        JsonObject data,
        DevToolsInterface devToolsInterface
    );

    /**
     * Notification that new client has connected
     * 
     * @param devToolsInterface
     *            the DevTools interface for sending messages
     */
    default void handleConnect(DevToolsInterface devToolsInterface) {

    }

}
