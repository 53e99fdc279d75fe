/*
 * Sends copilot-connect-to-service for the sample grid and checks the rewritten PeopleView, once
 * with Spring on the classpath and once without. Both tests build the same request through
 * connectGrid, which reads the first recorded message as the answer, so each test starts its own
 * host. The Spring case parses the saved view with JavaParser to find the injected constructor
 * parameter, the field that holds it and the setItems call that uses it. The other case checks
 * that the file keeps exactly its earlier text.
 */
package com.vaadin.copilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.vaadin.copilot.example.ExampleHost;
import com.vaadin.flow.component.Component;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * connect-to-service through {@link Copilot}: the sample's grid filled from its Spring service.
 */
class ConnectToServiceTest {

    private static final String PEOPLE_VIEW = "src/main/java/com/example/views/PeopleView.java";

    @Test
    void gridGetsTheServiceInjectedAndItsItemsFromIt() throws Exception {
        ExampleHost host = ExampleHost.start(null, true);
        JsonNode answer = connectGrid(host);

        assertEquals("connect-to-service-response", host.messages.get(0).command());
        assertEquals("r1", answer.get("reqId").asText());
        CompilationUnit view = StaticJavaParser.parse(host.projectFolder.resolve(PEOPLE_VIEW));
        ConstructorDeclaration constructor = view.findFirst(ConstructorDeclaration.class).orElseThrow();
        assertEquals("PersonService", constructor.getParameter(0).getTypeAsString());
        // The test does not fix the field's name: it finds the field by its PersonService type and
        // uses that name below to expect the setItems call on it.
        String field = view.findFirst(FieldDeclaration.class, f -> f.getElementType().asString().equals("PersonService"))
                .orElseThrow().getVariable(0).getNameAsString();
        assertTrue(view.toString().contains("import com.example.services.PersonService;"));
        // The rest of the line after the inserted parameter ends its own line
        assertTrue(Files.readString(host.projectFolder.resolve(PEOPLE_VIEW)).contains("\n) {\n"));
        VariableDeclarator grid = view.findFirst(VariableDeclarator.class, v -> v.getNameAsString().equals("people"))
                .orElseThrow();
        // The declarator's text holds only the name and the initializer, so the type is put in
        // front to compare against the whole declaration.
        assertEquals("Grid<Person> people = new Grid<>(Person.class)", grid.getType() + " " + grid);
        List<String> statements = constructor.getBody().getStatements().stream().map(Object::toString).toList();
        assertTrue(statements.contains("people.setItems(" + field + ".list());"), statements.toString());
        assertTrue(statements.contains("people.setColumns(\"name\", \"email\");"), statements.toString());
    }

    /** Runs in the surefire execution that leaves Spring out of the classpath (see the pom). */
    @Test
    @Tag("without-spring")
    void refusedOutsideSpring() throws Exception {
        ExampleHost host = ExampleHost.start();
        String before = Files.readString(host.projectFolder.resolve(PEOPLE_VIEW));
        JsonNode answer = connectGrid(host);

        // The refusal comes back under the copilot- prefixed name, while the success case above
        // answers with plain connect-to-service-response.
        assertEquals("copilot-connect-to-service-response", host.messages.get(0).command());
        assertEquals("Connecting to a service is only supported for Spring applications",
                answer.get("errorMessage").asText());
        // Comparing with the text read before the command shows that the refusal wrote nothing.
        assertEquals(before, Files.readString(host.projectFolder.resolve(PEOPLE_VIEW)));
    }

    private static JsonNode connectGrid(ExampleHost host) throws Exception {
        // The grid is the second child of the third sample view, so the stream skips one child.
        Component grid = host.views.get(2).getChildren().skip(1).findFirst().orElseThrow();
        // The return type is sent as a nested type descriptor: List with one type parameter,
        // Person, which has none of its own.
        String list = "{\"typeName\":\"java.util.List\",\"typeParameters\":[{\"typeName\":"
                + "\"com.example.services.Person\",\"typeParameters\":[]}]}";
        assertTrue(host.send("{\"command\":\"copilot-connect-to-service\",\"data\":{\"reqId\":\"r1\","
                + "\"componentId\":{\"uiId\":" + host.ui.getUIId() + ",\"nodeId\":"
                + grid.getElement().getNode().getId() + "},\"service\":{\"className\":"
                + "\"com.example.services.PersonService\",\"methodName\":\"list\",\"returnType\":" + list
                + ",\"parameters\":[]}}}"));
        // valueToTree turns whatever object the host recorded as data into a JsonNode, so callers
        // can read fields such as reqId and errorMessage.
        return new ObjectMapper().valueToTree(host.messages.get(0).data());
    }
}
