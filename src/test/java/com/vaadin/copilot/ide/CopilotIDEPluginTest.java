package com.vaadin.copilot.ide;

import com.vaadin.copilot.HostTestBase;
import com.vaadin.copilot.ProjectFileManager;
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

class CopilotIDEPluginTest extends HostTestBase {

    /**
     * Shared with the StandInIde through an autoflushing PrintStream; the IDE's own thread writes
     * to it while the test polls its text.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Test
    void writesAndOpensThroughTheStandInIde() throws Exception {
        try (StandInIde ide = StandInIde.start(host.projectFolder, new PrintStream(printed, true))) {
            File file = host.projectFolder.resolve("src/main/java/com/example/views/BigView.java").toFile();
            // One comment line with ä plus 500,000 copies of a 17-character line, about 8.5
            // million characters, so the equality check below needs the whole content written in
            // UTF-8.
            String content = "// ä\n" + "class BigView {}\n".repeat(500_000);
            ProjectFileManager.get().writeFile(file, CopilotIDEPlugin.undoLabel("Big"), content);
            IdeUtils.openFile(file, 2);
            awaitPrinted("showInIde " + file.getAbsolutePath() + ":2");
            // The undo label built from "Big" must reach the IDE as "Copilot: Big".
            assertTrue(printed.toString().contains("write " + file.getAbsolutePath() + " (Copilot: Big)"));
            assertEquals(content, Files.readString(file.toPath()));
        }
    }

    @Test
    void staleDotFileIsRemovedAndANewOneRead() throws Exception {
        int port;
        // Binding to port 0 and closing at once yields a loopback port with nothing listening, so
        // the dot file points to a dead IDE.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Path dotFile = Files.writeString(host.projectFolder.resolve(".copilot-plugin"), "port=" + port + "\n");
        File file = host.projectFolder.resolve("Stale.txt").toFile();
        ProjectFileManager.get().writeFile(file, "Stale", "stale");
        assertFalse(Files.exists(dotFile));
        assertFalse(ProjectFileManager.get().getIdePlugin().isActive());
        try (StandInIde ide = StandInIde.start(host.projectFolder, new PrintStream(printed, true))) {
            ProjectFileManager.get().writeFile(file, "Fresh", "fresh");
            // The test polls until the new content appears rather than asserting at once.
            waitFor(() -> file.exists() && Files.readString(file.toPath()).equals("fresh"));
            assertEquals("fresh", Files.readString(file.toPath()));
        }
    }

    /** Waits for the stand-in IDE to print the line, after it has done the command's work. */
    private void awaitPrinted(String line) throws Exception {
        waitFor(() -> printed.toString().contains(line));
        assertTrue(printed.toString().contains(line), printed::toString);
    }
}
