/*
 * Keeps one WebSocket connection to a message bus server and exchanges JSON envelopes over it for
 * sending, publishing, handler registration and session login. The caller sets the optional onOpen
 * and onClose callbacks, then calls connect. Incoming frames go to the local handlers registered
 * for their address, or else to a one-shot reply handler that an earlier send stored under a
 * random reply address. The session ID that login calls obtain is attached to every later
 * envelope. All members share the socket, the state and the two handler maps, so send, register
 * and unregister need connect to have set the socket first.
 */
package com.github.garveto.java.eventbus;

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

	public static final long CONNECTING = 0; // The connection is not yet open.
	public static final long OPEN = 1; // The connection is open and ready to communicate.
	public static final long CLOSING = 2; // The connection is in the process of closing.
	public static final long CLOSED = 3; // The connection is closed or couldn't be opened.

	private final String AUTH_IDENTIFIER = "garveto.sdk.auth";

	public static String DEFAULT_HOST = "bus.service.example";
	public static int DEFAULT_PORT = 443;
	public static boolean USE_SSL = true;

	private Async async;
	private WebSocket socket;
	private long state = CONNECTING;
	/**
	 * Stays 0 until connect schedules the ping timer; close uses 0 to mean there is no timer to
	 * cancel.
	 */
	private long pingTimerID;
	private Runnable openHandler = null;
	private Runnable closeHandler = null;
	/**
	 * Maps an address to its local handlers, in insertion order. An address only has an entry
	 * while its set is non-empty, and the register frame goes out once, when the entry is created.
	 */
	private HashMap<String, Set<Event<Object>>> handlersMap = new LinkedHashMap<String, Set<Event<Object>>>();
	/**
	 * Maps a generated reply address to its handler. The entry is removed on the first reply, so
	 * each handler runs at most once.
	 */
	private HashMap<String, Event<Object>> replyHandlers = new LinkedHashMap<String, Event<Object>>();
	/**
	 * Starts empty rather than null, so the first login still sends a sessionID field.
	 */
	private String sessionId = "";

	public EventBus() {
		this(AsyncFactory.newAsync());
	}

	public EventBus(Async async) {
		this.async = async;
	}

	/**
	 * Returns at once; the socket, handlers, ping timer and the OPEN state are only set inside the
	 * asynchronous callback below.
	 */
	public void connect() {

		HttpClient client = null;

		// With SSL on, the key store path points at the running JVM's cacerts file.
		if (USE_SSL) {
			client = this.async.createHttpClient().setSSL(true)
					.setKeyStorePassword("changeit").setKeyStorePath(System.getProperty("java.home") + "/lib/security/cacerts").setHost(DEFAULT_HOST)
					.setPort(DEFAULT_PORT);
		} else {
			client = this.async.createHttpClient().setHost(DEFAULT_HOST).setPort(DEFAULT_PORT);
		}

		String url = "/garveto.sdk.eventBus/websocket";
		client.setTryUseCompression(true);
		client.setKeepAlive(true);
		client.connectWebsocket(url, new io.jsync.Handler<WebSocket>() {

			@Override
			public void handle(WebSocket newSocket) {
				socket = newSocket;
				socket.closeHandler(new Handler<Void>() {
					@Override
					public void handle(Void event) {
						// State becomes CLOSED and the pings stop before the user's close callback runs.
						state = CLOSED;
						async.cancelTimer(pingTimerID);
						if (closeHandler != null) {
							closeHandler.run();
						}
					}
				});
				socket.dataHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer event) {
						// Each text frame is parsed as a JSON envelope with body, address and
						// replyAddress fields.
						JsonObject message = new JsonObject(event.toString());
						Object body = message.getValue("body");
						String address = message.getString("address");
						String replyAddress = message.getString("replyAddress");

						// Registered handlers take priority: if an address has handlers, a reply
						// handler stored under that same address is not run.
						Set<Event<Object>> handlers = handlersMap.get(address);
						if (handlers != null && handlers.size() > 0) {
							for (Event<Object> handler : handlers) {
								handler.run(body);
							}
						} else {
							Event<Object> handler = replyHandlers.get(address);
							if (handler != null) {
								replyHandlers.remove(address);
								handler.run(body);
							}
						}

					}
				});

				// One ping goes out immediately, then another every 5000 ms until close or the
				// socket's close handler cancels the timer.
				sendPing();

				pingTimerID = async.setPeriodic(5000, new Handler<Long>() {
					public void handle(Long timerID) {
						sendPing();
					}
				});

				// State becomes OPEN only after the handlers and timer are installed, so code
				// running in openHandler can already send.
				state = OPEN;
				if (openHandler != null) {
					openHandler.run();
				}
			}
		});

	}

	public void onOpen(Runnable handler) {
		this.openHandler = handler;
	}

	public void onClose(Runnable handler) {
		this.closeHandler = handler;
	}

	public long readyState() {
		return state;
	}

	/**
	 * On status "ok" the server's sessionID replaces the stored one. The caller's handler gets the
	 * response re-encoded as a JSON string with sessionID removed.
	 */
	public void login(String publicApiKey, final Event<Object> replyHandler) {
		sendOrPub("send", AUTH_IDENTIFIER + ".login", new JsonObject().putString("publicKey", publicApiKey).putString("sessionID", sessionId),
				new Event<Object>() {

					@Override
					public void run(Object msg) {

						JsonObject response = new JsonObject(msg.toString());
						if ("ok".equals(response.getString("status"))) {
							sessionId = response.getString("sessionID");
						}
						if (replyHandler != null) {
							response.removeField("sessionID");
							replyHandler.run(response.encode());
						}
					}

				});
	}

	/**
	 * Uses the same login address as login, adding the private key to the request.
	 */
	public void authenticate(String publicApiKey, String apikey, final Event<Object> replyHandler) {
		sendOrPub("send", AUTH_IDENTIFIER + ".login",
				new JsonObject().putString("publicKey", publicApiKey).putString("key", apikey).putString("sessionID", sessionId),
				new Event<Object>() {

					@Override
					public void run(Object msg) {

						JsonObject response = new JsonObject(msg.toString());
						if ("ok".equals(response.getString("status"))) {
							sessionId = response.getString("sessionID");
						}
						if (replyHandler != null) {
							response.removeField("sessionID");
							replyHandler.run(response.encode());
						}
					}

				});
	}

	/**
	 * Stores the returned sessionID only on status "ok". If that leaves sessionId null, later
	 * envelopes omit the field.
	 */
	public void logout(final Event<Object> replyHandler) {
		sendOrPub("send", AUTH_IDENTIFIER + ".logout", new JsonObject().putString("sessionID", sessionId), new Event<Object>() {

			@Override
			public void run(Object msg) {

				JsonObject response = new JsonObject(msg.toString());
				if ("ok".equals(response.getString("status"))) {
					sessionId = response.getString("sessionID");
				}
				if (replyHandler != null) {
					response.removeField("sessionID");
					replyHandler.run(response.encode());
				}
			}

		});
	}

	public void authorise(final Event<Object> replyHandler) {
		sendOrPub("send", AUTH_IDENTIFIER + ".authorise", new JsonObject().putString("sessionID", sessionId), new Event<Object>() {

			@Override
			public void run(Object msg) {

				JsonObject response = new JsonObject(msg.toString());
				if ("ok".equals(response.getString("status"))) {
					sessionId = response.getString("sessionID");
				}
				if (replyHandler != null) {
					response.removeField("sessionID");
					replyHandler.run(response.encode());
				}
			}

		});
	}

	public void send(String address, Object message, Event<Object> replyHandler) {
		sendOrPub("send", address, message, replyHandler);
	}

	public void publish(String address, Object message, Event<Object> replyHandler) {
		sendOrPub("publish", address, message, replyHandler);
	}

	/**
	 * Throws NullPointerException for a null address or handler. The LinkedHashSet makes adding
	 * the same handler twice a no-op.
	 */
	public void registerHandler(String address, Event<Object> handler) {

		if (address == null) {
			throw new NullPointerException();
		}

		if (handler == null) {
			throw new NullPointerException();
		}

		// Trimming makes " news " and "news" share one handler set and one server registration.
		address = address.trim();

		Set<Event<Object>> handlers = handlersMap.get(address);
		if (handlers == null) {

			handlers = new LinkedHashSet<Event<Object>>();
			handlers.add(handler);

			// First handler for this address so we should register the connection
			handlersMap.put(address, handlers);

			JsonObject message = new JsonObject().putString("type", "register").putString("address", address);

			try {
				socket.writeTextFrame(message.encode());
			} catch (IllegalStateException e) {
				System.err.println("Failed to send: " + e.getMessage());
				System.exit(-1);
			}

		} else {
			// Register handler locally
			handlers.add(handler);
		}

	}

	/**
	 * Does nothing if the address has no set. When the last handler goes, it sends one unregister
	 * frame and drops the map entry.
	 */
	public void unregisterHandler(String address, Event<Object> handler) {
		if (address == null) {
			throw new NullPointerException();
		}

		if (handler == null) {
			throw new NullPointerException();
		}

		address = address.trim();

		Set<Event<Object>> handlers = handlersMap.get(address);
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

	/**
	 * If the write throws IllegalStateException, the error is printed and the whole process exits.
	 */
	private void sendPing() {
		try {
			JsonObject message = new JsonObject();
			message.putString("type", "ping");
			socket.writeTextFrame(message.encode());
		} catch (IllegalStateException e) {
			System.err.println("Failed to send: " + e.getMessage());
			System.exit(-1);
		}
	}

	@SuppressWarnings("unchecked")
	private void sendOrPub(String sendOrPub, String address, Object message, Event<Object> replyHandler) {

		JsonObject envl = new JsonObject();
		envl.putString("type", sendOrPub);
		envl.putString("address", address);

		// String, JsonObject and Buffer bodies go through typed puts, with a Buffer sent as binary
		// bytes. Numbers and any other type go through putValue.
		if (message instanceof String) {
			envl.putString("body", (String) message);
		} else if (message instanceof Number) {
			envl.putValue("body", message);
		} else if (message instanceof JsonObject) {
			envl.putObject("body", (JsonObject) message);
		} else if (message instanceof Buffer) {
			envl.putBinary("body", ((Buffer) message).getBytes());
		} else {
			envl.putValue("body", message);
		}

		if (sessionId != null) {
			envl.putString("sessionID", sessionId);
		}

		// Put the reply address in the envelope
		if (replyHandler != null) {
			// A random UUID keeps each reply address distinct from the others, so concurrent
			// requests each get their own handler back.
			String replyAddress = UUID.randomUUID().toString();
			envl.putString("replyAddress", replyAddress);
			replyHandlers.put(replyAddress, replyHandler);
		}

		try {
			socket.writeTextFrame(envl.encode());
		} catch (IllegalStateException e) {
			System.err.println("Failed to send: " + e.getMessage());
			System.exit(-1);
		}
	}

	/**
	 * Used only by close. After one close the state is CLOSING, so a second call throws.
	 */
	private void checkOpen() throws Exception {
		if (this.state != OPEN) {
			throw new Exception("INVALID_STATE_ERR");
		}
	}

	public String sessionID() {
		return this.sessionId;
	}

	/**
	 * Sets CLOSING here; the socket's close handler later sets CLOSED and runs the user callback.
	 */
	public void close() throws Exception {
		checkOpen();

		if (pingTimerID != 0) {
			async.cancelTimer(pingTimerID);
		}

		this.state = CLOSING;
		this.socket.close();
	}

}
