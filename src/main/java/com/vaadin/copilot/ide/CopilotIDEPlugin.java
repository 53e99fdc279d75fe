/*
 * Sends write, undo, redo and show-in-IDE requests to an IDE plug-in over a local TCP socket. The
 * plug-in is found through a .copilot-plugin properties file, searched upward from the project
 * root, and the port read from it gives the loopback address to connect to. Each public request
 * builds a Command record, turns it into JSON with Jackson and passes it to sendMessage.
 * sendMessage opens a new connection, writes the whole message and closes. A failed send deletes
 * the properties file and drops the cached properties, so the plug-in stays inactive until a
 * readable file is found again.
 */
package com.vaadin.copilot.ide;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopilotIDEPlugin {

    private static final String COPILOT_PLUGIN_DOTFILE = ".copilot-plugin";
    private static final int SELECTOR_TIMEOUT = 1000;

    /**
     * Envelope for every message: command names the action and data holds one of the records
     * below, so the JSON reads like {"command":"undo","data":{"files":[...]}}.
     */
    private record Command(String command, Object data) {
    }

    private record WriteFileMessage(String file, String undoLabel, String content) {
    }

    private record UndoRedoMessage(List<String> files) {
    }

    private record ShowInIdeMessage(String file, Integer line, Integer column) {
    }

    /**
     * Cached parse of the dot file; null until the first send, and null again after a failed send
     * clears it.
     */
    private CopilotIDEPluginProperties props;
    private final Path projectRoot;

    /**
     * Gives the label under which the IDE lists an edit in its undo history.
     *
     * @param label
     *            what the edit does, e.g. "Add route"
     * @return the label marked as coming from this plug-in
     */
    public static String undoLabel(String label) {
        return "Copilot: " + label;
    }

    public CopilotIDEPlugin(Path projectRoot) {
        this.projectRoot = projectRoot;
    }

    /**
     * When no dot file exists anywhere up the tree, this checks the top-most candidate, which is
     * absent, so the result is false.
     */
    public boolean isActive() {
        File file = getDotFile();
        return file.exists() && file.canRead();
    }

    /**
     * Read once and then reused until the file is removed. Later edits to the file are not picked
     * up; a file written after the removal is read again.
     */
    private CopilotIDEPluginProperties getProperties() {
        if (props == null) {
            props = new CopilotIDEPluginProperties(getDotFile());
        }
        return props;
    }

    /**
     * Gets the file with the IDE plugin properties. The file is searched for
     * by traversing up the file system starting from the project root.
     *
     * @return .copilot-plugin file
     */
    private File getDotFile() {
        // Example: for root /a/b the candidates are /a/b/.copilot-plugin, /a/.copilot-plugin and
        // /.copilot-plugin; if none exists the last one is returned anyway, so callers must check
        // exists() themselves.
        Path dir = projectRoot;
        File dotFile;
        do {
            dotFile = dir.resolve(COPILOT_PLUGIN_DOTFILE).toFile();
            dir = dir.getParent();
        } while (dir != null && !dotFile.exists());
        return dotFile;
    }

    private void removeDotFile() throws IOException {
        Files.deleteIfExists(getDotFile().toPath());
        // Clearing the cache makes the next send re-read whichever dot file is found at that time.
        props = null;
    }

    public void writeFile(File file, String undoLabel, String content) throws IOException {
        // The file goes out as an absolute path, so the receiver does not need this process's
        // working directory to resolve it.
        WriteFileMessage data = new WriteFileMessage(file.getAbsolutePath(), undoLabel, content);
        Command command = new Command("write", data);
        final String message = new ObjectMapper().writeValueAsString(command);
        sendMessage(message);
    }

    public void undo(List<String> files) throws IOException {
        UndoRedoMessage data = new UndoRedoMessage(files);
        Command command = new Command("undo", data);
        final String message = new ObjectMapper().writeValueAsString(command);
        sendMessage(message);
    }

    public void redo(List<String> files) throws IOException {
        UndoRedoMessage data = new UndoRedoMessage(files);
        Command command = new Command("redo", data);
        final String message = new ObjectMapper().writeValueAsString(command);
        sendMessage(message);
    }

    /**
     * line and column may be null; the default ObjectMapper writes them as JSON null.
     */
    public void showInIde(String file, Integer line, Integer column) throws IOException {
        ShowInIdeMessage data = new ShowInIdeMessage(file, line, column);
        Command command = new Command("showInIde", data);
        final String message = new ObjectMapper().writeValueAsString(command);
        sendMessage(message);
    }

    private void sendMessage(String msg) {
        ByteBuffer buffer = ByteBuffer.wrap(msg.getBytes(StandardCharsets.UTF_8));
        // One connection per message: the selector and the channel are both closed when the try
        // block ends, whether the send succeeds or fails.
        try (Selector selector = Selector.open(); SocketChannel channel = SocketChannel.open()) {
            channel.configureBlocking(false);
            channel.register(selector, SelectionKey.OP_CONNECT);
            // A missing or non-numeric port makes Integer.parseInt throw NumberFormatException,
            // which the IOException handler below does not catch.
            channel.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), getProperties().getPort()));
            // The loop ends when the selector is closed after the last byte is written, or when
            // the thread is interrupted; each select waits at most one second.
            while (!Thread.interrupted() && selector.isOpen()) {
                selector.select(SELECTOR_TIMEOUT);
                final Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    final SelectionKey key = keys.next();
                    keys.remove();
                    if (!key.isValid()) {
                        continue;
                    }
                    if (key.isConnectable()) {
                        if (channel.isConnectionPending()) {
                            channel.finishConnect();
                        }
                        channel.configureBlocking(false);
                        // Registering again with the same selector updates the existing key's
                        // interest set from connect to write.
                        channel.register(selector, SelectionKey.OP_WRITE);
                    }
                    if (key.isWritable()) {
                        // A big message may take several writes.
                        channel.write(buffer);
                        if (!buffer.hasRemaining()) {
                            // Closing the selector makes isOpen false, and that ends the outer
                            // loop.
                            selector.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            try {
                // sending failed, so the properties file is removed
                removeDotFile();
            } catch (IOException ex) {
                getLogger().warn("Cannot remove Copilot plugin properties file", ex);
            }
        }
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger(CopilotIDEPlugin.class);
    }
}
