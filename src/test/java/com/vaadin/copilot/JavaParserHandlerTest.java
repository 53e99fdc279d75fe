/*
 * Sends Java source through copilot-parse-properties and checks the property list in the answer:
 * each property's name, a human-friendly label, the type resolved to a qualified name, and its
 * annotations with their parameters. Each test reads the most recent answer, so parse has to run
 * before the checks that follow it.
 */
package com.vaadin.copilot;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaParserHandlerTest extends HostTestBase {

    /** Sends the source; a source that fails to parse is answered with the error and left to other handlers. */
    private JsonNode parse(String source) throws Exception {
        // The result of send is not asserted, because a source that fails to parse is passed on to
        // other handlers; only the recorded answer is checked.
        host.send("{\"command\":\"copilot-parse-properties\",\"data\":{\"reqId\":\"r1\",\"source\":"
                + MAPPER.writeValueAsString(source) + "}}");
        return lastAnswer();
    }

    @Test
    void fieldsGiveQualifiedTypesAndAnnotations() throws Exception {
        JsonNode data = parse("""
                import java.util.List;
                class Person {
                    @Size(min = 1, max = 10) @Deprecated
                    private String firstName;
                    private List<String> tags;
                }""");
        assertEquals("copilot-parse-properties-response", lastCommand());
        assertEquals("r1", data.get("reqId").asText());
        JsonNode name = data.get("properties").get(0);
        assertEquals("firstName", name.get("name").asText());
        // The camel-case name is split at its capital and its first letter raised, so firstName
        // becomes First Name.
        assertEquals("First Name", name.get("humanFriendlyName").asText());
        assertEquals("java.lang.String", name.get("type").asText());
        JsonNode size = name.get("annotations").get(0);
        assertEquals("Size", size.get("name").asText());
        assertEquals(10, size.get("parameters").get("max").asInt());
        // The type parameter is dropped and the type is qualified through the import, so
        // List<String> is reported as java.util.List.
        assertEquals("java.util.List", data.get("properties").get(1).get("type").asText());
    }

    @Test
    void recordGivesItsComponents() throws Exception {
        JsonNode properties = parse("record Point(int x, @Deprecated long y) {}").get("properties");
        assertEquals(2, properties.size());
        assertEquals("long", properties.get(1).get("type").asText());
        assertEquals("Deprecated", properties.get(1).get("annotations").get(0).get("name").asText());
    }

    @Test
    void brokenSourceGetsErrorResponse() throws Exception {
        JsonNode answer = parse("class {");
        // parse-properties answers under the same copilot- prefixed name whether it succeeds or
        // fails, so only the error field tells the two apart.
        assertEquals("copilot-parse-properties-response", lastCommand());
        assertTrue(answer.has("error"));
    }
}
