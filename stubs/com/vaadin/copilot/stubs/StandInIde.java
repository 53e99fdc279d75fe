// A stand-in IDE for trying the plug-in's IDE path here; it is not an IDE and no IDE plug-in.
// It listens on a free loopback port, writes the .copilot-plugin dot file (port, ide, version,
// supportedActions) into the project folder given, and reads one JSON {command, data} a connection:
// "write" writes data.content to data.file; "showInIde" prints the file and line; "undo" and "redo"
// print the files. Ctrl-C stops it and removes the dot file. Run:
//     mvn -q test-compile exec:java@stand-in-ide -Dexec.args=<project folder>
package com.vaadin.copilot.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * A stand-in IDE: the other end of the plug-in's IDE path. Tests start it with {@link #start}; the
 * command line runs it until stopped.
 */
public class StandInIde implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ServerSocket server;
    private final Path dotFile;
    private final PrintStream out;

    private StandInIde(Path projectFolder, PrintStream out) throws IOException {
        this.out = out;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        dotFile = projectFolder.resolve(".copilot-plugin");
        Properties props = new Properties();
        props.setProperty("port", String.valueOf(server.getLocalPort()));
        props.setProperty("ide", "stand-in");
        props.setProperty("version", "1.0");
        props.setProperty("supportedActions", "write,undo,redo,showInIde");
        try (Writer writer = Files.newBufferedWriter(dotFile, StandardCharsets.UTF_8)) {
            props.store(writer, "stand-in IDE");
        }
        Thread thread = new Thread(this::serve, "stand-in-ide");
        thread.setDaemon(true);
        thread.start();
    }

    /** Listens for the plug-in and writes the dot file into {@code projectFolder}. */
    public static StandInIde start(Path projectFolder, PrintStream out) throws IOException {
        return new StandInIde(projectFolder, out);
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                handle(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                if (!server.isClosed()) {
                    out.println("error: " + e);
                }
            }
        }
    }

    private void handle(String json) throws IOException {
        JsonNode message = MAPPER.readTree(json);
        JsonNode data = message.path("data");
        String command = message.path("command").asText();
        switch (command) {
        case "write" -> {
            Path file = Path.of(data.path("file").asText());
            Files.createDirectories(file.getParent());
            Files.writeString(file, data.path("content").asText(), StandardCharsets.UTF_8);
            out.println("write " + file + " (" + data.path("undoLabel").asText() + ")");
        }
        case "showInIde" -> out.println("showInIde " + data.path("file").asText() + ":" + data.path("line"));
        case "undo", "redo" -> out.println(command + " " + data.path("files"));
        default -> out.println("unknown command " + command);
        }
    }

    /** Stops listening and removes the dot file. */
    @Override
    public void close() throws IOException {
        server.close();
        Files.deleteIfExists(dotFile);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: StandInIde <project folder>");
            System.exit(2);
        }
        StandInIde ide = start(Path.of(args[0]).toAbsolutePath(), System.out);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                ide.close();
            } catch (IOException e) {
                System.err.println(e);
            }
        }));
        System.out.println("Stand-in IDE on 127.0.0.1:" + ide.port() + ", dot file " + ide.dotFile);
        Thread.currentThread().join();
    }
}
