/*
 * Drives copilot-init-app and then copilot-init-app-add-devtools through one example host, and
 * checks the files each command writes into the host's project folder. Both commands work on that
 * folder, so the second one edits the pom the first left behind. Answers are read by their index
 * in host.messages, in the order the commands were sent.
 */
package com.vaadin.copilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vaadin.copilot.example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ApplicationInitializerTest {

    @Test
    void initAppOnSpringSampleAddsThemeAndViewAndDevtoolsOnce() throws Exception {
        // The later checks on Application.java and spring-boot-devtools expect the Spring sample,
        // so the host is started the same way as the Spring case of connect-to-service.
        ExampleHost host = ExampleHost.start(null, true);
        assertTrue(host.send("{\"command\":\"copilot-init-app\",\"data\":{\"reqId\":\"1\",\"framework\":\"flow\"}}"));

        JsonNode result = (JsonNode) host.messages.get(0).data();
        // The init result is the first recorded message, so the devtools answer below is the
        // second.
        assertEquals("copilot-init-app-result", host.messages.get(0).command());
        assertTrue(result.get("success").asBoolean());
        String application = Files.readString(host.projectFolder.resolve("src/main/java/com/example/Application.java"));
        assertTrue(application.contains("@Theme(\"my-theme\")"));
        assertTrue(application.contains("implements AppShellConfigurator"));
        Path homeView = host.projectFolder.resolve("src/main/java/com/example/views/HomeView.java");
        assertTrue(Files.readString(homeView).contains("@Route(\"\")"));

        assertTrue(host.send("{\"command\":\"copilot-init-app-add-devtools\",\"data\":{\"reqId\":\"2\"}}"));
        assertEquals("copilot-init-app-add-devtools-result", host.messages.get(1).command());
        assertFalse(((JsonNode) host.messages.get(1).data()).has(ErrorHandler.ERROR_KEY));
        String pom = Files.readString(host.projectFolder.resolve("pom.xml"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences: a pom that names the artifact once splits into 2 pieces, which
        // gives 1.
        assertEquals(1, pom.split("spring-boot-devtools", -1).length - 1);
        // right after the starter, in the project's own dependencies
        assertTrue(pom.indexOf("spring-boot-devtools") > pom.indexOf("<dependencies>"));
    }
}
