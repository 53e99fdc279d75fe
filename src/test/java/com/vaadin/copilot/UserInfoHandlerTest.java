/*
 * Runs the get-user-info and log-in commands through the test host with user.home swapped for a
 * new empty temporary folder. The swap happens once before all tests and is undone after all, so
 * both tests share that folder. The user info must report all three feature flags as false and
 * leave out the licence fields, while log-in must answer with a no-pro-key reason and an https
 * login URL.
 */
package com.vaadin.copilot;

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
class UserInfoHandlerTest extends HostTestBase {

    private static String home;

    @BeforeAll
    static void emptyHome() throws Exception {
        // Keeps the real home so restoreHome can put it back; the property is JVM-wide, so later
        // test classes would otherwise see the temporary folder.
        home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("copilot-home").toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", home);
    }

    @Test
    void userInfoHasFlagsAndNoLicenceWithoutKey() throws Exception {
        JsonNode info = send("get-user-info", "");
        assertEquals("copilot-user-info", lastCommand());
        assertEquals("r1", info.get("reqId").asText());
        assertFalse(info.get("flowFeatureFlag").asBoolean());
        assertFalse(info.get("copilotI18nFeatureFlag").asBoolean());
        assertFalse(info.get("copilotExperimentalFeatureFlag").asBoolean());
        // Without a key the answer leaves both fields out entirely rather than sending them as
        // false.
        assertFalse(info.has("validLicense"));
        assertFalse(info.has("vaadiner"));
    }

    @Test
    void logInWithoutKeyAnswersLoginUrl() throws Exception {
        post("log-in", "");
        JsonNode response = await("log-in-resp");
        assertEquals("r1", response.get("reqId").asText());
        assertEquals("no-pro-key", response.get("reason").asText());
        // The URL itself is the failure message, so a wrong value shows up in the report.
        assertTrue(response.get("loginUrl").asText().startsWith("https://"), response.get("loginUrl").asText());
    }
}
