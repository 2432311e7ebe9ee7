/*
 * Opens an EventBus connection, gets the session authorized, then sends register, publish and send
 * requests through one bridge address. When the socket opens, initialize first tries authorize
 * alone; if that is refused, it logs in or authenticates with the keys and authorizes again,
 * reporting the result through the callback. registerHandler, publish and send all read the
 * session ID held by the EventBus, so initialize must run first. registeredHandlers links each
 * caller identifier to the server-assigned addresses that unregisterHandler later releases. stop
 * closes the bus and resets all state so the instance can be initialized again.
 */
package com.github.garveto.java;

import com.github.garveto.java.data.EventBus;

import io.jsync.Async;
import io.jsync.AsyncFactory;
import io.jsync.Handler;
import io.jsync.VoidHandler;
import io.jsync.json.JsonObject;
import io.jsync.logging.Logger;
import io.jsync.logging.impl.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Wraps an EventBus connection. It authorizes a session, then sends register, publish and send
 * requests to the "garveto.sdk.messageBus" address, each tagged with the current session ID.
 */
public class MessageBus {

    /**
     * Time in milliseconds (25 s, so 25000 ms) that initialize waits for a login or authenticate
     * reply before reporting false.
     */
    private static long DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(25);

    private final Async async = AsyncFactory.newAsync();
    private final Logger logger = LoggerFactory.getLogger(MessageBus.class);

    private boolean stopping = false;
    private boolean initialized = false;
    private EventBus eventBus = null;
    /**
     * Maps each caller identifier to an ordered map from server-assigned address to the handler
     * listening there. One identifier can hold several addresses, one for each successful
     * registerHandler call.
     */
    private HashMap<String, HashMap<String, Handler<Object>>> registeredHandlers = new LinkedHashMap<>();

    public boolean stopping() {
        return stopping;
    }

    /**
     * Returns false while stop is running, even though initialized stays true until stop's finally
     * block.
     */
    public boolean initialized() {
        return this.initialized && !stopping;
    }

    public MessageBus initialize(String publicKey, final Handler<Boolean> callback) {
        return this.initialize(publicKey, null, callback);
    }

    /**
     * Throws before any connection is made when publicKey is null or empty. The key argument
     * chooses the handshake: a non-empty key uses authenticate, and otherwise login is used.
     */
    public MessageBus initialize(String publicKey, String key, final Handler<Boolean> callback) {

        if (publicKey == null || publicKey.isEmpty()) {
            throw new RuntimeException("Your public api key cannot be empty.");
        }

        this.eventBus = new EventBus(this.async);
        this.eventBus.onOpen(openEvent -> {
            // An existing session may already be authorized, so authorize is tried before any
            // login; only a refusal leads to the handshake below.
            this.authorize(authResult -> {
                if (authResult) {

                    this.initialized = true;
                    callback.handle(true);

                } else {

                    // set a timer to call the callback with false if we don't get a response
                    long loginFailTimer = this.async.setTimer(DEFAULT_TIMEOUT, (timer) -> {
                        callback.handle(false);
                    });

                    // the handler to deal with authentication
                    Handler<Object> authHandler = (authEvent) -> {

                        // we got a response
                        this.async.cancelTimer(loginFailTimer);

                        final JsonObject body = new JsonObject(authEvent.toString());
                        // A reply with no status field is not treated as a failure here; only a
                        // status other than ok stops the flow. Anything else goes on to authorize
                        // again, which now asks about the session ID that login or authenticate
                        // has just stored on the EventBus.
                        if (body.containsField("status") && !body.getString("status").equals("ok")) {

                            // the handshake failed
                            if (callback != null) {
                                callback.handle(false);
                            }

                            return;
                        }

                        // the handshake was a success
                        // authorize the authentication
                        this.authorize(retryResult -> {
                            if (retryResult) {

                                if (callback != null) {
                                    this.initialized = true;
                                    callback.handle(true);
                                }

                            } else {

                                if (callback != null) {
                                    callback.handle(false);
                                }

                            }
                        });

                    }; // end authHandler lambda

                    // do the handshake
                    if (key != null && !key.isEmpty()) {
                        this.eventBus.authenticate(publicKey, key, authHandler);
                    } else {
                        this.eventBus.login(publicKey, authHandler);
                    }

                } // end else
            }); // end authorize
        }); // end onOpen
        this.eventBus.onClose(new VoidHandler() {

            @Override
            protected void handle() {

                if (!stopping) {
                }

            }

        });

        // finally connect
        this.eventBus.connect();

        return this;
    }

    /**
     * Sends an authorise request for the current session and reports true only when the reply
     * status is ok. A null eventBus reports false at once.
     */
    private void authorize(final Handler<Boolean> callback) {

        if (this.eventBus == null) {
            if (callback != null) {
                callback.handle(false);
            }

            return;
        }

        // The anonymous Runnable keeps its own retry timer ID and answered flag, so each authorize
        // call tracks its request and resend separately. The self field lets the timer lambda
        // rerun the same object.
        Runnable authorizeNow = new Runnable() {
            long authRetryTimer = 0;
            boolean answered = false;

            private Runnable self = this;

            @Override
            public void run() {

                // The 5 second timer is created only while authRetryTimer is still 0, so the
                // resend it triggers sends a second request without arming another timer.
                if (authRetryTimer == 0) {
                    authRetryTimer = MessageBus.this.async.setTimer(TimeUnit.SECONDS.toMillis(5), (timer) -> {
                        self.run();
                    });
                }

                MessageBus.this.eventBus.authorise(response -> {

                    // received a response; only the first one of the request and its resend counts
                    if (answered) {
                        return;
                    }
                    answered = true;
                    MessageBus.this.async.cancelTimer(authRetryTimer);

                    final JsonObject body = new JsonObject(response.toString());
                    if (body.containsField("status") && body.getString("status").equals("ok")) {
                        if (callback != null) {
                            callback.handle(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.handle(false);
                        }
                    }

                });
            }
        };

        authorizeNow.run();
    }

    /**
     * Requires a completed initialize and an OPEN socket; otherwise it only logs an error and
     * returns, and nothing is registered.
     */
    public MessageBus registerHandler(String identifier, Handler<Object> handler) {

        if (!this.initialized || this.eventBus.readyState() != EventBus.OPEN) {
            this.logger.error(
                "Failed to register handler because the EventBus is not ready");
            return this;
        }

        // we are connected, register a messagebus event handler that will send this to the bridge
        JsonObject data = new JsonObject()
            .putString("sessionID", this.eventBus.sessionID())
            .putString("type", "register")
            .putString("identifier", identifier);

        // The bridge answers with eb_identifier, the address the handler must listen on. Local
        // registration waits for that reply, so the handler receives nothing before the server
        // confirms.
        this.eventBus.send("garveto.sdk.messageBus", data, (event) -> {

            // received a response
            JsonObject response = new JsonObject(event.toString());

            if (response.containsField("status") && response.getString("status").equals("ok")) {

                // ok
                String newId = response.getString("eb_identifier");
                // A new inner map is created the first time an identifier is used, then stored
                // back. Registering the same handler twice under one identifier gives two entries,
                // one for each returned address.
                HashMap<String, Handler<Object>> handlers = this.registeredHandlers.get(identifier);

                if (handlers == null) {
                    handlers = new LinkedHashMap<>();
                }

                // add this handler
                handlers.put(newId, handler);
                this.registeredHandlers.put(identifier, handlers);

                this.eventBus.registerHandler(newId, handler);


            } else {

                // nope
                this.logger.error(
                    "Something went wrong while attempting to register a handler " +
                        "for the identifier " + identifier);
            }
        });

        return this;
    }

    public MessageBus unregisterHandler(String identifier, Handler<Object> handler) {

        if (this.registeredHandlers.containsKey(identifier)) {

            HashMap<String, Handler<Object>> handlers = this.registeredHandlers.get(identifier);
            // Iterates over a copy of the key set because entries are removed inside the loop.
            // Every address holding this handler is released, both on the EventBus and here.
            for (String key : new ArrayList<>(handlers.keySet())) {
                if (handlers.get(key).equals(handler)) {
                    this.eventBus.unregisterHandler(key, handler);
                    handlers.remove(key, handler);
                }
            }
        }

        return this;
    }

    /**
     * Sends type publish with no reply handler, so no reply address is created.
     */
    public MessageBus publish(String identifier, Object message) {

        String type = "publish";
        JsonObject data = new JsonObject()
            .putString("sessionID", this.eventBus.sessionID())
            .putString("type", type)
            .putString("identifier", identifier)
            .putValue("message", message);

        this.eventBus.send("garveto.sdk.messageBus", data);

        return this;
    }

    public MessageBus send(String identifier, Object message) {
        return this.send(identifier, message, null);
    }

    /**
     * A non-null handler switches the type to sendWithReply. A reply lambda is passed to the
     * EventBus in both cases, so a reply address is always attached, and any reply is dropped when
     * handler is null.
     */
    public MessageBus send(String identifier, Object message, Handler<Object> handler) {

        String type = "send";
        if (handler != null) {
            type = "sendWithReply";
        }

        JsonObject data = new JsonObject()
            .putString("sessionID", this.eventBus.sessionID())
            .putString("type", type)
            .putString("identifier", identifier)
            .putValue("message", message);

        this.eventBus.send("garveto.sdk.messageBus", data, (Object event) -> {

            if (handler != null) {
                handler.handle(event);
            }

        });

        return this;
    }

    public MessageBus stop() {

        // Does nothing unless initialize succeeded. stopping is set before close so that
        // initialized() reports false during the close.
        if (!this.initialized || this.eventBus == null) {
            return this;
        }

        try {

            this.stopping = true;
            this.eventBus.close();

        } finally {

            // Runs even if close() throws, for example when the socket is not OPEN, so the
            // instance can be initialized again. The handlers went with the closed EventBus.
            this.initialized = false;
            this.eventBus = null;
            this.registeredHandlers.clear();
            this.stopping = false;

        }

        return this;
    }

}
