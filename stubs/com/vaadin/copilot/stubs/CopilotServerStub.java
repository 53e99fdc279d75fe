// A plain stand-in for the copilot AI and user info service, for tests and the example host only.
// It is no AI: it serves loopback alone, answers POST /stream with a streamed answer that gives the
// first source file of the request back with the prompt added as a comment, and POST /userInfo
// with a user who is not a vaadiner. It serves no licence and checks no pro key.
// Run: mvn -q test-compile exec:java@copilot-server-stub  (port 8411; the plug-in then needs
// -Dcopilot.serverUrl=http://127.0.0.1:8411)
package com.vaadin.copilot.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The stand-in copilot server: see the comment at the top of the file.
 */
public class CopilotServerStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The pause between two parts of a streamed answer, so that each arrives as its own chunk. */
    private static final long PAUSE_MILLIS = 200;

    private CopilotServerStub() {
    }

    /**
     * Starts the stand-in on the loopback address.
     *
     * @param port the port, 0 for any free one
     * @return the running server; its address tells the port
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", CopilotServerStub::handle);
        server.start();
        return server;
    }

    /** The base URL of a running stand-in, for the system property {@code copilot.serverUrl}. */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod()) || !(path.equals("/stream") || path.equals("/userInfo"))) {
                send(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            JsonNode request;
            try {
                request = MAPPER.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                send(exchange, 400, "{\"error\":\"the body is not JSON\"}");
                return;
            }
            if (path.equals("/userInfo")) {
                send(exchange, request.hasNonNull("proKey") ? 200 : 400,
                        request.hasNonNull("proKey") ? "{\"vaadiner\":false}" : "{\"error\":\"no proKey\"}");
            } else {
                stream(exchange, request);
            }
        }
    }

    /**
     * Answers a prompt in parts, each {@code data:} and one JSON object: a status, then the changes,
     * or an error answer when the request gives no source file to change.
     */
    private static void stream(HttpExchange exchange, JsonNode request) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        Map<String, String> sources = new TreeMap<>();
        request.path("sources").fields().forEachRemaining(e -> sources.put(e.getKey(), e.getValue().asText()));
        String prompt = request.path("prompt").asText();
        if (sources.isEmpty()) {
            part(out, answer("ERROR", -1, "The prompt gives no source file to change", Map.of()));
            return;
        }
        part(out, answer("PROCESSING", 0, "Prompt received", Map.of()));
        pause();
        String file = sources.keySet().iterator().next();
        String changed = sources.get(file) + "\n// " + prompt.replaceAll("[\\r\\n]+", " ") + "\n";
        part(out, answer("POST_PROCESS", 0, "Added the prompt to " + file, Map.of(file, changed)));
    }

    private static ObjectNode answer(String status, int code, String message, Map<String, String> changes) {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("status", status);
        answer.put("code", code);
        answer.put("message", message);
        ObjectNode changesNode = answer.putObject("changes");
        changes.forEach(changesNode::put);
        return answer;
    }

    private static void part(OutputStream out, ObjectNode answer) throws IOException {
        out.write(("data:" + MAPPER.writeValueAsString(answer) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void pause() {
        try {
            Thread.sleep(PAUSE_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Runs the stand-in until the process is stopped; the first argument is the port (8411). */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8411);
        System.out.println("Copilot server stand-in listening on " + url(server));
    }
}
