/*
 * Stand-in for the io.jsync framework, which cannot be had here; it hands its work on to vert.x 2.
 */
package io.jsync.logging;

public class Logger {

    private final org.vertx.java.core.logging.Logger logger;

    public Logger(org.vertx.java.core.logging.Logger logger) {
        this.logger = logger;
    }

    public void error(Object message) {
        this.logger.error(message);
    }
}
