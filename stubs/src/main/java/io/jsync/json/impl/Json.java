/*
 * Stand-in for the io.jsync framework, which cannot be had here; it hands its work on to vert.x 2.
 */
package io.jsync.json.impl;

/**
 * Encodes an object's bean properties, read from its getters, as vert.x 2's Jackson mapper does.
 */
public class Json {

    public static String encode(Object object) {
        return org.vertx.java.core.json.impl.Json.encode(object);
    }
}
