package com.vaadin.copilot.ide;

import com.vaadin.copilot.ProjectFileManager;
import com.vaadin.copilot.example.ExampleHost;
import com.vaadin.copilot.stubs.StandInIde;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CopilotIDEPluginTest {

    @Test
    void writesAndOpensThroughTheStandInIde() throws Exception {
        ExampleHost host = ExampleHost.start();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (StandInIde ide = StandInIde.start(host.projectFolder, new PrintStream(printed, true))) {
            File file = host.projectFolder.resolve("src/main/java/com/example/views/BigView.java").toFile();
            String content = "// ä\n" + "class BigView {}\n".repeat(500_000);
            ProjectFileManager.get().writeFile(file, CopilotIDEPlugin.undoLabel("Big"), content);
            IdeUtils.openFile(file, 2);
            awaitPrinted(printed, "showInIde " + file.getAbsolutePath() + ":2");
            assertTrue(printed.toString().contains("write " + file.getAbsolutePath() + " (Copilot: Big)"));
            assertEquals(content, Files.readString(file.toPath()));
        } finally {
            host.service.destroy();
        }
    }

    @Test
    void rewriteReachesTheFileThroughTheStandInIde() throws Exception {
        ExampleHost host = ExampleHost.start();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (StandInIde ide = StandInIde.start(host.projectFolder, new PrintStream(printed, true))) {
            int button = host.views.get(0).getChildren().skip(1).findFirst().orElseThrow().getElement().getNode().getId();
            host.send("{\"command\":\"copilot-set-component-property\",\"data\":{\"reqId\":\"1\",\"component\":"
                    + "{\"uiId\":" + host.ui.getUIId() + ",\"nodeId\":" + button + "},\"property\":\"text\",\"value\":\"Hi\"}}");
            Path view = host.projectFolder.resolve("src/main/java/com/example/views/HelloView.java");
            awaitPrinted(printed, "write " + view);
            assertTrue(Files.readString(view).contains("new Button(\"Hi\")"));
        } finally {
            host.service.destroy();
        }
    }

    @Test
    void staleDotFileIsRemovedAndANewOneRead() throws Exception {
        ExampleHost host = ExampleHost.start();
        try {
            int port;
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = closed.getLocalPort();
            }
            Path dotFile = Files.writeString(host.projectFolder.resolve(".copilot-plugin"), "port=" + port + "\n");
            File file = host.projectFolder.resolve("Stale.txt").toFile();
            ProjectFileManager.get().writeFile(file, "Stale", "stale");
            assertFalse(Files.exists(dotFile));
            assertFalse(ProjectFileManager.get().getIdePlugin().isActive());
            try (StandInIde ide = StandInIde.start(host.projectFolder, new PrintStream(new ByteArrayOutputStream()))) {
                ProjectFileManager.get().writeFile(file, "Fresh", "fresh");
                for (int i = 0; i < 100 && !(file.exists() && Files.readString(file.toPath()).equals("fresh")); i++) {
                    Thread.sleep(50);
                }
                assertEquals("fresh", Files.readString(file.toPath()));
            }
        } finally {
            host.service.destroy();
        }
    }

    private static void awaitPrinted(ByteArrayOutputStream printed, String line) throws InterruptedException {
        for (int i = 0; i < 100 && !printed.toString().contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(printed.toString().contains(line), printed::toString);
    }
}
