/*
 * Holds one file or directory entry read from a JsonObject and writes it back as JSON. Every field
 * starts at a default and is replaced only when the input has that key. The defaults are an empty
 * name and type, size 0, path alias "/", not public, not a directory, the current time and a new
 * hex token. Dates may arrive as epoch milliseconds or as an object wrapping them in a $numberLong
 * string.
 */
package com.github.garveto.java.data;

import io.jsync.json.JsonObject;
import io.jsync.json.impl.Json;
import io.jsync.utils.Token;

import java.util.Date;

public class VirtualFile {

    private String name = "";
    private String userToken = "";
    private java.util.Date created = new java.util.Date();
    private java.util.Date updated = new java.util.Date();
    private long size = 0;
    private String type = "";
    private String pathAlias = "/";
    private boolean isPublic = false;

    /**
     * Used only when the input carries no token key; a stored entry keeps its own token.
     */
    private String token = Token.generateToken().toHex();
    private boolean isDirectory = false;

    /**
     * Null input throws NullPointerException. The input object is modified:
     * {"updated":{"$numberLong":"42"}} has its updated field replaced by 42L before the Date is
     * built, so getUpdated() gives 42 ms after the epoch. The wrapped value must be a String
     * because of the cast before Long.valueOf.
     */
    public VirtualFile(JsonObject json) {
        if (json == null) {
            throw new NullPointerException();
        } else {
            this.token = json.getString("token", this.token);
            this.name = json.getString("name", this.name);
            this.userToken = json.getString("userToken", this.userToken);
            this.size = json.getLong("size", this.size);
            this.type = json.getString("type", this.type);
            this.pathAlias = json.getString("pathAlias", this.pathAlias);
            this.isPublic = json.getBoolean("isPublic", this.isPublic);

            if (json.getValue("created") instanceof JsonObject && json.getObject("created", new JsonObject()).containsField("$numberLong")) {
                json.putValue("created", Long.valueOf((String) json.getObject("created", new JsonObject()).getValue("$numberLong")));
            }

            this.created = new java.util.Date(json.getLong("created", this.created.getTime()));

            if (json.getValue("updated") instanceof JsonObject && json.getObject("updated", new JsonObject()).containsField("$numberLong")) {
                json.putValue("updated", Long.valueOf((String) json.getObject("updated", new JsonObject()).getValue("$numberLong")));
            }

            this.updated = new java.util.Date(json.getLong("updated", this.updated.getTime()));
            this.isDirectory = json.getBoolean("isDirectory", this.isDirectory);
        }
    }

    public String getName() {
        return this.name;
    }

    public String getUserToken() {
        return this.userToken;
    }

    public java.util.Date getCreated() {
        return this.created;
    }

    public java.util.Date getUpdated() {
        return this.updated;
    }

    public long getSize() {
        return this.size;
    }

    public String getType() {
        return this.type;
    }

    public String getPathAlias() {
        return this.pathAlias;
    }

    public boolean isPublic() {
        return this.isPublic;
    }

    public String getToken() {
        return this.token;
    }

    public boolean isDirectory() {
        return this.isDirectory;
    }

    /**
     * Dates are written as epoch milliseconds, and the flags under isPublic and isDirectory,
     * matching what the constructor reads, so the output can be passed back to new VirtualFile(...).
     */
    public JsonObject toJson() {
        JsonObject ret = new JsonObject(Json.encode(this));
        ret.putString("token", this.token);
        ret.putBoolean("isPublic", this.isPublic);
        ret.putBoolean("isDirectory", this.isDirectory);
        ret.putNumber("created", this.created.getTime());
        ret.putNumber("updated", this.updated.getTime());
        return ret;
    }

    @Override
    public String toString() {
        return this.toJson().encode();
    }
}
