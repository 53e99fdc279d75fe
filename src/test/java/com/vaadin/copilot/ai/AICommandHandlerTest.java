package com.vaadin.copilot.ai;

import com.sun.net.httpserver.HttpServer;
import com.vaadin.copilot.CopilotServerClient;
import com.vaadin.copilot.example.ExampleHost;
import com.vaadin.copilot.stubs.CopilotServerStub;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.vaadin.copilot.UserInfoHandlerTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * prompt-text and prompt-cancel against the stand-in copilot server in stubs/.
 */
class AICommandHandlerTest {

    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = CopilotServerStub.start(0);
        System.setProperty(CopilotServerClient.SERVER_URL_PROPERTY, CopilotServerStub.url(server));
    }

    @AfterAll
    static void stopServer() {
        System.clearProperty(CopilotServerClient.SERVER_URL_PROPERTY);
        server.stop(0);
    }

    private static String prompt(String reqId, String more) {
        return "{\"command\":\"copilot-prompt-text\",\"data\":{\"reqId\":\"" + reqId + "\",\"text\":\"Make it blue\"" + more
                + "}}";
    }

    @Test
    void promptWritesTheChangedFile() throws Exception {
        ExampleHost host = ExampleHost.start();
        assertTrue(host.send(prompt("p1", ",\"uiId\":" + host.ui.getUIId())));
        JsonNode ok = await(host, "copilot-prompt-ok");
        assertEquals("p1", ok.get("reqId").asText());
        String file = ok.get("changes").get(0).asText();
        // the handler answers ok first and then writes the changes
        for (int i = 0; i < 50 && !Files.readString(host.projectFolder.resolve(file)).endsWith("// Make it blue\n"); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(host.projectFolder.resolve(file)).endsWith("\n// Make it blue\n"));
    }

    @Test
    void errorAnswerFailsThePrompt() throws Exception {
        ExampleHost host = ExampleHost.start();
        assertTrue(host.send(prompt("p2", ""))); // no UI, so no source for the server to change
        JsonNode failed = await(host, "copilot-prompt-failed");
        assertEquals("p2", failed.get("reqId").asText());
        assertEquals(-1, failed.get("code").asInt());
    }

    @Test
    void errorStatusFailsThePrompt() throws Exception {
        ExampleHost host = ExampleHost.start();
        System.setProperty(CopilotServerClient.SERVER_URL_PROPERTY, CopilotServerStub.url(server) + "missing/");
        try {
            assertTrue(host.send(prompt("p3", "")));
            JsonNode failed = await(host, "copilot-prompt-failed");
            assertEquals(AIConstants.COPILOT_INTERNAL_ERROR, failed.get("code").asInt());
            assertTrue(failed.get("message").asText().contains("404"), failed.get("message").asText());
        } finally {
            System.setProperty(CopilotServerClient.SERVER_URL_PROPERTY, CopilotServerStub.url(server));
        }
    }

    @Test
    void cancellingUnknownRequestFails() throws Exception {
        ExampleHost host = ExampleHost.start();
        assertTrue(host.send("{\"command\":\"copilot-prompt-cancel\",\"data\":{\"reqId\":\"c1\",\"requestId\":\"none\"}}"));
        assertEquals("none", await(host, "copilot-prompt-cancel-failed").get("requestId").asText());
    }
}
