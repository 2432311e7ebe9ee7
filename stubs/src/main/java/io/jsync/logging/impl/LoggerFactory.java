/*
 * Stand-in for the io.jsync framework, which cannot be had here; it hands its work on to vert.x 2.
 */
package io.jsync.logging.impl;

import io.jsync.logging.Logger;

public class LoggerFactory {

    public static Logger getLogger(Class<?> type) {
        return new Logger(org.vertx.java.core.logging.impl.LoggerFactory.getLogger(type));
    }
}
