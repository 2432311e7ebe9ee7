/*
 * Stand-in for the io.jsync framework, which cannot be had here; it hands its work on to vert.x 2.
 */
package io.jsync.http;

import io.jsync.Handler;
import org.vertx.java.core.Vertx;

public class HttpClient {

    private final Vertx vertx;
    private final org.vertx.java.core.http.HttpClient client;

    public HttpClient(Vertx vertx) {
        this.vertx = vertx;
        this.client = vertx.createHttpClient();
    }

    public HttpClient setSSL(boolean ssl) {
        this.client.setSSL(ssl);
        return this;
    }

    public HttpClient setKeyStorePath(String path) {
        this.client.setKeyStorePath(path);
        return this;
    }

    public HttpClient setKeyStorePassword(String password) {
        this.client.setKeyStorePassword(password);
        return this;
    }

    public HttpClient setHost(String host) {
        this.client.setHost(host);
        return this;
    }

    public HttpClient setPort(int port) {
        this.client.setPort(port);
        return this;
    }

    public HttpClient setTryUseCompression(boolean tryUseCompression) {
        this.client.setTryUseCompression(tryUseCompression);
        return this;
    }

    public HttpClient setKeepAlive(boolean keepAlive) {
        this.client.setKeepAlive(keepAlive);
        return this;
    }

    public HttpClient connectWebsocket(String uri, Handler<WebSocket> handler) {
        this.client.connectWebsocket(uri, socket -> handler.handle(new WebSocket(socket, this.vertx.currentContext())));
        return this;
    }
}
