package com.vaadin.copilot.ai;

import com.vaadin.base.devserver.DevToolsInterface;
import com.vaadin.copilot.exception.CopilotServerResponseException;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;

import io.netty.handler.timeout.ReadTimeoutException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers of {@link AICommandHandler} for the prompt's sources and for telling the client that a
 * prompt failed.
 */
public class AICommunicationUtil {

    /**
     * The key of the prompt message that lists the absolute paths of the Hilla (React) view files
     * that the prompt is about.
     */
    static final String KEY_SOURCES = "sources";

    private AICommunicationUtil() {
    }

    /**
     * Tells the client that the prompt cannot be sent, as there is neither a pro key nor a machine
     * id to send it with.
     *
     * @param data              the prompt message
     * @param devToolsInterface the devtools interface
     */
    public static void promptTextCannotCall(JsonObject data, DevToolsInterface devToolsInterface) {
        sendFailed(data, devToolsInterface, AIConstants.COPILOT_INTERNAL_ERROR,
                "Neither a pro key nor a machine id was found, so the prompt cannot be sent");
    }

    /**
     * Reads the Hilla source files that the prompt message lists.
     *
     * @param data the prompt message
     * @return a mutable map of absolute path to file content; empty when the message lists none
     */
    public static Map<String, String> getHillaSourceFiles(JsonObject data) {
        Map<String, String> sources = new HashMap<>();
        if (!data.hasKey(KEY_SOURCES)) {
            return sources;
        }
        JsonArray files = data.getArray(KEY_SOURCES);
        for (int i = 0; i < files.length(); i++) {
            Path file = Path.of(files.getString(i)).toAbsolutePath();
            try {
                sources.put(file.toString(), Files.readString(file, StandardCharsets.UTF_8));
            } catch (IOException e) {
                getLogger().error("Unable to read the Hilla source file {}", file, e);
            }
        }
        return sources;
    }

    /**
     * Tells the client that a prompt failed because of the given exception: the copilot server
     * did not answer in time, answered with an error status, or could not be queried.
     *
     * @param data              the prompt message
     * @param devToolsInterface the devtools interface
     * @param e                 the failure
     */
    public static void handlingExceptionsAndNotifyDevtoolsInterface(JsonObject data,
            DevToolsInterface devToolsInterface, Throwable e) {
        if (e instanceof ReadTimeoutException || e instanceof TimeoutException) {
            getLogger().error("The copilot server did not answer in time", e);
            sendFailed(data, devToolsInterface, AIConstants.COPILOT_CLIENT_TIMEOUT_ERROR,
                    "The copilot server did not answer in time");
        } else if (e instanceof CopilotServerResponseException responseException) {
            getLogger().error("The copilot server answered with an error", e);
            sendFailed(data, devToolsInterface, AIConstants.COPILOT_INTERNAL_ERROR,
                    "The copilot server answered with HTTP status " + responseException.getStatusCode());
        } else {
            getLogger().error("Error querying the copilot server", e);
            sendFailed(data, devToolsInterface, AIConstants.COPILOT_INTERNAL_ERROR,
                    "Error querying the copilot server: " + e.getMessage());
        }
    }

    private static void sendFailed(JsonObject data, DevToolsInterface devToolsInterface, int code,
            String message) {
        JsonObject responseData = Json.createObject();
        if (data.hasKey("reqId")) {
            responseData.put("reqId", data.getString("reqId"));
        }
        responseData.put("code", code);
        responseData.put("message", message);
        devToolsInterface.send("copilot-" + AIConstants.MESSAGE_PROMPT_FAILED, responseData);
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(AICommunicationUtil.class);
    }
}
