/*
 * Talks to an event bus over one WebSocket. connect opens the socket at DEFAULT_HOST and
 * DEFAULT_PORT, installs the close and data handlers, starts a 5 second ping, marks the state OPEN
 * and then calls the open handler. Outgoing traffic goes through sendOrPub as a JSON envelope
 * carrying type, address, body, the current session ID and, when a reply is wanted, a random reply
 * address. Incoming frames are dispatched by address, first to handlers added with registerHandler
 * and otherwise to a waiting reply handler. login, authenticate, logout and authorise use
 * addresses under garveto.sdk.auth and replace the held session ID whenever a reply says ok.
 */
package com.github.garveto.java.data;

import io.jsync.Async;
import io.jsync.AsyncFactory;
import io.jsync.Handler;
import io.jsync.buffer.Buffer;
import io.jsync.http.HttpClient;
import io.jsync.http.WebSocket;
import io.jsync.json.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class EventBus {

    // State constants
    public static final long CONNECTING = 0;
    public static final long OPEN = 1;
    public static final long CLOSING = 2;
    public static final long CLOSED = 3;

    private final String AUTH_IDENTIFIER = "garveto.sdk.auth";

    public static String DEFAULT_HOST = "api.messaging.example";
    public static int DEFAULT_PORT = 443;
    public static boolean USE_SSL = true;

    private Async async;

    private WebSocket socket;
    /**
     * Moves from CONNECTING to OPEN in connect's callback, to CLOSING in close, and to CLOSED in
     * the socket's close handler.
     */
    private long state = CONNECTING;
    private long pingTimerID;
    private Handler<Void> openHandler = null;
    private Handler<Void> closeHandler = null;
    /**
     * Maps each address to its local handlers. An entry exists only while it has at least one
     * handler, because unregisterHandler removes sets that become empty.
     */
    private HashMap<String, Set<Handler<Object>>> handlersMap = new LinkedHashMap<>();
    /**
     * Maps each reply address to the one handler waiting for it; each entry is removed when its
     * reply arrives.
     */
    private HashMap<String, Handler<Object>> replyHandlers = new LinkedHashMap<>();

    /**
     * Session ID attached to every outgoing envelope, replaced by each auth reply that reports ok.
     */
    private String sessionId = "";

    public EventBus() {
        this(AsyncFactory.newAsync());
    }

    public EventBus(Async async) {
        this.async = async;
    }

    public void connect() {

        HttpClient httpClient;

        // With SSL, the client uses the Java runtime's own cacerts file as its key store, located
        // through the java.home system property.
        if (USE_SSL) {

            httpClient = async.createHttpClient()
                .setSSL(true)
                .setKeyStorePassword("changeit")
                .setKeyStorePath(System.getProperty("java.home") + "/lib/security/cacerts");

            httpClient.setHost(DEFAULT_HOST)
                .setPort(DEFAULT_PORT);

        } else {
            httpClient = async.createHttpClient()
                .setHost(DEFAULT_HOST)
                .setPort(DEFAULT_PORT);
        }

        String url = "/garveto.sdk.eventBus/websocket";
        httpClient.setTryUseCompression(true);
        httpClient.setKeepAlive(true);
        httpClient.connectWebsocket(url, (newSocket) -> {
            this.socket = newSocket;
            // When the socket closes, from either side, the ping timer is stopped and the state
            // becomes CLOSED before the user close handler runs.
            socket.closeHandler((closeEvent) -> {
                this.state = CLOSED;
                this.async.cancelTimer(this.pingTimerID);
                if (closeHandler != null) {
                    closeHandler.handle(null);
                }
            });
            socket.dataHandler((buffer) -> {
                JsonObject message = new JsonObject(buffer.toString());
                Object body = message.getValue("body");
                String address = message.getString("address");
                String replyAddress = message.getString("replyAddress");
                // Registered handlers take priority: a frame goes to the reply handlers only when
                // no handler is registered for its address. Every handler in the set receives the
                // same body.
                Set<Handler<Object>> handlers = this.handlersMap.get(address);
                if (handlers != null && handlers.size() > 0) {
                    for (Handler<Object> handler : handlers) {
                        handler.handle(body);
                    }
                } else {
                    Handler<Object> handler = this.replyHandlers.get(address);
                    if (handler != null) {
                        // The reply handler is removed before it runs, so each reply address is
                        // answered at most once.
                        this.replyHandlers.remove(address);
                        handler.handle(body);
                    }
                }
            });

            // One ping is sent at once, then one every 5000 ms. The timer ID is kept so close()
            // and the close handler can cancel it.
            this.sendPing();
            this.pingTimerID = this.async.setPeriodic(5000, (timer) -> {
                this.sendPing();
            });

            // OPEN is set before the open handler runs, so code called from it sees readyState()
            // as OPEN.
            this.state = OPEN;
            if (openHandler != null) {
                openHandler.handle(null);
            }

        });
    }

    public void onOpen(Handler<Void> handler) {
        this.openHandler = handler;
    }

    public void onClose(Handler<Void> handler) {
        this.closeHandler = handler;
    }

    public long readyState() {
        return state;
    }

    /**
     * Sends the public key with the current session ID; on an ok status, the reply's sessionID
     * becomes the new session. That field is then removed and the reply is passed on as an encoded
     * JSON string, which callers parse back with new JsonObject(event.toString()).
     */
    public void login(String publicApiKey, Handler<Object> replyHandler) {

        this.sendOrPub("send", AUTH_IDENTIFIER + ".login",
            new JsonObject()
                .putString("publicKey", publicApiKey)
                .putString("sessionID", this.sessionId),
            (event) -> {

                JsonObject response = new JsonObject(event.toString());
                if ("ok".equals(response.getString("status"))) {
                    this.sessionId = response.getString("sessionID");
                }

                if (replyHandler != null) {
                    response.removeField("sessionID");
                    replyHandler.handle(response.encode());
                }
            });
    }

    /**
     * Same flow and address as login, with the private key added to the request.
     */
    public void authenticate(String publicApiKey, String apikey, Handler<Object> replyHandler) {

        this.sendOrPub("send", AUTH_IDENTIFIER + ".login",
            new JsonObject().putString("publicKey", publicApiKey).putString("key", apikey)
                .putString("sessionID", this.sessionId),
            (event) -> {

                JsonObject response = new JsonObject(event.toString());
                if ("ok".equals(response.getString("status"))) {
                    this.sessionId = response.getString("sessionID");
                }

                if (replyHandler != null) {
                    response.removeField("sessionID");
                    replyHandler.handle(response.encode());
                }
            });
    }

    /**
     * As with login, the returned sessionID replaces the held one only when the status is ok, and
     * the reply is handed on without it.
     */
    public void logout(Handler<Object> replyHandler) {

        this.sendOrPub("send", AUTH_IDENTIFIER + ".logout",
            new JsonObject().putString("sessionID", this.sessionId),
            (event) -> {

                JsonObject response = new JsonObject(event.toString());
                if ("ok".equals(response.getString("status"))) {
                    this.sessionId = response.getString("sessionID");
                }

                if (replyHandler != null) {
                    response.removeField("sessionID");
                    replyHandler.handle(response.encode());
                }
            });
    }

    /**
     * Asks whether the held session is authorized; an ok reply also refreshes the session ID from
     * the reply.
     */
    public void authorise(Handler<Object> replyHandler) {

        this.sendOrPub("send", AUTH_IDENTIFIER + ".authorise",
            new JsonObject().putString("sessionID", this.sessionId),
            (event) -> {

                JsonObject response = new JsonObject(event.toString());
                if ("ok".equals(response.getString("status"))) {
                    this.sessionId = response.getString("sessionID");
                }

                if (replyHandler != null) {
                    response.removeField("sessionID");
                    replyHandler.handle(response.encode());
                }
            });
    }

    public void send(String address, Object message) {
        this.send(address, message, null);
    }

    public void send(String address, Object message, Handler<Object> replyHandler) {
        sendOrPub("send", address, message, replyHandler);
    }

    public void publish(String address, Object message) {
        sendOrPub("publish", address, message, null);
    }

    /**
     * A null address or handler throws NullPointerException. The address is trimmed, so " a" and
     * "a" share one entry. Only the first handler for an address sends a register frame to the
     * server; later ones are only added locally. The LinkedHashSet ignores a handler that is
     * already present and keeps dispatch in insertion order.
     */
    public void registerHandler(String address, Handler<Object> handler) {

        if (address == null) {
            throw new NullPointerException();
        }

        if (handler == null) {
            throw new NullPointerException();
        }

        address = address.trim();

        Set<Handler<Object>> handlers = handlersMap.get(address);
        if (handlers == null) {

            // First handler for this address so we should register the connection
            handlers = new LinkedHashSet<>();
            handlers.add(handler);
            handlersMap.put(address, handlers);

            JsonObject message = new JsonObject().putString("type", "register").putString("address", address);

            try {
                socket.writeTextFrame(message.encode());
            } catch (IllegalStateException e) {
                throw new RuntimeException("Failed to send: " + e.getMessage(), e);
            }

        } else {
            handlers.add(handler);
        }
    }

    /**
     * Example: with two handlers on one address, removing the first leaves one and sends nothing.
     * Removing the second empties the set, sends an unregister frame and drops the address. A
     * handler not in the set changes nothing.
     */
    public void unregisterHandler(String address, Handler<Object> handler) {

        if (address == null) {
            throw new NullPointerException();
        }

        if (handler == null) {
            throw new NullPointerException();
        }

        address = address.trim();

        Set<Handler<Object>> handlers = handlersMap.get(address);
        if (handlers != null) {

            if (handlers.contains(handler)) {
                handlers.remove(handler);
                handlersMap.put(address, handlers);
            }

            if (handlers.size() == 0) {
                JsonObject message = new JsonObject().putString("type", "unregister").putString("address", address);
                socket.writeTextFrame(message.encode());
                handlersMap.remove(address);
            }
        }
    }

    private void sendPing() {
        try {
            JsonObject message = new JsonObject();
            message.putString("type", "ping");
            socket.writeTextFrame(message.encode());
        } catch (IllegalStateException e) {
            throw new RuntimeException("Failed to send: " + e.getMessage(), e);
        }
    }

    /**
     * Strings, numbers and JsonObjects keep their JSON form in body, a Buffer is stored as binary
     * from its bytes, and any other value goes through putValue. Socket write failures surface as
     * RuntimeException.
     */
    private void sendOrPub(String sendOrPub, String address, Object message, Handler<Object> replyHandler) {

        JsonObject envl = new JsonObject();
        envl.putString("type", sendOrPub);
        envl.putString("address", address);

        if (message instanceof String) {
            envl.putString("body", (String) message);
        } else if (message instanceof Number) {
            envl.putValue("body", message);
        } else if (message instanceof JsonObject) {
            envl.putObject("body", ((JsonObject) message));
        } else if (message instanceof Buffer) {
            envl.putBinary("body", ((Buffer) message).getBytes());
        } else {
            envl.putValue("body", message);
        }

        if (this.sessionId != null) {
            envl.putString("sessionID", this.sessionId);
        }

        if (replyHandler != null) {
            // A random UUID gives each request its own reply address, which the data handler in
            // connect matches against the address of incoming frames.
            String replyAddress = UUID.randomUUID().toString();
            envl.putString("replyAddress", replyAddress);
            replyHandlers.put(replyAddress, replyHandler);
        }

        try {
            this.socket.writeTextFrame(envl.encode());
        } catch (IllegalStateException e) {
            throw new RuntimeException("Failed to send: " + e.getMessage(), e);
        }
    }

    /**
     * Guards close: any state other than OPEN, including CONNECTING and CLOSED, throws.
     */
    private void checkOpen() {
        if (this.state != OPEN) {
            throw new RuntimeException("INVALID_STATE_ERR");
        }
    }

    public String sessionID() {
        return this.sessionId;
    }

    public void close() {

        checkOpen();

        // Skipped while pingTimerID still holds its initial 0.
        if (pingTimerID != 0) {
            async.cancelTimer(pingTimerID);
        }

        // CLOSING is set here; the socket's close handler installed in connect later sets CLOSED
        // and calls the user close handler.
        this.state = CLOSING;
        this.socket.close();
    }

}
