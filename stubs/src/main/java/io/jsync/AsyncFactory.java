/*
 * Stand-in for the io.jsync framework, which cannot be had here; it hands its work on to vert.x 2.
 */
package io.jsync;

import org.vertx.java.core.VertxFactory;

public class AsyncFactory {

    public static Async newAsync() {
        return new Async(VertxFactory.newVertx());
    }
}
