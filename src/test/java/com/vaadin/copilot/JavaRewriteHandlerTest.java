package com.vaadin.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.example.views.HelloView;
import com.vaadin.copilot.example.ExampleHost;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rewrite commands of issue 8 through {@link Copilot}, on the example host's sample views.
 */
class JavaRewriteHandlerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExampleHost host;

    @BeforeEach
    void start() throws Exception {
        host = ExampleHost.start();
    }

    @Test
    void setComponentPropertyWritesTheSetterValue() throws Exception {
        JsonNode answer = send("set-component-property",
                "\"component\":" + ref(helloChild(1)) + ",\"property\":\"text\",\"value\":\"Greet me\"");
        assertEquals("set-component-property-response", lastCommand());
        assertEquals("r1", answer.get("reqId").asText());
        assertTrue(view("HelloView").contains("new Button(\"Greet me\")"));
    }

    @Test
    void addCallAddsTheCall() throws Exception {
        send("add-call", "\"component\":" + ref(helloChild(0)) + ",\"func\":\"setPlaceholder\","
                + "\"parameter\":\"\\\"Type here\\\"\"");
        assertEquals("add-call-response", lastCommand());
        assertTrue(view("HelloView").contains("name.setPlaceholder(\"Type here\");"));
    }

    @Test
    void canBeEditedTellsLiteralFromTranslation() throws Exception {
        JsonNode literal = send("can-be-edited", "\"component\":" + ref(helloChild(0)) + ",\"propertyToCheck\":\"label\"");
        assertTrue(literal.get("canBeEdited").asBoolean());
        Component title = host.views.get(1).getChildren().findFirst().orElseThrow().getChildren().findFirst()
                .orElseThrow();
        JsonNode translated = send("can-be-edited", "\"component\":" + ref(title) + ",\"propertyToCheck\":\"text\"");
        assertFalse(translated.get("canBeEdited").asBoolean());
    }

    @Test
    void copyReturnsTheChildren() throws Exception {
        Component toolbar = host.views.get(1).getChildren().findFirst().orElseThrow();
        JsonNode answer = send("copy", "\"componentId\":" + nodeId(toolbar) + ",\"uiId\":" + host.ui.getUIId());
        JsonNode component = MAPPER.readTree(answer.get("component").asText());
        assertEquals("HorizontalLayout", component.get("tag").asText());
        assertEquals(2, component.get("children").size());
        assertEquals("Button", component.get("children").get(1).get("tag").asText());
    }

    @Test
    void unknownNodeGetsTheErrorResponse() throws Exception {
        JsonNode answer = send("set-component-property",
                "\"component\":{\"uiId\":" + host.ui.getUIId() + ",\"nodeId\":9999},\"property\":\"text\",\"value\":\"x\"");
        assertEquals("copilot-set-component-property-response", lastCommand());
        assertEquals("r1", answer.get("reqId").asText());
        assertEquals("Failed to set component property", answer.get("error").asText());
        assertTrue(answer.has("exceptionReport"));
    }

    @Test
    void componentCreatedInKotlinFileIsRefused() throws Exception {
        // The sample view compiled as if from HelloView.kt, with its source renamed to match
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(HelloView.class.getName()).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitSource(String source, String debug) {
                super.visitSource("HelloView.kt", debug);
            }
        }, 0);
        byte[] bytes = writer.toByteArray();
        var loader = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(HelloView.class.getName(), bytes, 0, bytes.length);
            }
        };
        Component view;
        host.session.lock();
        try {
            UI.setCurrent(host.ui);
            view = (Component) loader.define().getDeclaredConstructor().newInstance();
            host.ui.add(view);
        } finally {
            UI.setCurrent(null);
            host.session.unlock();
        }
        Path kotlin = host.projectFolder.resolve("src/main/kotlin/com/example/views/HelloView.kt");
        Files.createDirectories(kotlin.getParent());
        Files.move(host.projectFolder.resolve("src/main/java/com/example/views/HelloView.java"), kotlin);
        Component button = view.getChildren().skip(1).findFirst().orElseThrow();
        JsonNode answer = send("set-component-property",
                "\"component\":" + ref(button) + ",\"property\":\"text\",\"value\":\"x\"");
        assertEquals("copilot-set-component-property-response", lastCommand());
        assertTrue(answer.get("errorStacktrace").get(0).asText().contains("KotlinNotSupportedException"),
                answer.toString());
    }

    private JsonNode send(String command, String fields) throws Exception {
        assertTrue(host.send("{\"command\":\"copilot-" + command + "\",\"data\":{\"reqId\":\"r1\"," + fields + "}}"));
        return MAPPER.valueToTree(host.messages.get(host.messages.size() - 1).data());
    }

    private String lastCommand() {
        return host.messages.get(host.messages.size() - 1).command();
    }

    private Component helloChild(int index) {
        return host.views.get(0).getChildren().skip(index).findFirst().orElseThrow();
    }

    private String ref(Component component) {
        return "{\"uiId\":" + host.ui.getUIId() + ",\"nodeId\":" + nodeId(component) + "}";
    }

    private int nodeId(Component component) {
        return component.getElement().getNode().getId();
    }

    private String view(String name) throws Exception {
        return Files.readString(host.projectFolder.resolve("src/main/java/com/example/views/" + name + ".java"));
    }
}
