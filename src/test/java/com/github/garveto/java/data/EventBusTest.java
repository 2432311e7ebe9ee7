/*
 * Tests EventBus directly against a BridgeServer from MessageBusTest.startBridge, covering raw
 * address routing between two connections, session id handling across login and logout, the close
 * event and periodic pings after the bridge goes away, and closing a bus that was never opened.
 * open() blocks until the connection reports it is open, so each test starts from a connected bus.
 */
package com.github.garveto.java.data;

import bridge.BridgeServer;
import com.github.garveto.java.MessageBusTest;
import io.jsync.json.JsonObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class EventBusTest {

    private static BridgeServer bridge;

    @BeforeClass
    public static void setUp() throws Exception {
        bridge = MessageBusTest.startBridge();
    }

    @AfterClass
    public static void tearDown() {
        bridge.stop();
    }

    private static EventBus open() throws InterruptedException {
        EventBus eventBus = new EventBus();
        CountDownLatch opened = new CountDownLatch(1);
        // The open handler is set before connect, so it is already in place when the open event
        // fires.
        eventBus.onOpen(event -> opened.countDown());
        eventBus.connect();
        assertTrue(opened.await(10, TimeUnit.SECONDS));
        return eventBus;
    }

    private static JsonObject reply(BlockingQueue<Object> replies) throws InterruptedException {
        // A missing reply makes poll return null, and toString then throws a NullPointerException
        // that fails the test.
        return new JsonObject(replies.poll(10, TimeUnit.SECONDS).toString());
    }

    @Test
    public void routesRawAddressBetweenConnections() throws Exception {
        EventBus sender = open();
        EventBus receiver = open();
        // The capacity of 2 holds both messages; if a third arrived, add would throw in the
        // handler.
        BlockingQueue<Object> received = new ArrayBlockingQueue<>(2);
        receiver.registerHandler("raw.address", received::add);
        // Any reply on the receiver's socket shows that the bridge has read its register frame.
        BlockingQueue<Object> replies = new ArrayBlockingQueue<>(1);
        receiver.authorise(replies::add);
        reply(replies);

        // send goes to only the first listening socket and publish goes to all of them; with a
        // single receiver both arrive, in this order.
        sender.send("raw.address", "one");
        sender.publish("raw.address", new JsonObject().putString("n", "two"));
        assertEquals("one", received.poll(10, TimeUnit.SECONDS));
        // A JSON object body arrives as a JsonObject rather than as text.
        assertEquals("two", ((JsonObject) received.poll(10, TimeUnit.SECONDS)).getString("n"));
    }

    @Test
    public void logoutReplacesSessionId() throws Exception {
        EventBus eventBus = open();
        BlockingQueue<Object> replies = new ArrayBlockingQueue<>(1);
        eventBus.authenticate("demo-public", "demo-secret", replies::add);
        assertEquals("ok", reply(replies).getString("status"));
        String sessionID = eventBus.sessionID();
        // Login must store a new non-empty session id on the bus.
        assertNotEquals("", sessionID);

        eventBus.logout(replies::add);
        assertEquals("ok", reply(replies).getString("status"));
        // After logout the session id is the empty string, and authorising with it is refused.
        assertEquals("", eventBus.sessionID());
        eventBus.authorise(replies::add);
        assertEquals("error", reply(replies).getString("status"));
    }

    @Test
    public void closeFromTheBridgeStopsThePings() throws Exception {
        // startBridge overwrites DEFAULT_PORT, so the class bridge's port is kept here and written
        // back once open() has connected to the second bridge; later tests then connect to the
        // class bridge again.
        int port = EventBus.DEFAULT_PORT;
        BridgeServer closing = MessageBusTest.startBridge();
        EventBus eventBus = open();
        EventBus.DEFAULT_PORT = port;
        CountDownLatch closed = new CountDownLatch(1);
        eventBus.onClose(event -> closed.countDown());
        // vert.x logs what a timer handler throws here.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        java.util.logging.Handler log = new java.util.logging.Handler() {
            public void publish(LogRecord record) {
                // Every record on that logger is collected, with or without a throwable, so any
                // log entry there makes the final check fail.
                thrown.add(record.getThrown());
            }
            public void flush() { }
            public void close() { }
        };
        Logger logger = Logger.getLogger("org.vertx.java.core.impl.DefaultContext");
        logger.addHandler(log);
        try {
            // Stopping the second bridge closes the connection from the server side, which must
            // fire the close handler.
            closing.stop();
            assertTrue(closed.await(10, TimeUnit.SECONDS));
            // The first periodic ping falls due 5 s after the connection opened.
            Thread.sleep(6000);
            assertTrue("pings after the close: " + thrown, thrown.isEmpty());
        } finally {
            logger.removeHandler(log);
        }
    }

    @Test(expected = RuntimeException.class)
    public void closeWhenNotOpenThrows() {
        // A bus that was never connected must throw a RuntimeException (or a subclass) on close.
        new EventBus().close();
    }
}
