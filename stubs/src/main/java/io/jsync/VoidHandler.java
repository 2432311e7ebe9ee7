/*
 * Stand-in for the io.jsync framework, which cannot be had here; it hands its work on to vert.x 2.
 */
package io.jsync;

public abstract class VoidHandler implements Handler<Void> {

    @Override
    public final void handle(Void event) {
        this.handle();
    }

    protected abstract void handle();
}
