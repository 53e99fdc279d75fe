package com.vaadin.copilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.vaadin.copilot.example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class RouteHandlerTest {

    @Test
    void getRoutesListsSampleRoutesWithTheirFiles() throws Exception {
        ExampleHost host = ExampleHost.start();
        assertTrue(host.send("{\"command\":\"copilot-get-routes\",\"data\":{\"reqId\":\"1\"}}"));

        ExampleHost.Message message = host.messages.get(0);
        assertEquals("server-routes", message.command());
        JsonNode routes = ((JsonNode) message.data()).get("routes");
        assertEquals(4, routes.size());
        JsonNode hello = routes.get(0);
        assertEquals("/", hello.get("path").asText());
        assertEquals("com.example.views.HelloView", hello.get("navigationTarget").asText());
        assertEquals(host.projectFolder.resolve("src/main/java/com/example/views/HelloView.java"),
                Path.of(hello.get("filename").asText()));
    }

    @Test
    void addRouteWritesFlowViewAndRefusesItTwice() throws Exception {
        ExampleHost host = ExampleHost.start();
        String addRoute = "{\"command\":\"copilot-add-route\",\"data\":{\"reqId\":\"2\",\"route\":\"/contact-us\","
                + "\"framework\":\"flow\",\"accesscontrol\":\"PERMIT_ALL\"}}";

        assertTrue(host.send(addRoute));
        assertEquals("add-route-response", host.messages.get(0).command());
        Path view = host.projectFolder.resolve("src/main/java/com/example/views/ContactUs.java");
        ClassOrInterfaceDeclaration viewClass = StaticJavaParser.parse(Files.readString(view))
                .getClassByName("ContactUs").orElseThrow();
        assertEquals("\"contact-us\"", viewClass.getAnnotationByName("Route").orElseThrow()
                .asSingleMemberAnnotationExpr().getMemberValue().toString());
        assertTrue(viewClass.isAnnotationPresent("PermitAll"));

        assertTrue(host.send(addRoute));
        ExampleHost.Message refusal = host.messages.get(1);
        assertEquals("copilot-add-route-response", refusal.command());
        assertEquals("Route already exists: contact-us", ((JsonNode) refusal.data()).get("errorMessage").asText());
    }
}
