package com.github.garveto.java.eventbus;

/**
 * Consumes messages
 *
 * @param <T> Type of message
 */
public interface Event<T> {
    /**
     * Consumes a message
     *
     * @param msg The message
     */
    void run(T msg);
}
