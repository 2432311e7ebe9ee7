/*
 * Integration tests of MessageBus against a BridgeServer that is started once per class on a free
 * local port and accepts two public keys, only one of which has a private key. Helpers turn each
 * callback into a bounded wait on a queue or latch. The tests cover accepted and refused keys, a
 * late authorise reply, an empty key, registering before a session exists, delivery by publish and
 * send, unregistering, and stopping and initialising again. startBridge also sets EventBus's
 * statics, so every MessageBus created afterwards in the JVM connects to that bridge.
 */
package com.github.garveto.java;

import bridge.BridgeServer;
import com.github.garveto.java.data.EventBus;
import io.jsync.Handler;
import io.jsync.json.JsonObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessageBusTest {

    private static BridgeServer bridge;

    /**
     * Starts the stand-in bridge on a free port and points EventBus at it.
     */
    public static BridgeServer startBridge() throws Exception {
        // Port 0 makes the OS choose a free port; the socket is closed when the try ends so that
        // the bridge can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            EventBus.DEFAULT_PORT = socket.getLocalPort();
        }
        EventBus.DEFAULT_HOST = "localhost";
        EventBus.USE_SSL = false;
        // BridgeServer splits each key at the first ':', so "demo-public" gets the private key
        // "demo-secret" and "other-public" gets none.
        return new BridgeServer(EventBus.DEFAULT_PORT, "demo-public:demo-secret", "other-public").start();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        bridge = startBridge();
    }

    @AfterClass
    public static void tearDown() {
        bridge.stop();
    }

    /**
     * Returns the Boolean passed to the callback, or null when none arrives within 10 s;
     * assertEquals(true, null) then fails the calling test.
     */
    private static Boolean initialize(MessageBus messageBus, String publicKey, String key) throws InterruptedException {
        BlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);
        messageBus.initialize(publicKey, key, result::add);
        return result.poll(10, TimeUnit.SECONDS);
    }

    private static MessageBus initialized() throws InterruptedException {
        MessageBus messageBus = new MessageBus();
        assertEquals(true, initialize(messageBus, "demo-public", null));
        return messageBus;
    }

    /**
     * Registers a handler that collects what reaches it, then publishes until a message does:
     * MessageBus gives no callback once a registration is in place.
     */
    private static Handler<Object> listen(MessageBus messageBus, String identifier, List<Object> received)
        throws InterruptedException {
        // The loop publishes at most 50 times and waits 100 ms after each, so the handler has
        // about 5 s to show up before the assertion fails. received may end up holding several
        // "hello" entries.
        CountDownLatch listening = new CountDownLatch(1);
        Handler<Object> handler = message -> {
            received.add(message);
            listening.countDown();
        };
        messageBus.registerHandler(identifier, handler);
        for (int i = 0; i < 50 && listening.getCount() > 0; i++) {
            messageBus.publish(identifier, "hello");
            listening.await(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(received.contains("hello"));
        return handler;
    }

    private static JsonObject sendWithReply(MessageBus messageBus, String identifier, Object message) throws InterruptedException {
        BlockingQueue<Object> reply = new ArrayBlockingQueue<>(1);
        messageBus.send(identifier, message, reply::add);
        // With no reply within 10 s, poll gives null and toString throws a NullPointerException,
        // so the test fails with that exception rather than with an assertion.
        return new JsonObject(reply.poll(10, TimeUnit.SECONDS).toString());
    }

    @Test
    public void initializesWithAcceptedKeys() throws Exception {
        MessageBus messageBus = new MessageBus();
        assertEquals(true, initialize(messageBus, "other-public", null));
        assertTrue(messageBus.initialized());
        // A private key is accepted when it matches the one the bridge holds for that public key.
        assertEquals(true, initialize(new MessageBus(), "demo-public", "demo-secret"));
    }

    @Test
    public void refusesUnknownKeyAndWrongPrivateKey() throws Exception {
        MessageBus messageBus = new MessageBus();
        // The expected result is false, not null: a refused key must still call the callback.
        assertEquals(false, initialize(messageBus, "unknown-public", null));
        assertFalse(messageBus.initialized());
        assertEquals(false, initialize(new MessageBus(), "demo-public", "wrong-secret"));
    }

    @Test
    public void authoriseReplyAfterTheResendCountsOnce() throws Exception {
        // The first authorise reply comes 6 s late, after the resend at 5 s has been answered.
        bridge.nextReplyDelay = TimeUnit.SECONDS.toMillis(6);
        BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
        // The queue is unbounded, so a second callback would be kept rather than dropped; the 3 s
        // poll below sees it if one comes.
        new MessageBus().initialize("demo-public", results::add);
        // The 10 s wait covers the 6 s delay, so the result may come from either the resend or the
        // late first reply.
        assertEquals(true, results.poll(10, TimeUnit.SECONDS));
        assertNull(results.poll(3, TimeUnit.SECONDS));
    }

    @Test(expected = RuntimeException.class)
    public void refusesEmptyPublicKey() {
        // An empty public key must throw at once, before any callback is called.
        new MessageBus().initialize("", result -> { });
    }

    @Test
    public void registerBeforeInitializeSendsNothing() throws Exception {
        MessageBus messageBus = new MessageBus();
        // No session exists yet, so the later send getting "error" shows that this registration
        // never reached the bridge.
        messageBus.registerHandler("early", message -> { });
        assertEquals(true, initialize(messageBus, "demo-public", null));
        assertEquals("error", sendWithReply(messageBus, "early", "anyone?").getString("status"));
    }

    @Test
    public void registeredHandlerGetsPublishAndSendWithReply() throws Exception {
        MessageBus messageBus = initialized();
        List<Object> received = new CopyOnWriteArrayList<>();
        listen(messageBus, "questions", received);
        // The bridge answers "ok" only when some socket listens on an address registered for the
        // identifier.
        assertEquals("ok", sendWithReply(messageBus, "questions", "ready?").getString("status"));
        assertTrue(received.contains("ready?"));
    }

    @Test
    public void unregisteredHandlerNoLongerReceives() throws Exception {
        MessageBus messageBus = initialized();
        List<Object> received = new CopyOnWriteArrayList<>();
        Handler<Object> handler = listen(messageBus, "alerts", received);

        messageBus.unregisterHandler("alerts", handler);
        messageBus.publish("alerts", "after");
        // The bridge answers in order, so "after" would have arrived before this reply.
        assertEquals("error", sendWithReply(messageBus, "alerts", "anyone?").getString("status"));
        assertFalse(received.contains("after"));
        assertFalse(received.contains("anyone?"));
    }

    @Test
    public void stopEndsSessionAndInitializeWorksAgain() throws Exception {
        MessageBus messageBus = initialized();
        messageBus.stop();
        assertFalse(messageBus.initialized());
        // The same instance must start a new session after stop, this time with a matching private
        // key.
        assertEquals(true, initialize(messageBus, "demo-public", "demo-secret"));
        assertTrue(messageBus.initialized());
    }
}
