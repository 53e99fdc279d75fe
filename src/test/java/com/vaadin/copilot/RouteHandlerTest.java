/*
 * Checks the route commands on the example host. get-routes lists the sample views with the source
 * file of each, and add-route writes a new Flow view and then refuses the same route a second
 * time. Both add-route calls use one host, so the second one sees the view the first created.
 */
package com.vaadin.copilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class RouteHandlerTest extends HostTestBase {

    @Test
    void getRoutesListsSampleRoutesWithTheirFiles() throws Exception {
        // get-routes needs no extra fields, and its answer arrives under server-routes instead of
        // a -response name.
        JsonNode routes = send("get-routes", "").get("routes");
        assertEquals("server-routes", lastCommand());
        // The list holds four routes, and the first one is HelloView at the root path.
        assertEquals(4, routes.size());
        JsonNode hello = routes.get(0);
        assertEquals("/", hello.get("path").asText());
        assertEquals("com.example.views.HelloView", hello.get("navigationTarget").asText());
        assertEquals(host.projectFolder.resolve("src/main/java/com/example/views/HelloView.java"),
                Path.of(hello.get("filename").asText()));
    }

    @Test
    void addRouteWritesFlowViewAndRefusesItTwice() throws Exception {
        // The route is given with a leading slash but written into @Route without it, and the
        // class name ContactUs is built from the path.
        String addRoute = "\"route\":\"/contact-us\",\"framework\":\"flow\",\"accesscontrol\":\"PERMIT_ALL\"";

        send("add-route", addRoute);
        assertEquals("add-route-response", lastCommand());
        ClassOrInterfaceDeclaration viewClass = StaticJavaParser.parse(view("ContactUs")).getClassByName("ContactUs")
                .orElseThrow();
        assertEquals("\"contact-us\"", viewClass.getAnnotationByName("Route").orElseThrow()
                .asSingleMemberAnnotationExpr().getMemberValue().toString());
        assertTrue(viewClass.isAnnotationPresent("PermitAll"));

        // The repeated route is refused with the prefixed error answer, which names the route
        // without its slash.
        JsonNode refusal = send("add-route", addRoute);
        assertEquals("copilot-add-route-response", lastCommand());
        assertEquals("Route already exists: contact-us", refusal.get("errorMessage").asText());
    }
}
