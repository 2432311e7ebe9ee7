/*
 * Stand-in for the io.jsync framework, which cannot be had here; it hands its work on to vert.x 2.
 */
package io.jsync;

import io.jsync.http.HttpClient;
import org.vertx.java.core.Vertx;

/**
 * Timer ids start at 1: the callers take 0 to mean "no timer", while vert.x 2 counts from 0.
 */
public class Async {

    private final Vertx vertx;

    Async(Vertx vertx) {
        this.vertx = vertx;
    }

    public HttpClient createHttpClient() {
        return new HttpClient(this.vertx);
    }

    public long setTimer(long delay, Handler<Long> handler) {
        return this.vertx.setTimer(delay, id -> handler.handle(id + 1)) + 1;
    }

    public long setPeriodic(long delay, Handler<Long> handler) {
        return this.vertx.setPeriodic(delay, id -> handler.handle(id + 1)) + 1;
    }

    public boolean cancelTimer(long id) {
        return this.vertx.cancelTimer(id - 1);
    }
}
