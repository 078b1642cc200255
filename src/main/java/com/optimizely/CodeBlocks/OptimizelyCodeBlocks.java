/*
 * Creates OptimizelyCodeBlock objects bound to one Optimizely instance and sends a code block's
 * key and branch names to the editor over a TCP socket. setEditorAddress should be called before
 * sendCodeBlockToEditor, because the address fields are read when the send starts. Each send opens
 * its own connection on a new thread, writes one newline-terminated JSON object, then closes.
 * Failures are only logged through Optimizely.verboseLog, so the caller never sees them.
 */
package com.optimizely.CodeBlocks;

import com.optimizely.Optimizely;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates code blocks and reports them to the editor.
 */
public class OptimizelyCodeBlocks {
    /**
     * Log tag for every message from this class.
     */
    private static final String OPTIMIZELY_CODE_BLOCKS_COMPONENT = "OptimizelyCodeBlocks";

    private final Optimizely optimizely;
    /**
     * Null until setEditorAddress is called. editorPort stays 0 until then too.
     */
    private String editorHost;
    private int editorPort;

    public OptimizelyCodeBlocks(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * @param blockKey Unique block identifier.
     * @return Returns a new code block without a default block.
     */
    public OptimizelyCodeBlock codeBlockWithKey(String blockKey) {
        return new OptimizelyCodeBlock(optimizely, blockKey);
    }

    /**
     * @param blockKey Unique block identifier.
     * @param defaultBlock Code block for the original version.
     * @return Returns a new code block.
     */
    public OptimizelyCodeBlock codeBlockWithKey(String blockKey, CodeBlock defaultBlock) {
        return new OptimizelyCodeBlock(optimizely, blockKey, defaultBlock);
    }

    /**
     * Sets where the editor listens.
     */
    public void setEditorAddress(String host, int port) {
        this.editorHost = host;
        this.editorPort = port;
    }

    /**
     * Sends the code block to the editor as one line of JSON, on a background thread.
     * @param codeBlock The code block to send.
     */
    public void sendCodeBlockToEditor(OptimizelyCodeBlock codeBlock) {
        // Reads the address on the calling thread, so the send uses the values set at call time
        // even if setEditorAddress runs again later.
        String host = editorHost;
        int port = editorPort;
        // Copies the names now, so handlers added after this call are not sent. The key and the
        // default name are read later, on the background thread.
        List<String> blockNames = new ArrayList<>(codeBlock.getBlockNames());
        new Thread(() -> {
            // Try-with-resources closes the socket after the single write, so each block gets its
            // own connection.
            try (Socket socket = new Socket(host, port)) {
                // Concatenating the JSONObject gives its compact one-line text. The added newline
                // lets a line reader, such as readLine in the test, take exactly one block. A null
                // default name leaves that key out.
                String line = new JSONObject().put("blockKey", codeBlock.getBlockKey())
                        .put("blockNames", new JSONArray(blockNames))
                        .put("defaultBlockName", codeBlock.getDefaultBlockName()) + "\n";
                socket.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                // Runs for a refused connection or a bad JSON value. For example, "... at
                // localhost:5000: java.net.ConnectException ..." is logged as an error and the
                // thread ends.
                optimizely.verboseLog(true, OPTIMIZELY_CODE_BLOCKS_COMPONENT, "Could not send code block %s to the editor at %s:%d: %s", codeBlock.getBlockKey(), host, port, e);
            }
        }).start();
    }
}
