package com.vaadin.copilot;

import com.vaadin.copilot.exception.CopilotException;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the clients of the copilot server (the AI and user info service). The server's address
 * is given by the system property {@value #SERVER_URL_PROPERTY}, for example
 * {@code -Dcopilot.serverUrl=http://127.0.0.1:8411}.
 */
public abstract class CopilotServerClient {

    /**
     * The system property that names the base URL of the copilot server.
     */
    public static final String SERVER_URL_PROPERTY = "copilot.serverUrl";

    /**
     * Gets the URI of a query path on the copilot server.
     *
     * @param path the query path, for example {@code stream}
     * @return the URI of the path under the server's base URL
     * @throws CopilotException if no server address is set
     */
    protected URI getQueryURI(String path) {
        String base = System.getProperty(SERVER_URL_PROPERTY);
        if (base == null || base.isBlank()) {
            throw new CopilotException(
                    "No copilot server address is set: set the system property " + SERVER_URL_PROPERTY);
        }
        return URI.create(base.endsWith("/") ? base : base + "/").resolve(path);
    }

    /**
     * Writes an object as JSON for a request body.
     *
     * @param object the object to write
     * @return the JSON text
     */
    protected String writeAsJsonString(Object object) {
        return CopilotJacksonUtils.writeValueAsString(object);
    }

    protected Logger getLogger() {
        return LoggerFactory.getLogger(getClass());
    }
}
