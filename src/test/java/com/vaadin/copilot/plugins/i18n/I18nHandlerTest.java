/*
 * Runs the translation commands through the test host against its sample views: the first view's
 * first child is a text field labelled Your name, and the second view holds a component whose text
 * uses the key about.title. Each test sends one command and checks the answer's command name, its
 * reqId and its content. Writing translations and setting properties also change files in the
 * project folder, which the tests read back.
 */
package com.vaadin.copilot.plugins.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.vaadin.copilot.HostTestBase;
import com.vaadin.flow.component.Component;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The translation commands through {@link com.vaadin.copilot.Copilot}, on the example host's sample views.
 */
class I18nHandlerTest extends HostTestBase {

    @Test
    void writtenTranslationsAreReadBack() throws Exception {
        // Sends one existing key with a new value and one new key; about.contact is left out, so
        // reading it back as Contact us shows the write merges into the file instead of replacing
        // it.
        JsonNode written = send("write-translations", "\"translations\":{\"about.title\":\"About us\",\"hello.x\":\"X\"}");
        assertEquals("copilot-translations-file-written", lastCommand());
        assertFalse(written.has("error"));

        JsonNode answer = send("get-translations", "");
        assertEquals("copilot-translations", lastCommand());
        assertEquals("r1", answer.get("reqId").asText());
        assertEquals("About us", answer.get("translations").get("about.title").asText());
        assertEquals("Contact us", answer.get("translations").get("about.contact").asText());
        assertEquals("X", answer.get("translations").get("hello.x").asText());
        // translationsFiles maps each file name to its text, so the new key must appear there as a
        // properties line.
        assertTrue(answer.get("translationsFiles").get("translations.properties").asText().contains("hello.x=X"));
    }

    @Test
    void setTranslatablePropertiesRewritesTheLabelAndAddsTheKey() throws Exception {
        // Targets the first child of the first view, puts the key hello.name on its label, and
        // sends the key's translation in the same request.
        JsonNode answer = send("set-translatable-properties", "\"components\":[{\"component\":"
                + ref(child(host.views.get(0), 0)) + ",\"properties\":[{\"name\":\"label\",\"key\":\"hello.name\"}]}],"
                + "\"translations\":{\"hello.name\":\"Your name\"}");
        assertEquals("copilot-translatable-properties-set", lastCommand());
        assertFalse(answer.has("error"), answer.toString());
        // The literal label in the view's source must be replaced by a getTranslation call with
        // the new key.
        assertTrue(view("HelloView").contains("new TextField(getTranslation(\"hello.name\"))"));
        assertTrue(Files.readString(host.projectFolder.resolve("src/main/resources/vaadin-i18n/translations.properties"))
                .contains("hello.name=Your name"));
    }

    @Test
    void getTranslatablePropertiesListsValuesAndKeys() throws Exception {
        JsonNode literal = send("get-translatable-properties", "\"component\":" + ref(child(host.views.get(0), 0)));
        assertEquals("copilot-translatable-properties-get", lastCommand());
        // A property that still holds a literal is listed with its value, while one that already
        // uses a key is listed with the key and no value.
        assertEquals("[{\"name\":\"label\",\"value\":\"Your name\"}]", literal.get("properties").toString());

        Component title = child(child(host.views.get(1), 0), 0);
        JsonNode translated = send("get-translatable-properties", "\"component\":" + ref(title));
        assertEquals("[{\"name\":\"text\",\"key\":\"about.title\"}]", translated.get("properties").toString());
    }

    @Test
    void unknownComponentSetsTheErrorFlag() throws Exception {
        // Node id 9999 names no component in the UI, yet the handler still answers under the usual
        // command name and reqId, only with error set to true.
        JsonNode answer = send("get-translatable-properties",
                "\"component\":{\"uiId\":" + host.ui.getUIId() + ",\"nodeId\":9999}");
        assertEquals("copilot-translatable-properties-get", lastCommand());
        assertEquals("r1", answer.get("reqId").asText());
        assertTrue(answer.get("error").asBoolean());
    }
}
