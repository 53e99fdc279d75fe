package com.vaadin.copilot;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vaadin.base.devserver.DevToolsInterface;
import com.vaadin.copilot.exception.report.ExceptionReportCreator;
import com.vaadin.flow.internal.JacksonUtils;
import com.vaadin.flow.internal.JsonUtils;

import elemental.json.Json;
import elemental.json.JsonArray;
import elemental.json.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts error details into a response JSON object and optionally sends it to the client.
 */
public class ErrorHandler {

    public static final String ERROR_KEY = "error";
    public static final String ERROR_EXCEPTION_MESSAGE_KEY = "errorMessage";
    public static final String ERROR_STACKTRACE_KEY = "errorStacktrace";
    public static final String EXCEPTION_REPORT_KEY = "exceptionReport";

    /**
     * Returns an abbreviated stacktrace as a JSON array.
     *
     * @param e
     *            the exception
     * @return json array with stacktrace
     */
    public static JsonArray toJson(Exception e) {
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        // printStackTrace uses the platform line separator, so with "\r\n" each line keeps a
        // trailing "\r".
        String[] stack = sw.toString().split("\n");

        // AtomicBoolean because the lambda can only capture effectively final locals. The filter
        // is stateful and depends on the sequential stream visiting lines in order.
        AtomicBoolean include = new AtomicBoolean(true);
        // Example: "Ex: a", "\tat A", "\tat DebugWindowConnection.onMessage", "\tat B", "Caused
        // by: b", "\tat C" keeps "Ex: a", "\tat A", "Caused by: b" and "\tat C".
        Stream<String> filtered = Arrays.stream(stack).filter(s -> {

            if (s.contains("com.vaadin.base.devserver.DebugWindowConnection.onMessage")) {
                // from this point on, skip the remaining stack frames
                include.set(false);
            }
            if (!s.startsWith("\t")) {
                // a line that is not a stack frame starts a new exception
                // message, include it and the frames that follow
                include.set(true);
            }
            return include.get();
        });

        return filtered.map(Json::create).collect(JsonUtils.asArray());
    }

    public static void setError(JsonObject respData, String error) {
        respData.put(ERROR_KEY, error);
    }

    public static void setError(
        JsonObject respData,
        String error,
        Exception e
    ) {
        setError(respData, error);
        respData.put(ERROR_EXCEPTION_MESSAGE_KEY, e.getMessage());
        respData.put(ERROR_STACKTRACE_KEY, toJson(e));

        if (Copilot.isDevelopmentMode()) {
            // In Copilot development mode, additionally log the error with
            // stack trace
            getLogger().error("Stack trace because in Copilot development mode", e);
        }
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(ErrorHandler.class);
    }

    public static void sendErrorResponse(
        DevToolsInterface devToolsInterface,
        String command,
        JsonObject responseData,
        String error,
        Exception e
    ) {
        setError(responseData, error, e);
        // The message type is derived from the command, e.g. "parse-properties" gives
        // "copilot-parse-properties-response".
        devToolsInterface.send("copilot-" + command + "-response", responseData);
    }

    public static void sendErrorResponse(
        DevToolsInterface devToolsInterface,
        String command,
        ObjectNode responseData,
        String error,
        Exception e
    ) {
        sendErrorResponse(devToolsInterface, command, responseData, error, e, null);
    }

    /**
     * As {@link #sendErrorResponse(DevToolsInterface, String, JsonObject, String, Exception)} for a Jackson response,
     * with the report of the given creator, if any, under "exceptionReport".
     */
    public static void sendErrorResponse(
        DevToolsInterface devToolsInterface,
        String command,
        ObjectNode responseData,
        String error,
        Exception e,
        ExceptionReportCreator exceptionReportCreator
    ) {
        // As setError, in Jackson, where a missing message is JSON null
        responseData.put(ERROR_KEY, error);
        responseData.put(ERROR_EXCEPTION_MESSAGE_KEY, e.getMessage());
        responseData.set(ERROR_STACKTRACE_KEY, JacksonUtils.mapElemental(toJson(e)));
        if (Copilot.isDevelopmentMode()) {
            getLogger().error("Stack trace because in Copilot development mode", e);
        }
        if (exceptionReportCreator != null) {
            responseData.set(EXCEPTION_REPORT_KEY, JacksonUtils.getMapper().valueToTree(exceptionReportCreator.create()));
        }
        devToolsInterface.send("copilot-" + command + "-response", responseData);
    }

}
