/*
 * Stand-in for the io.jsync framework, which cannot be had here; it hands its work on to vert.x 2.
 */
package io.jsync.http;

import io.jsync.Handler;
import io.jsync.buffer.Buffer;

public class WebSocket {

    private final org.vertx.java.core.http.WebSocket socket;

    public WebSocket(org.vertx.java.core.http.WebSocket socket) {
        this.socket = socket;
    }

    public WebSocket dataHandler(Handler<Buffer> handler) {
        this.socket.dataHandler(data -> handler.handle(new Buffer(data)));
        return this;
    }

    public WebSocket closeHandler(Handler<Void> handler) {
        this.socket.closeHandler(handler::handle);
        return this;
    }

    /**
     * Throws IllegalStateException once the socket is closed.
     */
    public WebSocket writeTextFrame(String text) {
        this.socket.writeTextFrame(text);
        return this;
    }

    public void close() {
        this.socket.close();
    }
}
