/*
 * Stand-in for the io.jsync framework, which cannot be had here; it hands its work on to vert.x 2.
 */
package io.jsync.buffer;

public class Buffer {

    private final org.vertx.java.core.buffer.Buffer buffer;

    public Buffer(org.vertx.java.core.buffer.Buffer buffer) {
        this.buffer = buffer;
    }

    public byte[] getBytes() {
        return this.buffer.getBytes();
    }

    @Override
    public String toString() {
        return this.buffer.toString();
    }
}
