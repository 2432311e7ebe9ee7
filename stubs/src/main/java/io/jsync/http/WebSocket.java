/*
 * Stand-in for the io.jsync framework, which cannot be had here; it hands its work on to vert.x 2.
 */
package io.jsync.http;

import io.jsync.Handler;
import io.jsync.buffer.Buffer;
import org.vertx.java.core.Context;

/**
 * Writes and closes on the socket's own event loop, where vert.x 2 flushes them, whatever thread
 * calls.
 */
public class WebSocket {

    private final org.vertx.java.core.http.WebSocket socket;
    private final Context context;
    private volatile boolean closed = false;

    public WebSocket(org.vertx.java.core.http.WebSocket socket, Context context) {
        this.socket = socket;
        this.context = context;
    }

    public WebSocket dataHandler(Handler<Buffer> handler) {
        this.socket.dataHandler(data -> handler.handle(new Buffer(data)));
        return this;
    }

    public WebSocket closeHandler(Handler<Void> handler) {
        this.socket.closeHandler(event -> {
            this.closed = true;
            handler.handle(event);
        });
        return this;
    }

    /**
     * Throws IllegalStateException once the socket is closed.
     */
    public WebSocket writeTextFrame(String text) {
        if (this.closed) {
            throw new IllegalStateException("WebSocket is closed");
        }
        this.context.runOnContext(event -> this.socket.writeTextFrame(text));
        return this;
    }

    public void close() {
        this.closed = true;
        this.context.runOnContext(event -> this.socket.close());
    }
}
