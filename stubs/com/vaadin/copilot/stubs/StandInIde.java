// A stand-in IDE for trying the plug-in's IDE path here; it is not an IDE and no IDE plug-in.
// It listens on a free loopback port, writes the .copilot-plugin dot file (port, ide, version,
// supportedActions) into the project folder given, and reads one JSON {command, data} a connection:
// "write" writes data.content to data.file; "showInIde" prints the file and line; "undo" and "redo"
// print the files. Ctrl-C stops it and removes the dot file. Run:
//     java stubs/com/vaadin/copilot/stubs/StandInIde.java <project folder>
package com.vaadin.copilot.stubs;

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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in IDE: the other end of the plug-in's IDE path. Tests start it with {@link #start}; the
 * command line runs it until stopped.
 */
public class StandInIde implements AutoCloseable {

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
        Map<String, Object> message = Json.object(json);
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) message.get("data");
        String command = (String) message.get("command");
        switch (command) {
        case "write" -> {
            Path file = Path.of((String) data.get("file"));
            Files.createDirectories(file.getParent());
            Files.writeString(file, (String) data.get("content"), StandardCharsets.UTF_8);
            out.println("write " + file + " (" + data.get("undoLabel") + ")");
        }
        case "showInIde" -> out.println("showInIde " + data.get("file") + ":" + data.get("line"));
        case "undo", "redo" -> out.println(command + " " + data.get("files"));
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
            System.err.println("Usage: java stubs/com/vaadin/copilot/stubs/StandInIde.java <project folder>");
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

    /** A JSON reader for the plug-in's messages: objects, arrays, strings, numbers, true/false/null. */
    private static final class Json {
        private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.pos != text.length() || !(value instanceof Map)) {
                throw new IllegalArgumentException("Not one JSON object: " + text);
            }
            return (Map<String, Object>) value;
        }

        private Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new java.util.LinkedHashMap<>();
                pos++;
                while (!next('}')) {
                    next(',');
                    skipSpace();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                }
                return map;
            } else if (c == '[') {
                List<Object> list = new java.util.ArrayList<>();
                pos++;
                while (!next(']')) {
                    next(',');
                    list.add(value());
                }
                return list;
            } else if (c == '"') {
                return string();
            }
            for (String word : List.of("true", "false", "null")) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            Matcher number = NUMBER.matcher(text).region(pos, text.length());
            if (!number.lookingAt()) {
                throw new IllegalArgumentException("Unexpected JSON at " + pos);
            }
            pos = number.end();
            return new java.math.BigDecimal(number.group());
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    switch (c) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    default -> sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private boolean next(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!next(c)) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + pos);
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
