/*
 * Stand-in for the io.jsync framework, which cannot be had here; it hands its work on to vert.x 2.
 */
package io.jsync.json;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

/**
 * A vert.x 2 JsonObject whose setters chain with this type, and whose nested objects are read
 * back as this type.
 */
public class JsonObject extends org.vertx.java.core.json.JsonObject {

    public JsonObject() {
        super();
    }

    public JsonObject(String json) {
        super(json);
    }

    private JsonObject(Map<String, Object> map) {
        super(map, false);
    }

    @Override
    public JsonObject putString(String field, String value) {
        super.putString(field, value);
        return this;
    }

    @Override
    public JsonObject putNumber(String field, Number value) {
        super.putNumber(field, value);
        return this;
    }

    public JsonObject putObject(String field, JsonObject value) {
        super.putObject(field, value);
        return this;
    }

    @Override
    public JsonObject putBinary(String field, byte[] value) {
        super.putBinary(field, value);
        return this;
    }

    @Override
    public JsonObject putValue(String field, Object value) {
        super.putValue(field, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public JsonObject getObject(String field, JsonObject def) {
        Object value = this.map.get(field);
        return value == null ? def : new JsonObject((Map<String, Object>) value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(String field) {
        Object value = this.map.get(field);
        return value instanceof Map ? (T) new JsonObject((Map<String, Object>) value) : super.getValue(field);
    }

    /**
     * Lets Json.encode write a JsonObject field as the object it holds.
     */
    @JsonValue
    @Override
    public Map<String, Object> toMap() {
        return super.toMap();
    }
}
