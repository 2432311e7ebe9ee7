/*
 * Command-line demo of MessageBus: it points EventBus's static connection settings at the given
 * host, port and SSL flag, opens a session with the given keys, then publishes and sends on one
 * identifier where its own handler listens. Each asynchronous step becomes a bounded wait, with a
 * one-slot queue for the initialise result and a latch for the reply.
 */
package com.github.garveto.java.example;

import com.github.garveto.java.MessageBus;
import com.github.garveto.java.data.EventBus;

import io.jsync.Handler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Usage: Example HOST PORT USE_SSL PUBLIC_KEY [PRIVATE_KEY]
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        EventBus.DEFAULT_HOST = args[0];
        EventBus.DEFAULT_PORT = Integer.parseInt(args[1]);
        EventBus.USE_SSL = Boolean.parseBoolean(args[2]);

        MessageBus messageBus = new MessageBus();
        BlockingQueue<Boolean> initialized = new ArrayBlockingQueue<>(1);
        // The private key is optional: with only four arguments it is passed as null.
        messageBus.initialize(args[3], args.length > 4 ? args[4] : null, initialized::add);
        // poll gives null when no callback comes within 30 s, and Boolean.TRUE.equals treats that
        // null like false, so both a timeout and a refused key exit with status 1.
        if (!Boolean.TRUE.equals(initialized.poll(30, TimeUnit.SECONDS))) {
            System.out.println("Initialising failed");
            System.exit(1);
        }
        System.out.println("Initialised");

        Handler<Object> handler = message -> System.out.println("Received: " + message);
        messageBus.registerHandler("greetings", handler);
        // MessageBus gives no callback once the registration is in place.
        Thread.sleep(500);
        messageBus.publish("greetings", "hello");
        messageBus.publish("greetings", "world");

        CountDownLatch replied = new CountDownLatch(1);
        messageBus.send("greetings", "are you there?", reply -> {
            System.out.println("Reply: " + reply);
            replied.countDown();
        });
        // The await result is not checked: with no reply in 10 s the program still unregisters,
        // stops and exits with 0.
        replied.await(10, TimeUnit.SECONDS);

        messageBus.unregisterHandler("greetings", handler);
        messageBus.stop();
        System.exit(0);
    }
}
