package com.vaadin.copilot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.copilot.example.ExampleHost;
import com.vaadin.flow.component.Component;

import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

/**
 * Tests that send commands to {@link Copilot} through a fresh example host, started without Spring.
 */
public abstract class HostTestBase {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    protected final ExampleHost host;

    /**
     * Started here, as JUnit makes a test instance for each test, so that subclasses can take the host's components
     * in their field initializers.
     */
    protected HostTestBase() {
        try {
            host = ExampleHost.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends {@code copilot-<command>} with reqId r1 and the given fields, and asserts that the plug-in handles it. */
    protected void post(String command, String fields) throws Exception {
        String data = fields.isEmpty() ? "" : "," + fields;
        assertTrue(host.send("{\"command\":\"copilot-" + command + "\",\"data\":{\"reqId\":\"r1\"" + data + "}}"));
    }

    /** As {@link #post}, for a command answered before it returns: gives back the answer's data. */
    protected JsonNode send(String command, String fields) throws Exception {
        post(command, fields);
        return lastAnswer();
    }

    protected JsonNode lastAnswer() {
        return MAPPER.valueToTree(host.messages.get(host.messages.size() - 1).data());
    }

    protected String lastCommand() {
        return host.messages.get(host.messages.size() - 1).command();
    }

    /** The client's reference to a component: its uiId and nodeId. */
    protected String ref(Component component) {
        return "{\"uiId\":" + host.ui.getUIId() + ",\"nodeId\":" + component.getElement().getNode().getId() + "}";
    }

    protected static Component child(Component parent, int index) {
        return parent.getChildren().skip(index).findFirst().orElseThrow();
    }

    /** The source of a sample view in the host's project folder. */
    protected String view(String name) throws Exception {
        return Files.readString(host.projectFolder.resolve("src/main/java/com/example/views/" + name + ".java"));
    }

    /** The data of the first answer named {@code command}, which the plug-in may send from another thread. */
    protected JsonNode await(String command) throws Exception {
        Callable<Optional<ExampleHost.Message>> find = () -> List.copyOf(host.messages).stream()
                .filter(message -> message.command().equals(command)).findFirst();
        waitFor(() -> find.call().isPresent());
        return (JsonNode) find.call().orElseThrow(() -> new AssertionError("No " + command + " in " + host.messages))
                .data();
    }

    /** Waits up to 30 seconds for a condition that another thread fulfils; the caller asserts it afterwards. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }
}
