package com.vaadin.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.copilot.example.ExampleHost;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaParserHandlerTest {

    private static ExampleHost.Message parse(String source) throws Exception {
        ExampleHost host = ExampleHost.start();
        String data = new ObjectMapper().writeValueAsString(Map.of("reqId", "7", "source", source));
        host.send("{\"command\":\"copilot-parse-properties\",\"data\":" + data + "}");
        return host.messages.get(host.messages.size() - 1);
    }

    @Test
    void fieldsGiveQualifiedTypesAndAnnotations() throws Exception {
        ExampleHost.Message answer = parse("""
                import java.util.List;
                class Person {
                    @Size(min = 1, max = 10) @Deprecated
                    private String firstName;
                    private List<String> tags;
                }""");
        assertEquals("parse-properties-response", answer.command());
        JsonNode data = (JsonNode) answer.data();
        assertEquals("7", data.get("reqId").asText());
        JsonNode name = data.get("properties").get(0);
        assertEquals("firstName", name.get("name").asText());
        assertEquals("First Name", name.get("humanFriendlyName").asText());
        assertEquals("java.lang.String", name.get("type").asText());
        JsonNode size = name.get("annotations").get(0);
        assertEquals("Size", size.get("name").asText());
        assertEquals(10, size.get("parameters").get("max").asInt());
        assertEquals("java.util.List", data.get("properties").get(1).get("type").asText());
    }

    @Test
    void recordGivesItsComponents() throws Exception {
        JsonNode properties = ((JsonNode) parse("record Point(int x, @Deprecated long y) {}").data()).get("properties");
        assertEquals(2, properties.size());
        assertEquals("long", properties.get(1).get("type").asText());
        assertEquals("Deprecated", properties.get(1).get("annotations").get(0).get("name").asText());
    }

    @Test
    void brokenSourceGetsErrorResponse() throws Exception {
        ExampleHost.Message answer = parse("class {");
        assertEquals("copilot-parse-properties-response", answer.command());
        assertTrue(((JsonNode) answer.data()).has("error"));
    }
}
