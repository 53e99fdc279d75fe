/*
 * Drives prompt-text and prompt-cancel through the host against a CopilotServerStub on a free
 * loopback port. Its URL goes into the server URL system property before any test and is cleared
 * after all. The stub echoes the first source file back with the prompt appended as a comment,
 * answers with an ERROR of code -1 when the request has no sources, and answers 404 for any other
 * path. Each test checks which of these the handler turns into an ok or a failed message.
 */
package com.vaadin.copilot.ai;

import com.sun.net.httpserver.HttpServer;
import com.vaadin.copilot.CopilotServerClient;
import com.vaadin.copilot.HostTestBase;
import com.vaadin.copilot.stubs.CopilotServerStub;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * prompt-text and prompt-cancel against the stand-in copilot server in stubs/.
 */
class AICommandHandlerTest extends HostTestBase {

    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url then reads it back from the server's
        // address.
        server = CopilotServerStub.start(0);
        System.setProperty(CopilotServerClient.SERVER_URL_PROPERTY, CopilotServerStub.url(server));
    }

    @AfterAll
    static void stopServer() {
        System.clearProperty(CopilotServerClient.SERVER_URL_PROPERTY);
        server.stop(0);
    }

    private void prompt(String more) throws Exception {
        // The argument is spliced in after the text field, so a non-empty value must start with a
        // comma.
        post("prompt-text", "\"text\":\"Make it blue\"" + more);
    }

    @Test
    void promptWritesTheChangedFile() throws Exception {
        // With the UI id the request carries source files; the stub sorts them by name and returns
        // the first as the only change.
        prompt(",\"uiId\":" + host.ui.getUIId());
        JsonNode ok = await("copilot-prompt-ok");
        assertEquals("r1", ok.get("reqId").asText());
        Path file = host.projectFolder.resolve(ok.get("changes").get(0).asText());
        // the handler answers ok first and then writes the changes
        waitFor(() -> Files.readString(file).endsWith("\n// Make it blue\n"));
        // For a file holding S the stub returns S followed by a newline, "// Make it blue" and a
        // newline, so the written file must end with that suffix.
        assertTrue(Files.readString(file).endsWith("\n// Make it blue\n"));
    }

    @Test
    void errorAnswerFailsThePrompt() throws Exception {
        prompt(""); // no UI, so no source for the server to change
        JsonNode failed = await("copilot-prompt-failed");
        assertEquals("r1", failed.get("reqId").asText());
        // -1 is the code the stub puts in its ERROR answer, and the handler must pass it on
        // unchanged.
        assertEquals(-1, failed.get("code").asInt());
    }

    @Test
    void errorStatusFailsThePrompt() throws Exception {
        // Every path under the missing/ prefix is neither /stream nor /userInfo, so the stub
        // answers 404; the finally block restores the base URL because the property is shared by
        // every test in the class.
        System.setProperty(CopilotServerClient.SERVER_URL_PROPERTY, CopilotServerStub.url(server) + "missing/");
        try {
            prompt("");
            JsonNode failed = await("copilot-prompt-failed");
            assertEquals(AIConstants.COPILOT_INTERNAL_ERROR, failed.get("code").asInt());
            assertTrue(failed.get("message").asText().contains("404"), failed.get("message").asText());
        } finally {
            System.setProperty(CopilotServerClient.SERVER_URL_PROPERTY, CopilotServerStub.url(server));
        }
    }

    @Test
    void cancellingUnknownRequestFails() throws Exception {
        // No prompt has the id none, so the handler answers with cancel-failed and echoes that id.
        post("prompt-cancel", "\"requestId\":\"none\"");
        assertEquals("none", await("copilot-prompt-cancel-failed").get("requestId").asText());
    }
}
