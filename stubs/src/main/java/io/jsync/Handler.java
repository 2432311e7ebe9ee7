/*
 * Stand-in for the io.jsync framework, which cannot be had here; it hands its work on to vert.x 2.
 */
package io.jsync;

public interface Handler<E> {

    void handle(E event);
}
