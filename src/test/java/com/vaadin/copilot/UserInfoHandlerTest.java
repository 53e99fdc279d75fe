package com.vaadin.copilot;

import com.vaadin.copilot.example.ExampleHost;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * get-user-info and log-in with no pro key on the machine: the home folder is an empty one.
 */
public class UserInfoHandlerTest {

    private static String home;

    @BeforeAll
    static void emptyHome() throws Exception {
        home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("copilot-home").toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", home);
    }

    public static JsonNode await(ExampleHost host, String command) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            synchronized (host.messages) {
                for (ExampleHost.Message message : host.messages) {
                    if (message.command().equals(command)) {
                        return (JsonNode) message.data();
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + command + " in " + host.messages);
    }

    @Test
    void userInfoHasFlagsAndNoLicenceWithoutKey() throws Exception {
        ExampleHost host = ExampleHost.start();
        assertTrue(host.send("{\"command\":\"copilot-get-user-info\",\"data\":{\"reqId\":\"u1\"}}"));
        JsonNode info = await(host, "copilot-user-info");
        assertEquals("u1", info.get("reqId").asText());
        assertFalse(info.get("flowFeatureFlag").asBoolean());
        assertFalse(info.get("copilotI18nFeatureFlag").asBoolean());
        assertFalse(info.get("copilotExperimentalFeatureFlag").asBoolean());
        assertFalse(info.has("validLicense"));
        assertFalse(info.has("vaadiner"));
    }

    @Test
    void logInWithoutKeyAnswersLoginUrl() throws Exception {
        ExampleHost host = ExampleHost.start();
        assertTrue(host.send("{\"command\":\"copilot-log-in\",\"data\":{\"reqId\":\"l1\"}}"));
        JsonNode response = await(host, "log-in-resp");
        assertEquals("l1", response.get("reqId").asText());
        assertEquals("no-pro-key", response.get("reason").asText());
        assertTrue(response.get("loginUrl").asText().startsWith("https://"), response.get("loginUrl").asText());
    }
}
