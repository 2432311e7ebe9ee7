/*
 * Stand-in for the bridge service, which cannot be had here: a vert.x 2 websocket server on
 * localhost that routes the client library's JSON envelopes between its sockets, and answers the
 * auth and message bus addresses itself from what the clients send.
 */
package bridge;

import org.vertx.java.core.Vertx;
import org.vertx.java.core.VertxFactory;
import org.vertx.java.core.http.HttpServer;
import org.vertx.java.core.http.ServerWebSocket;
import org.vertx.java.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Usage: BridgeServer PORT PUBLIC_KEY[:PRIVATE_KEY]...
 */
public class BridgeServer {

    private static final String PATH = "/garveto.sdk.eventBus/websocket";
    private static final String AUTH = "garveto.sdk.auth.";
    private static final String MESSAGE_BUS = "garveto.sdk.messageBus";

    private final int port;
    /** Each accepted public key, with its private key or null. */
    private final Map<String, String> keys = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    /** The sockets listening on each address. */
    private final Map<String, Set<ServerWebSocket>> listeners = new HashMap<>();
    /** The bridge addresses registered for each message bus identifier. */
    private final Map<String, Set<String>> identifiers = new HashMap<>();
    private final Vertx vertx = VertxFactory.newVertx();
    private HttpServer server;
    /** Milliseconds by which the next reply is held back, as a slow bridge would; then 0 again. */
    public volatile long nextReplyDelay = 0;

    public BridgeServer(int port, String... keys) {
        this.port = port;
        for (String key : keys) {
            String[] parts = key.split(":", 2);
            this.keys.put(parts[0], parts.length > 1 ? parts[1] : null);
        }
    }

    public static void main(String[] args) throws Exception {
        new BridgeServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).start();
        System.out.println("Bridge listening on localhost:" + args[0]);
        Thread.currentThread().join();
    }

    /**
     * Returns once the server listens, or throws when it cannot.
     */
    public BridgeServer start() throws Exception {
        CompletableFuture<Void> listening = new CompletableFuture<>();
        this.server = this.vertx.createHttpServer().websocketHandler(socket -> {
            if (!PATH.equals(socket.path())) {
                socket.reject();
                return;
            }
            socket.dataHandler(data -> this.receive(socket, new JsonObject(data.toString())));
            socket.closeHandler(closed -> this.listeners.values().forEach(sockets -> sockets.remove(socket)));
        });
        this.server.listen(this.port, "localhost", result -> {
            if (result.succeeded()) {
                listening.complete(null);
            } else {
                listening.completeExceptionally(result.cause());
            }
        });
        listening.get();
        return this;
    }

    public void stop() {
        this.server.close();
        this.vertx.stop();
    }

    private void receive(ServerWebSocket socket, JsonObject envelope) {
        String type = envelope.getString("type");
        String address = envelope.getString("address");
        String replyAddress = envelope.getString("replyAddress");
        Object body = envelope.getValue("body");

        if ("register".equals(type)) {
            this.listeners.computeIfAbsent(address, a -> new LinkedHashSet<>()).add(socket);
        } else if ("unregister".equals(type)) {
            this.listeners.getOrDefault(address, Collections.emptySet()).remove(socket);
        } else if (!"send".equals(type) && !"publish".equals(type)) {
            return;
        } else if (address.startsWith(AUTH)) {
            this.reply(socket, replyAddress, this.auth(address.substring(AUTH.length()), (JsonObject) body));
        } else if (MESSAGE_BUS.equals(address)) {
            this.reply(socket, replyAddress, this.messageBus((JsonObject) body));
        } else {
            this.deliver(address, body, replyAddress, "publish".equals(type));
        }
    }

    private JsonObject auth(String action, JsonObject body) {
        String sessionID = body.getString("sessionID", "");
        if ("login".equals(action)) {
            String publicKey = body.getString("publicKey");
            String key = body.getString("key");
            if (!this.keys.containsKey(publicKey) || (key != null && !key.equals(this.keys.get(publicKey)))) {
                return error("The key was refused");
            }
            String newSessionID = UUID.randomUUID().toString();
            this.sessions.add(newSessionID);
            return ok().putString("sessionID", newSessionID);
        } else if ("authorise".equals(action) && this.sessions.contains(sessionID)) {
            return ok().putString("sessionID", sessionID);
        } else if ("logout".equals(action) && this.sessions.remove(sessionID)) {
            return ok().putString("sessionID", "");
        }
        return error("The session is not authorised");
    }

    /**
     * Answers null where the sender gets no reply.
     */
    private JsonObject messageBus(JsonObject body) {
        if (!this.sessions.contains(body.getString("sessionID"))) {
            return error("The session is not authorised");
        }
        String type = body.getString("type", "");
        String identifier = body.getString("identifier");
        Object message = body.getValue("message");
        Set<String> addresses = this.identifiers.computeIfAbsent(identifier, i -> new LinkedHashSet<>());

        if ("register".equals(type)) {
            String address = UUID.randomUUID().toString();
            addresses.add(address);
            return ok().putString("eb_identifier", address);
        } else if ("publish".equals(type)) {
            addresses.forEach(address -> this.deliver(address, message, null, true));
            return null;
        } else if ("send".equals(type) || "sendWithReply".equals(type)) {
            for (String address : addresses) {
                if (this.deliver(address, message, null, false)) {
                    return ok();
                }
            }
            return error("No handler listens on " + identifier);
        }
        return error("Unknown message bus type " + type);
    }

    /**
     * Writes the message to every socket listening on the address, or to the first one only.
     * Answers whether any socket listens.
     */
    private boolean deliver(String address, Object body, String replyAddress, boolean all) {
        JsonObject frame = new JsonObject().putString("address", address).putValue("body", body);
        if (replyAddress != null) {
            frame.putString("replyAddress", replyAddress);
        }
        String text = frame.encode();
        Set<ServerWebSocket> sockets = this.listeners.getOrDefault(address, Collections.emptySet());
        for (ServerWebSocket socket : sockets) {
            socket.writeTextFrame(text);
            if (!all) {
                break;
            }
        }
        return !sockets.isEmpty();
    }

    private void reply(ServerWebSocket socket, String replyAddress, JsonObject body) {
        if (replyAddress != null && body != null) {
            String text = new JsonObject().putString("address", replyAddress).putObject("body", body).encode();
            long delay = this.nextReplyDelay;
            this.nextReplyDelay = 0;
            if (delay > 0) {
                this.vertx.setTimer(delay, id -> socket.writeTextFrame(text));
            } else {
                socket.writeTextFrame(text);
            }
        }
    }

    private static JsonObject ok() {
        return new JsonObject().putString("status", "ok");
    }

    private static JsonObject error(String message) {
        return new JsonObject().putString("status", "error").putString("message", message);
    }
}
