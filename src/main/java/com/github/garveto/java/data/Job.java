/*
 * Holds one job record read from a JsonObject and writes it back out as JSON. The constructor
 * starts from defaults: a queued status, empty JSON objects, the current time and a freshly
 * generated hex token. It overwrites each field only when its key is present. created and updated
 * accept either epoch milliseconds or an object wrapping the number as a $numberLong string, and
 * toJson writes them back as plain millisecond numbers.
 */
package com.github.garveto.java.data;

import io.jsync.json.JsonObject;
import io.jsync.json.impl.Json;
import io.jsync.utils.Token;

import java.util.Date;

public class Job {

    private JsonObject config = new JsonObject();
    private boolean service = false;
    private String serviceName = "";
    private JsonObject serviceConfig = new JsonObject();
    /**
     * Has no default, so it stays null when the input lacks userToken.
     */
    private String userToken;
    private String status = "queued";
    private JsonObject results = new JsonObject();
    private java.util.Date created = new java.util.Date();
    private java.util.Date updated = new java.util.Date();
    private boolean registered = false;

    /**
     * Kept only when the input has no token key, so a record read back keeps its stored token.
     */
    private String token = Token.generateToken().toHex();

    /**
     * Throws NullPointerException for null input. The passed object is changed: a wrapped date is
     * replaced by its Long value. For example, {"created":{"$numberLong":"1500"}} becomes
     * {"created":1500}, giving a created date 1500 ms after the epoch. The wrapped value must be a
     * String, because it is cast before Long.valueOf parses it.
     */
    public Job(JsonObject json) {
        if (json == null) {
            throw new NullPointerException();
        } else {
            this.token = json.getString("token", this.token);
            this.userToken = json.getString("userToken", this.userToken);
            this.results = json.getObject("results", this.results);
            this.config = json.getObject("config", this.config);
            this.service = json.getBoolean("service", this.service);
            this.serviceName = json.getString("serviceName", this.serviceName);
            this.serviceConfig = json.getObject("serviceConfig", this.serviceConfig);
            this.status = json.getString("status", this.status);

            if (json.getValue("created") instanceof JsonObject && json.getObject("created", new JsonObject()).containsField("$numberLong")) {
                json.putValue("created", Long.valueOf((String) json.getObject("created", new JsonObject()).getValue("$numberLong")));
            }

            this.created = new java.util.Date(json.getLong("created", this.created.getTime()));

            if (json.getValue("updated") instanceof JsonObject && json.getObject("updated", new JsonObject()).containsField("$numberLong")) {
                json.putValue("updated", Long.valueOf((String) json.getObject("updated", new JsonObject()).getValue("$numberLong")));
            }

            this.updated = new java.util.Date(json.getLong("updated", this.updated.getTime()));
            this.registered = json.getBoolean("registered", this.registered);
        }
    }

    public boolean isService() {
        return this.service;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public JsonObject getServiceConfig() {
        return this.serviceConfig;
    }

    public String getUserToken() {
        return this.userToken;
    }

    public String getStatus() {
        return this.status;
    }

    public JsonObject getResults() {
        return this.results;
    }

    public java.util.Date getCreated() {
        return this.created;
    }

    public java.util.Date getUpdated() {
        return this.updated;
    }

    public String getToken() {
        return this.token;
    }

    public boolean isRegistered() {
        return this.registered;
    }

    /**
     * Starts from Json.encode of this object, then writes the dates as epoch milliseconds, the
     * token and the three JSON objects explicitly, so they match what the constructor reads.
     */
    public JsonObject toJson() {
        JsonObject ret = new JsonObject(Json.encode(this));
        ret.putNumber("created", this.created.getTime());
        ret.putNumber("updated", this.updated.getTime());
        ret.putString("token", this.token);
        ret.putObject("config", this.config);
        ret.putObject("results", this.results);
        ret.putObject("serviceConfig", this.serviceConfig);
        return ret;
    }

    @Override
    public String toString() {
        return this.toJson().encode();
    }
}
