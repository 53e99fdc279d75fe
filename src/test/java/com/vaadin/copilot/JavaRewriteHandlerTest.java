/*
 * Exercises the single-component rewrite commands through the HostTestBase helpers, which address
 * a component by uiId and nodeId and read back the last recorded answer. A success answers under
 * the command name plus -response, while a failure comes back under the copilot- prefixed name
 * with error, errorMessage or errorStacktrace fields. Each test gets a fresh host and project
 * folder, so one test can edit or move sample sources without affecting the others. The last two
 * tests change the project on disk after the classes were compiled, to reach the out-of-sync
 * refusal and the Kotlin refusal.
 */
package com.vaadin.copilot;

import com.fasterxml.jackson.databind.JsonNode;
import com.example.views.HelloView;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;

import java.nio.file.Files;
import java.nio.file.Path;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rewrite commands that set a property, add a call, tell whether a property can be edited and copy a component,
 * through {@link Copilot}, on the example host's sample views.
 */
class JavaRewriteHandlerTest extends HostTestBase {

    @Test
    void setComponentPropertyWritesTheSetterValue() throws Exception {
        // The second child of the first sample view is the button, and its text property is
        // written into the Button constructor argument.
        JsonNode answer = send("set-component-property",
                "\"component\":" + ref(child(host.views.get(0), 1)) + ",\"property\":\"text\",\"value\":\"Greet me\"");
        assertEquals("set-component-property-response", lastCommand());
        assertEquals("r1", answer.get("reqId").asText());
        assertTrue(view("HelloView").contains("new Button(\"Greet me\")"));
    }

    @Test
    void addCallAddsTheCall() throws Exception {
        // The parameter is sent as Java source text, so it carries its own quotes, escaped once
        // for JSON and again for the Java string literal.
        send("add-call", "\"component\":" + ref(child(host.views.get(0), 0)) + ",\"func\":\"setPlaceholder\","
                + "\"parameter\":\"\\\"Type here\\\"\"");
        assertEquals("add-call-response", lastCommand());
        assertTrue(view("HelloView").contains("name.setPlaceholder(\"Type here\");"));
    }

    @Test
    void canBeEditedTellsLiteralFromTranslation() throws Exception {
        JsonNode literal = send("can-be-edited",
                "\"component\":" + ref(child(host.views.get(0), 0)) + ",\"propertyToCheck\":\"label\"");
        assertTrue(literal.get("canBeEdited").asBoolean());
        // The title inside the second view's toolbar gets its text from a translation, so the
        // answer marks it as not editable and as a translation.
        Component title = child(child(host.views.get(1), 0), 0);
        JsonNode translated = send("can-be-edited", "\"component\":" + ref(title) + ",\"propertyToCheck\":\"text\"");
        assertFalse(translated.get("canBeEdited").asBoolean());
        assertTrue(translated.get("isTranslation").asBoolean());
    }

    @Test
    void copyReturnsTheChildren() throws Exception {
        Component toolbar = child(host.views.get(1), 0);
        // copy takes componentId and uiId as separate fields instead of the reference object that
        // ref builds, so they are written out here.
        JsonNode answer = send("copy", "\"componentId\":" + toolbar.getElement().getNode().getId() + ",\"uiId\":"
                + host.ui.getUIId());
        // The component comes back as a JSON string inside the answer and has to be parsed a
        // second time.
        JsonNode component = MAPPER.readTree(answer.get("component").asText());
        assertEquals("HorizontalLayout", component.get("tag").asText());
        // The toolbar holds the title and the contact, and the contact, second, is the Button.
        assertEquals(2, component.get("children").size());
        assertEquals("Button", component.get("children").get(1).get("tag").asText());
    }

    @Test
    void unknownNodeGetsTheErrorResponse() throws Exception {
        // Node 9999 is not part of the UI here, so the lookup fails and the answer carries the
        // error text along with an exceptionReport.
        JsonNode answer = send("set-component-property",
                "\"component\":{\"uiId\":" + host.ui.getUIId() + ",\"nodeId\":9999},\"property\":\"text\",\"value\":\"x\"");
        assertEquals("copilot-set-component-property-response", lastCommand());
        assertEquals("r1", answer.get("reqId").asText());
        assertEquals("Failed to set component property", answer.get("error").asText());
        assertTrue(answer.has("exceptionReport"));
    }

    @Test
    void sourceChangedSinceCompileGetsTheOutOfSyncAnswer() throws Exception {
        Path source = host.projectFolder.resolve("src/main/java/com/example/views/HelloView.java");
        // Two extra blank lines shift every line of the source away from the line numbers recorded
        // when the view was compiled, and the answer reports the file as out of sync.
        Files.writeString(source, "\n\n" + Files.readString(source));
        JsonNode answer = send("set-component-property",
                "\"component\":" + ref(child(host.views.get(0), 1)) + ",\"property\":\"text\",\"value\":\"x\"");
        assertEquals("HelloView.java may be out of sync. Please recompile and deploy the file",
                answer.get("error").asText());
    }

    @Test
    void componentCreatedInKotlinFileIsRefused() throws Exception {
        // The sample view compiled as if from HelloView.kt, with its source renamed to match
        ClassWriter writer = new ClassWriter(0);
        // ASM changes only the SourceFile attribute, so the class keeps its code but names
        // HelloView.kt as its source.
        new ClassReader(HelloView.class.getName()).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitSource(String source, String debug) {
                super.visitSource("HelloView.kt", debug);
            }
        }, 0);
        byte[] bytes = writer.toByteArray();
        // The rewritten bytes need a child loader, because a class loader cannot define a second
        // class with the name HelloView already has in the test's own loader.
        var loader = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass(HelloView.class.getName(), bytes, 0, bytes.length);
            }
        };
        Component view;
        // Vaadin components are created and attached while the session is locked and the UI is
        // current; the finally block undoes both so that later sends start from the same state.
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
        // The Java file is moved, not copied, so the only source left for the class is the .kt
        // file.
        Files.move(host.projectFolder.resolve("src/main/java/com/example/views/HelloView.java"), kotlin);
        JsonNode answer = send("set-component-property",
                "\"component\":" + ref(child(view, 1)) + ",\"property\":\"text\",\"value\":\"x\"");
        assertEquals("copilot-set-component-property-response", lastCommand());
        // The refusal is recognised by the exception name in the first stack trace line, and the
        // whole answer is the failure message so a failed run shows what came back.
        assertTrue(answer.get("errorStacktrace").get(0).asText().contains("KotlinNotSupportedException"),
                answer.toString());
    }
}
