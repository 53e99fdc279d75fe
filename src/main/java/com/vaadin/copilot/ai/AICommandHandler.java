/*
 * Turns a prompt-text devtools message into a request to the copilot server, streams the server's
 * answer back as devtools messages, and cancels such a stream on prompt-cancel. handleMessage
 * gathers license and version metadata plus Hilla and active Flow source files, makes their paths
 * project-relative, announces the request id and hands off to queryCopilotServer.
 * queryCopilotServer subscribes to an HTTP POST stream and returns at once. Stream chunks are
 * buffered until they parse as a StreamResponse, and a post-process response has its file changes
 * written through handleQueryResponse. The disposables map, keyed by the prompt's reqId, is shared
 * between the stream's callbacks and the cancel path.
 */
package com.vaadin.copilot.ai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vaadin.base.devserver.DevToolsInterface;
import com.vaadin.base.devserver.ServerInfo;
import com.vaadin.copilot.Copilot;
import com.vaadin.copilot.CopilotCommand;
import com.vaadin.copilot.CopilotServerClient;
import com.vaadin.copilot.CopilotVersion;
import com.vaadin.copilot.FlowUtil;
import com.vaadin.copilot.ProjectManager;
import com.vaadin.copilot.communication.CopilotServerRequest;
import com.vaadin.copilot.communication.CopilotServerResponse;
import com.vaadin.copilot.communication.CopilotServerResponseCode;
import com.vaadin.copilot.communication.StreamResponse;
import com.vaadin.copilot.communication.StreamResponseEnum;
import com.vaadin.copilot.exception.CopilotServerResponseException;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.internal.JsonUtils;
import com.vaadin.pro.licensechecker.LocalProKey;
import com.vaadin.pro.licensechecker.MachineId;
import com.vaadin.pro.licensechecker.ProKey;

import elemental.json.Json;
import elemental.json.JsonObject;

import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.ByteBufMono;
import reactor.netty.http.client.HttpClient;

/**
 * Handles AI prompt commands and the streaming communication with the copilot server.
 */
public class AICommandHandler extends CopilotServerClient implements CopilotCommand {
    /**
     * Create a new AICommandHandler instance.
     *
     * @param projectManager ProjectManager instance
     */
    public AICommandHandler(ProjectManager projectManager) {
        this.projectManager = projectManager;
        var serverInfo = new ServerInfo();
        // Maps each server-side component name to its version once per handler, and every prompt
        // starts its metadata from a copy of this map. Collectors.toMap throws
        // IllegalStateException if two entries share a name.
        this.serverInfoVersions = serverInfo.getVersions().stream()
                .collect(Collectors.toMap(ServerInfo.NameAndVersion::name, ServerInfo.NameAndVersion::version));
    }

    private final Map<String, String> serverInfoVersions;
    private final ProjectManager projectManager;

    /**
     * A map of disposables indexed by request id.
     */
    private final Map<String, Disposable> disposables = new ConcurrentHashMap<>();

    @Override
    public boolean handleMessage(String command, JsonObject data, DevToolsInterface devToolsInterface) {
        if (command.equals("prompt-text")) {
            // A fresh copy per prompt keeps the per-user keys added below out of the shared
            // versions map.
            Map<String, String> metadata = new HashMap<>(this.serverInfoVersions);
            var proKey = getProKey();
            var machineId = getMachineId();
            // At least one identity is required; when both exist, both are sent.
            if (proKey == null && machineId == null) {
                AICommunicationUtil.promptTextCannotCall(data, devToolsInterface);
                return false;
            } else if (proKey != null) {
                metadata.put(AIConstants.PRO_KEY_KEY, proKey.toJson());
            }
            if (machineId != null) {
                metadata.put(AIConstants.MACHINE_ID_KEY, machineId);
            }
            metadata.put(AIConstants.VERSION_KEY, CopilotVersion.getVersion());
            var prompt = data.getString("text");
            // Hilla files come first and the Flow files read for the UI are added on top, so a key
            // present in both ends up with the Flow file's content.
            Map<String, String> sources = AICommunicationUtil.getHillaSourceFiles(data);
            if (data.hasKey("uiId")) {
                try {
                    // The number is cast to int, so a fractional uiId is truncated toward zero,
                    // e.g. 3.7 becomes 3.
                    sources.putAll(getJavaSourceMap((int) data.getNumber("uiId")));
                } catch (IOException e) {
                    getLogger().error("Error reading requested project Flow Java files", e);
                    devToolsInterface.send("copilot-prompt-failed", Json.createObject());
                    return true;
                }
            }
            Map<String, String> relativeSources = new HashMap<String, String>();
            // If two keys map to the same relative path, the one iterated last wins. A single path
            // that cannot be made relative aborts the whole prompt with the internal error code.
            for (String filename : sources.keySet()) {
                try {
                    var relativeFilename = projectManager.makeRelative(filename);
                    relativeSources.put(relativeFilename, sources.get(filename));
                } catch (IOException e) {
                    JsonObject responseData = Json.createObject();
                    if (data.hasKey("reqId")) {
                        responseData.put("reqId", data.getString("reqId"));
                    }
                    responseData.put("code", AIConstants.COPILOT_INTERNAL_ERROR);
                    responseData.put("message", "Error processing the files");
                    getLogger().error("Error making file relative to project", e);
                    devToolsInterface.send("copilot-prompt-failed", responseData);
                    return true;
                }
            }
            try {
                var req = new CopilotServerRequest(prompt, relativeSources, metadata);
                //Send request id to the devToolsInterface
                JsonObject responseData = Json.createObject();
                responseData.put("requestId", data.hasKey("reqId") ? data.getString("reqId") : "");
                getLogger().debug("Request Registered in client: " + responseData.getString("requestId"));
                // The client learns the id before any streamed message arrives, so it can cancel
                // the stream by that id.
                devToolsInterface.send("copilot-prompt-requestId", responseData);
                // This call returns once the subscription exists. Only exceptions thrown while
                // building or starting the request reach the catch below; stream failures are
                // reported from the stream's own callbacks.
                queryCopilotServer(req, devToolsInterface, data);
            } catch (Exception e) {
                AICommunicationUtil.handlingExceptionsAndNotifyDevtoolsInterface(data, devToolsInterface, e);
                return true;
            }
        } else if (command.equals("prompt-cancel")) {
            JsonObject responseData = Json.createObject();
            // Both ids are needed. requestId names the prompt whose stream is cancelled, as stored
            // in disposables, while reqId identifies this cancel request to the client.
            if (!data.hasKey("requestId") || !data.hasKey("reqId")) {
                getLogger().error("Impossible to cancel without request and cancel request Ids");
                return false;
            } else {
                //Inserting reqId to the response, so we can track it in the frontend
                responseData.put("reqId", data.getString("reqId"));
                responseData.put("requestId", data.getString("requestId"));
            }
            getLogger().debug("Trying to cancel Disposable object with id: {} - object: {}", data.getString("reqId"), disposables.get(data.getString("reqId")));
            // No entry means the stream is unknown, already ended or already cancelled, because
            // every end path removes its entry; the client then gets cancel-failed.
            if (disposables.get(data.getString("requestId")) != null) {
                responseData.put("message", "Request cancelled successfully");
                //Get disposable from data.requestId
                var disposable = disposables.get(data.getString("requestId"));
                // Disposing cancels the subscription, so no completion or error callback follows
                // and the entry has to be removed here.
                disposable.dispose();
                disposables.remove(data.getString("requestId"));
                devToolsInterface.send("copilot-prompt-cancel-ok", responseData);
            } else {
                responseData.put("message",
                        "Error cancelling the request with id: " + data.getString("reqId"));
                devToolsInterface.send("copilot-prompt-cancel-failed", responseData);
            }
            return true;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Maps each active Java file's absolute path to its text, read through the project manager; a
     * read failure propagates and fails the prompt.
     */
    private Map<String, String> getJavaSourceMap(int uiId) throws IOException {
        Map<String, String> sources = new HashMap<String, String>();

        for (var entry : FlowUtil.findActiveJavaFiles(uiId).entrySet()) {
            var javaFileNames = new ArrayList<String>();
            var javaFile = entry.getValue();
            javaFileNames.add(javaFile.getName());
            sources.put(javaFile.getAbsolutePath(), this.projectManager.readFile(javaFile.getPath()));
            getLogger().debug("Java filenames: {}", javaFileNames);
        }
        return sources;
    }

    /**
     * Appends the component and then, recursively, each descendant in pre-order, so a parent
     * always precedes its children in the list.
     */
    private void addComponents(Component component, List<Component> componentList) {
        componentList.add(component);
        component.getChildren().forEach(c -> addComponents(c, componentList));
    }

    /**
     * Perform query to copilot server and send any resulting changes to the client via socket messages.
     *
     * @param req               The request to send to the copilot server
     * @param devToolsInterface The devtools interface
     * @param dataJson          The data object from the socket message
     */
    private void queryCopilotServer(CopilotServerRequest req, DevToolsInterface devToolsInterface,
            JsonObject dataJson) {
        // The request is serialized once, before the HTTP client is built.
        var queryUriStream = getQueryURI("stream");
        var json = writeAsJsonString(req);
        if (Copilot.isDevelopmentMode()) {
            getLogger().debug("Querying copilot server at {}", queryUriStream);
        }
        var objectMapper = new ObjectMapper();
        // The id the client was given in copilot-prompt-requestId, empty without reqId
        String requestId = dataJson.hasKey("reqId") ? dataJson.getString("reqId") : "";
        // Holds text not yet parsed. Chunks can split a JSON message, so they are appended here
        // until the whole buffer parses, and then it is replaced by an empty builder. The
        // AtomicReference lets the lambdas swap it.
        AtomicReference<StringBuilder> jsonBuffer = new AtomicReference<>(new StringBuilder());
        // Becomes true once any message parses; the completion callback uses it to detect a stream
        // that produced nothing usable.
        var completedSuccessfully = new AtomicBoolean(false);
        // A 2xx status streams the body as UTF-8 text chunks. Any other status, e.g. 503 since 503
        // / 100 is 5, reads the whole body (empty if none) and fails with a
        // CopilotServerResponseException carrying the code and body. Failures reach the client
        // through doOnError before the error callback drops the disposable.
        Disposable disposable = HttpClient.create()
                .responseTimeout(Duration.of(AIConstants.CLIENT_MAX_TIMEOUT, ChronoUnit.SECONDS))
                .headers(headers -> headers.set(HttpHeaders.Names.CONTENT_TYPE, "application/json; charset=utf-8"))
                .request(HttpMethod.POST)
                .send(ByteBufMono.fromString(Mono.just(json), StandardCharsets.UTF_8, ByteBufAllocator.DEFAULT))
                .uri(queryUriStream)
                .response((res, content) -> res.status().code() / 100 == 2 ? content.asString(StandardCharsets.UTF_8)
                        : content.aggregate().asString(StandardCharsets.UTF_8).defaultIfEmpty("").flatMapMany(
                                body -> Flux.error(new CopilotServerResponseException(res.status().code(), body))))
                .doOnError(e -> AICommunicationUtil.handlingExceptionsAndNotifyDevtoolsInterface(dataJson, devToolsInterface, e))
                .subscribe(data -> {
                    String newData = data.trim();
                    // Strips the five-character data: prefix of a server-sent-events line;
                    // whitespace left after it does not stop the JSON parse.
                    if (newData.startsWith("data:")) {
                        newData = newData.substring(5);
                    }
                    jsonBuffer.get().append(newData);
                    String accumulatedData = jsonBuffer.get().toString();

                    try {
                        Optional<StreamResponse> parsedStreamResponseOpt;
                        // The whole buffer is parsed each time, so a message split over two chunks
                        // fails to parse after the first chunk and succeeds after the second.
                        if ((parsedStreamResponseOpt = tryParseJson(objectMapper, accumulatedData)).isPresent()) {
                            StreamResponse parsedStreamResponse = parsedStreamResponseOpt.get();
                            JsonObject responseData = Json.createObject();
                            responseData.put("status", parsedStreamResponse.status().getMessage());
                            getLogger().debug("Parsed JSON: " + parsedStreamResponse);
                            // Every parsed message first sends its status text, without reqId
                            // because that is added only afterwards.
                            devToolsInterface.send("copilot-prompt-status", responseData);
                            // Any parsed message counts here, including one with a negative code,
                            // so the completion callback then sends no further failure.
                            completedSuccessfully.set(true);

                            if (dataJson.hasKey("reqId")) {
                                responseData.put("reqId", dataJson.getString("reqId"));
                            }
                            // A negative code marks a server-side failure and is forwarded with
                            // its message; such a response never applies changes.
                            if (parsedStreamResponse.code() < 0) {
                                responseData.put("code", parsedStreamResponse.code());
                                responseData.put("message", parsedStreamResponse.message());
                                devToolsInterface.send("copilot-prompt-failed", responseData);
                            } else
                                if (parsedStreamResponse.status() == StreamResponseEnum.POST_PROCESS) {
                                responseData.put("message", parsedStreamResponse.message());
                                // Only the changed file names go to the client; their contents are
                                // written to disk below.
                                responseData.put("changes",
                                        parsedStreamResponse.changes().keySet().stream().map(Json::create)
                                                .collect(JsonUtils.asArray()));
                                getLogger().debug("PostProcess finished");
                                devToolsInterface.send("copilot-prompt-ok", responseData);
                                // The changes are wrapped with the HILLA_REACT code so that
                                // handleQueryResponse takes its write path.
                                var response = new CopilotServerResponse(CopilotServerResponseCode.HILLA_REACT.getCode(),
                                        parsedStreamResponse.status().getMessage(), parsedStreamResponse.changes());
                                // A write failure throws out to the catch below after
                                // copilot-prompt-ok has already been sent.
                                handleQueryResponse(response);
                            }
                            // Successful parse, reset the buffer
                            jsonBuffer.set(new StringBuilder());
                        }
                    } catch (Exception e) {
                        getLogger().error("Error parsing JSON: " + e.getMessage() + " - Accumulated data: " + accumulatedData);
                        // Reached when applying changes fails, for example on a write error. The
                        // data was already parsed, so the buffer starts again for the next message.
                        JsonObject responseData = Json.createObject();
                        responseData.put("reqId", requestId);
                        devToolsInterface.send("copilot-prompt-failed", responseData);
                        jsonBuffer.set(new StringBuilder());
                    }
                }, error -> {
                    getLogger().error("Error: " + error);
                    // The client was already notified through doOnError; dropping the entry here
                    // makes a later cancel by this id report failure.
                    disposables.remove(requestId);
                }, () -> {
                    //Send a message failure to the devtools interface when the stream does not complete successfully
                    if (!completedSuccessfully.get()) {
                        JsonObject responseData = Json.createObject();
                        responseData.put("reqId", requestId);
                        getLogger().error("Stream did not completed successfully.");
                        devToolsInterface.send("copilot-prompt-failed", responseData);
                    } else {
                        getLogger().debug("Stream completed successfully.");
                    }
                    //Remove disposable from map
                    disposables.remove(requestId);
                });
        //Insert disposable with reqId
        disposables.put(requestId, disposable);
        // A stream that ended before the put has already run its remove
        if (disposable.isDisposed()) {
            // The two-argument remove drops the entry only if it still maps to this disposable, so
            // a newer stream stored under the same id stays.
            disposables.remove(requestId, disposable);
        }
        getLogger().debug("Disposable object created - object: {} - RequestId: {}", disposable, requestId);
    }

    /**
     * Returns empty while the text is incomplete or is not a StreamResponse, because Jackson's
     * parse errors are IOExceptions; the caller then waits for more chunks.
     */
    private Optional<StreamResponse> tryParseJson(ObjectMapper objectMapper, String data) {
        try {
            return Optional.ofNullable(objectMapper.readValue(data, StreamResponse.class));
        } catch (IOException e) {
        }
        return Optional.empty();
    }

    /**
     * Apply the changes in the copilot server response (if any) to the project files.
     *
     * @param response the response from the copilot server
     * @throws IOException if unable to write a file
     */
    private void handleQueryResponse(CopilotServerResponse response) throws IOException {
        // ERROR, ERROR_REQUEST and NOTHING each return without writing anything.
        if (response.code() == CopilotServerResponseCode.ERROR.getCode()) {
            getLogger().error(
                    "Copilot server returned error because an internal error. The reason could be a malformed request or a timeout.");
            return;
        }
        if (response.code() == CopilotServerResponseCode.ERROR_REQUEST.getCode()) {
            getLogger().error(
                    "Copilot server returned error because an internal error. The reason could be a malformed request or a timeout.");
            return;
        }
        if (response.code() == CopilotServerResponseCode.NOTHING.getCode()) {
            getLogger().debug("Copilot server returned no changes");
            return;
        }
        // Only HILLA_REACT, FLOW and LOCAL reach the write loop; any other code, negative or not,
        // is only logged.
        if (response.code() == CopilotServerResponseCode.HILLA_REACT.getCode()) {
            getLogger().debug("Copilot server returned Hilla/React changes");
        } else if (response.code() == CopilotServerResponseCode.FLOW.getCode()) {
            getLogger().debug("Copilot server returned Flow changes");
        } else if (response.code() == CopilotServerResponseCode.LOCAL.getCode()) {
            getLogger().debug("Copilot server returned Local changes");
        } else {
            if (response.code() < 0) {
                getLogger().debug("Copilot server returned Internal error code: {}", response.code());
                return;
            }
            getLogger().debug("Copilot server returned unknown response code: {}", response.code());
            return;
        }
        for (var change : response.changes().entrySet()) {
            try {
                // Each key is made absolute before writing, and every write carries the same undo
                // label. The first failure stops the loop, leaving earlier files written, and is
                // rethrown with the key in its message.
                this.projectManager.writeFile(this.projectManager.makeAbsolute(change.getKey()),
                        AIConstants.COPILOT_AI_FILE_UPDATE_UNDO_LABEL, change.getValue());
            } catch (IOException e) {
                throw new IOException(
                        "Unable to write file (" + change.getKey() + ") with data from copilot server response", e);
            }
        }
    }

    /**
     * Gets the currently active ProKey instance.
     *
     * @return the currently active ProKey instance (may be null)
     * @see com.vaadin.pro.licensechecker.LocalProKey#get()
     */
    ProKey getProKey() {
        // Called on every prompt; null means no pro key, and the prompt then depends on the
        // machine id.
        return LocalProKey.get();
    }

    /**
     * Gets the machine ID.
     *
     * @return the machine ID
     */
    String getMachineId() {
        // When not null, the result is sent as machineId, alongside the pro key or in place of it.
        return MachineId.get();
    }

    /**
     * Getter for the disposables map.
     *
     * @return the disposables map
     */
    public Map<String, Disposable> getDisposables() {
        // Returns the live map rather than a copy, so changes made through it affect cancel
        // lookups.
        return disposables;
    }
}
