/*
 * Runs real ServerChannel modules A and B against a SwitchStandIn on a free local port and a
 * HostStandIn, and drives them through one ClientChannel. The switch, host, modules and client are
 * static and shared. startAll creates them in order and stopAll closes them, and counters on the
 * modules carry over from one test to the next. Each listener registered in
 * Module.handleInitialize exercises one channel facility: replies, errors, sub-requests, async
 * tasks, SQL, sockets, DTO bodies, timers or multicast. Extra modules started inside tests cover a
 * stop command, losing the switch and reinitializing.
 */
package cl.mivavel.lib.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.mivavel.lib.client.ClientChannel;
import cl.mivavel.lib.client.ClientException;
import cl.mivavel.lib.dto.ExecStats;
import cl.mivavel.lib.message.Message;
import cl.mivavel.stubs.HostStandIn;
import cl.mivavel.stubs.SwitchStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Server modules run through the real ServerChannel, the switch stand-in and the host stand-in:
 * module A serves the client and makes sub-requests to module B.
 */
@Timeout(20)
class ServerChannelTest {

	/**
	 * Timeout in milliseconds for requests, sub-requests and waits on futures.
	 */
	static final int T = 5000;
	/**
	 * The host is built with this object, and keys are added to it afterwards, some of them inside
	 * a test; the SQL and socket requests depend on the host seeing those later keys.
	 */
	static final Properties hostProperties = new Properties();
	static SwitchStandIn switchStandIn;
	static HostStandIn host;
	static int port;
	static String uri;
	/**
	 * Both modules exist from class loading on, but they only connect when startAll calls start.
	 */
	static Module a = new Module(), b = new Module();
	static ClientChannel client;

	/** One module class for A and B; its sub-requests go to B. */
	static class Module extends ServerChannel {
		/**
		 * The test thread reads these counters while the module updates them, so they are atomic.
		 */
		final AtomicInteger ticks = new AtomicInteger(), idles = new AtomicInteger(), multicasts = new AtomicInteger();

		@Override
		protected void handleInitialize() {
			// "fail" sends an error reply with formatted text, and the client sees status -1.
			addRequestListener("echo", r -> r.sendReply("echo " + r.getMessage().getText()));
			addRequestListener("fail", r -> r.sendErrorReply("failed %s", r.getMessage().getText()));
			// The thrown code 42 reaches the client as status -42, together with the user text.
			addRequestListener("throw", r -> { throw new ServiceException("thrown", "user text", 42); });
			// This listener does not reply, so the channel answers with an error saying that no
			// reply was sent.
			addRequestListener("silent", r -> { });
			// This call blocks until B answers, waiting at most T.
			addRequestListener("sync", r -> r.sendReply("sync " + r.sendSubRequest("B.echo", "x", T).getText()));
			addRequestListener("async", r -> r.sendSubRequest("B.echo", "x",
				reply -> r.sendReply("async " + reply.getSuccessMessage().getText()), T));
			// B's task sleeps 300 ms but the sub-request allows 100, so the callback's
			// getSuccessMessage throws ReplyTimeoutException and the reply reports its code.
			addRequestListener("late", r -> r.sendSubRequest("B.task", "300", reply -> {
				try {
					reply.getSuccessMessage();
				} catch(ReplyTimeoutException e) {
					r.sendReply("timeout " + e.getErrorCode());
				}
			}, 100));
			addRequestListener("keyed", r -> {
				// The sub-request is registered under "KEY", and dispatchReply hands "by key" to
				// its callback, which gives the reply "keyed by key".
				r.sendSubRequest("B.echo", "x", reply -> r.sendReply("keyed " + reply.getSuccessMessage().getText()), T, "KEY");
				r.dispatchReply("KEY", "by key");
			});
			// The task sleeps for the number of milliseconds in the text, and the completion
			// callback replies with its value.
			addRequestListener("task", r -> r.runAsyncTask(() -> {
				Thread.sleep(Long.parseLong(r.getMessage().getText()));
				return "task " + r.getMessage().getText();
			}, t -> r.sendReply(t.getValue())));
			// The completion callback sends nothing, so the client gets the channel's error saying
			// no reply was sent.
			addRequestListener("untold", r -> r.runAsyncTask(() -> "x", t -> { }));
			addRequestListener("run", r -> r.sendReply(runTask(() -> "ran", "run")));
			// executeSQL supplies a connection from the host's default database, which startAll
			// points at an in-memory H2 URL.
			addRequestListener("sql", r -> r.sendReply(executeSQL(c -> {
				try(PreparedStatement p = c.prepareStatement("SELECT UPPER(?)")) {
					p.setString(1, r.getMessage().getText());
					try(ResultSet rs = p.executeQuery()) {
						rs.next();
						return rs.getString(1);
					}
				}
			})));
			// executeSocket connects to the host's default socket address and returns the first
			// line read from it.
			addRequestListener("socket", r -> r.sendReply(executeSocket(s ->
				new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine())));
			addRequestListener("dto", r -> {
				// The body is decoded according to the request's ContentType, and the reply object
				// is encoded back.
				ExecStats stats = r.getObject(ExecStats.class);
				stats.setExecutions(stats.getExecutions() + 1);
				r.sendReply(stats);
			});
			addRequestListener("outlast", r -> {
				// The 20 ms timer expires while the listener sleeps and is cancelled before it
				// returns, so the reply must be "0" and no tick follows.
				startTimer(20);
				Thread.sleep(300);
				cancelTimer();
				r.sendReply(ticks.toString());
			});
			addRequestListener("mcast", r -> {
				// "on" subscribes to TO_SERVER and answers each event with a TO_CLIENT multicast.
				// "off" unsubscribes, and any other text just reports the count.
				if("on".equals(r.getMessage().getText()))
					enableMulticast("TO_SERVER", e -> {
						multicasts.incrementAndGet();
						sendMulticast("TO_CLIENT", "got " + e.getMessage().getText());
					});
				else if("off".equals(r.getMessage().getText()))
					disableMulticast("TO_SERVER");
				r.sendReply(multicasts.toString());
			});
		}

		@Override
		protected void handleReinitialize() {
			// A reinitialize registers "again", so a channel listing that shows it proves
			// reinitialization ran.
			addRequestListener("again", r -> r.sendReply("again"));
		}

		@Override
		protected void handleTimer() {
			// The timer cancels itself on the third tick, so ticks stop at 3.
			if(ticks.incrementAndGet() == 3)
				cancelTimer();
		}

		@Override
		protected void handleIdle() throws Exception {
			idles.incrementAndGet();
			super.handleIdle();
		}
	}

	/** Runs the module's execute() on its own thread until it has its Initialize; the future ends with execute(). */
	static CompletableFuture<Void> start(Module module, String name, String switchUri, Properties properties) throws Exception {
		// The module finds the switch through the mivavel.uri property.
		properties.setProperty("mivavel.uri", switchUri);
		CompletableFuture<Void> done = new CompletableFuture<>();
		// execute blocks for the module's whole life, so it runs on a daemon thread; done
		// completes when execute returns, or exceptionally if it throws.
		Thread thread = new Thread(() -> {
			try {
				module.execute(name, properties, host);
				done.complete(null);
			} catch(Throwable t) {
				done.completeExceptionally(t);
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
		// The wait ends once the module has a unique name, or as soon as execute ends, so a failed
		// start does not hang this loop.
		await(() -> module.getUniqueName() != null || done.isDone());
		return done;
	}

	/**
	 * Polls every 5 ms with no limit of its own; the class timeout bounds it.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		while(!condition.getAsBoolean())
			Thread.sleep(5);
	}

	static Message call(String destination, String text) throws Exception {
		return client.sendRequest(destination, text, T);
	}

	static String text(String destination, String text) throws Exception {
		// throwOnError turns an error reply into a ClientException, so this helper returns the
		// text of successful replies only.
		return ClientException.throwOnError(call(destination, text)).getText();
	}

	@BeforeAll
	static void startAll() throws Exception {
		switchStandIn = new SwitchStandIn(Map.of());
		// Port 0 lets the system pick a free port, and start returns the one actually bound.
		port = switchStandIn.start("127.0.0.1", 0);
		uri = "tcp://127.0.0.1:" + port;
		host = new HostStandIn(hostProperties);
		// The host gives x and y; A sets x itself, so A must read its local x but the host's y.
		hostProperties.setProperty("x", "host");
		hostProperties.setProperty("y", "host");
		hostProperties.setProperty("mivavel.sql.default.url", "jdbc:h2:mem:");
		Properties aProperties = new Properties();
		aProperties.setProperty("x", "local");
		// The tab-separated main arguments come back from getArguments as {"one", "two"}.
		aProperties.setProperty("mivavel.server.main.args", "one\ttwo");
		// A and B start one after the other, and each start waits for its module to be
		// initialized.
		start(a, "A", uri, aProperties);
		start(b, "B", uri, new Properties());
		client = new ClientChannel();
		client.connect("TESTER", uri);
	}

	@AfterAll
	static void stopAll() {
		// The client and modules are stopped before the switch and host they depend on.
		client.close();
		a.stop();
		b.stop();
		switchStandIn.close();
		host.close();
	}

	@Test
	void requestsAnsweredAndRefused() throws Exception {
		assertEquals("echo hi", text("A.echo", "hi"));

		Message failed = call("A.fail", "x");
		assertEquals(-1, failed.getStatus());
		assertEquals("failed x", failed.getText());

		Message thrown = call("A.throw", "");
		assertEquals(-42, thrown.getStatus());
		assertEquals("user text", assertThrows(ClientException.class, () -> ClientException.throwOnError(thrown)).getUserMessage());

		Message undefined = call("A.nope", "");
		assertEquals(-1, undefined.getStatus());
		// An unregistered service gets status -1 with a text naming it.
		assertEquals("Undefined service A.nope", undefined.getText());

		Message silent = call("A.silent", "");
		assertEquals(-1, silent.getStatus());
		assertEquals("Service A.silent did not send a reply", silent.getText());
	}

	@Test
	void stopFromTheSwitchEndsExecute() throws Exception {
		CompletableFuture<Void> done = start(new Module(), "C", uri, new Properties());
		// MIVAVEL.COMMAND takes control commands; "stop C" must make C's execute return within T.
		text("MIVAVEL.COMMAND", "stop C");
		done.get(T, TimeUnit.MILLISECONDS);
	}

	@Test
	void reinitializeWithAMalformedPropertyFileKeepsTheHostsPropertiesAndAnswers() throws Exception {
		Path file = Files.createTempFile("server", ".properties");
		Files.writeString(file, "x=\\u00zz\n");
		Properties properties = new Properties();
		properties.setProperty("mivavel.server.property.file", file.toString());
		Module e = new Module();
		start(e, "E", uri, properties);
		try {
			// Enqueuing an Initialize message with these three names set makes E reinitialize,
			// while the bad file is still named in its properties.
			Message initialize = new Message(Message.Type.Initialize);
			for(String name : new String[] { "channelName", "mivaVelName", "mivaVelVersion" })
				initialize.putText(name, "AGAIN");
			e.enqueue(initialize);
			assertEquals("echo hi", text("E.echo", "hi"));
			// After reinitializing, E keeps its switch URI and file property and still answers
			// requests, and the channel listing shows the "again" listener.
			assertEquals(uri, e.getProperty("mivavel.uri"));
			assertEquals(file.toString(), e.getProperty("mivavel.server.property.file"));
			assertTrue(text("MIVAVEL.COMMAND", "channels").contains(" again "));
		} finally {
			e.stop();
			Files.delete(file);
		}
	}

	@Test
	void losingTheSwitchEndsExecute() throws Exception {
		// The module reaches the switch through a relay whose sockets the test closes without a Stop.
		try(ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The relay accepts one connection from D, opens one to the switch, and pipes bytes
			// both ways.
			CompletableFuture<Socket[]> sockets = CompletableFuture.supplyAsync(() -> {
				try {
					Socket in = relay.accept(), out = new Socket("127.0.0.1", port);
					pipe(in, out);
					pipe(out, in);
					return new Socket[] { in, out };
				} catch(Exception e) {
					throw new IllegalStateException(e);
				}
			});
			CompletableFuture<Void> done = start(new Module(), "D", "tcp://127.0.0.1:" + relay.getLocalPort(), new Properties());
			// Closing both relay sockets cuts D off from the switch without sending a Stop, and
			// D's execute must still end.
			for(Socket socket : sockets.get())
				socket.close();
			done.get(T, TimeUnit.MILLISECONDS);
		}
	}

	static void pipe(Socket from, Socket to) {
		Thread thread = new Thread(() -> {
			try {
				// Bytes are copied until one side closes and transferTo throws, which ends the
				// thread.
				from.getInputStream().transferTo(to.getOutputStream());
			} catch(Exception e) {
				// closed by the test
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@Test
	void subRequests() throws Exception {
		assertEquals("sync echo x", text("A.sync", ""));
		assertEquals("async echo x", text("A.async", ""));
		assertEquals("timeout " + ReplyTimeoutException.TIMEOUT, text("A.late", ""));
		assertEquals("keyed by key", text("A.keyed", ""));
	}

	@Test
	void multicastBothWays() throws Exception {
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
		// The client subscribes before A does, so A's first TO_CLIENT multicast can reach it.
		client.enableMulticast("TO_CLIENT", e -> received.offer(e.getMessage().getText()));
		assertEquals("0", text("A.mcast", "on"));
		client.sendMulticast("TO_SERVER", "hi");
		assertEquals("got hi", received.poll(T, TimeUnit.MILLISECONDS));
		// "off" reports the one event received while A was subscribed.
		assertEquals("1", text("A.mcast", "off"));
		client.sendMulticast("TO_SERVER", "again");
		// After "off" the "again" event is not counted, so the count stays at 1.
		assertEquals("1", text("A.mcast", "count"));
	}

	@Test
	void timerIdleAndRunLater() throws Exception {
		b.startTimer(20);
		await(() -> b.ticks.get() >= 3);
		// The extra 100 ms gives the timer time for further ticks; the count must still be 3
		// because handleTimer cancelled it.
		Thread.sleep(100);
		assertEquals(3, b.ticks.get());

		// runLater applies a 20 ms idle timeout to B, and the test then waits for handleIdle to be
		// counted.
		b.runLater(() -> b.setIdleTimeout(20));
		await(() -> b.idles.get() >= 1);

		// a timer that expires while a request runs, and is cancelled there, does not fire after it
		assertEquals("0", text("A.outlast", ""));
		Thread.sleep(100);
		// A's timer never ticked, even though it expired while "outlast" was running.
		assertEquals(0, a.ticks.get());
	}

	@Test
	void removingADelayedEventLeavesAnotherDueTheSameMillisecond() {
		DeplayedEvent first, second;
		// Events are built again until both compare equal, so they are due in the same
		// millisecond.
		do {
			first = new DeplayedEvent(1000) { public void dispatch() { } };
			second = new DeplayedEvent(1000) { public void dispatch() { } };
		} while(first.compareTo(second) != 0);
		java.util.concurrent.DelayQueue<DeplayedEvent> queue = new java.util.concurrent.DelayQueue<>();
		queue.add(first);
		queue.add(second);
		// DelayQueue.remove picks the element by equals, so of two events that compare equal it
		// must remove only second and leave first at the head.
		assertTrue(queue.remove(second));
		assertSame(first, queue.peek());
	}

	@Test
	void tasksAndHostServices() throws Exception {
		assertEquals("task 0", text("A.task", "0"));
		Message untold = call("A.untold", "");
		assertEquals(-1, untold.getStatus());
		assertEquals("Service A.untold did not send a reply", untold.getText());
		assertEquals("ran", text("A.run", ""));
		assertEquals("ALICE", text("A.sql", "alice"));

		try(ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// Points the host's default socket at the local peer, which writes "pong" and closes.
			hostProperties.setProperty("mivavel.socket.default.host", "127.0.0.1");
			hostProperties.setProperty("mivavel.socket.default.port", Integer.toString(peer.getLocalPort()));
			CompletableFuture.runAsync(() -> {
				try(Socket socket = peer.accept()) {
					socket.getOutputStream().write("pong\n".getBytes(StandardCharsets.UTF_8));
				} catch(Exception e) {
					throw new IllegalStateException(e);
				}
			});
			assertEquals("pong", text("A.socket", ""));
		}
	}

	@Test
	void mailSharedValuesAndPropertiesReachTheHost() throws Exception {
		LinkedBlockingQueue<String> logged = new LinkedBlockingQueue<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { logged.offer(record.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		// A handler on the host class's logger captures the logged mail; it is removed in finally
		// so that later tests are not affected.
		Logger logger = Logger.getLogger(HostStandIn.class.getName());
		logger.addHandler(handler);
		try {
			a.sendMail("Subject", "Text");
			String mail = logged.poll(T, TimeUnit.MILLISECONDS);
			// The logged mail must name the module, "default", the subject and the text.
			assertTrue(mail.contains("A") && mail.contains("default") && mail.contains("Subject") && mail.contains("Text"), mail);
		} finally {
			logger.removeHandler(handler);
		}

		a.getSharedInteger("count", 1).set(7);
		// The shared integer already holds 7, so its initial value of 0 is ignored.
		assertEquals(7, host.enterSharedInteger("count", 0).get());

		assertEquals("local", a.getProperty("x"));
		assertEquals("host", a.getProperty("y"));
		assertArrayEquals(new String[] { "one", "two" }, a.getArguments());
	}

	@Test
	void jsonAndXmlPayloads() throws Exception {
		Message json = new Message("{\"statsName\":\"s\",\"executions\":1}".getBytes(StandardCharsets.UTF_8));
		json.putLabel(Message.Label.ContentType, "application/json");
		Message reply = client.sendRequest("A.dto", json, T);
		// A JSON request is answered in JSON, with executions raised from 1 to 2.
		assertEquals("application/json", reply.getLabel(Message.Label.ContentType));
		assertTrue(new String(reply.getBytes(), StandardCharsets.UTF_8).contains("\"executions\":2"));

		Message xml = new Message("<execStats><statsName>s</statsName><executions>1</executions></execStats>"
			.getBytes(StandardCharsets.UTF_8));
		xml.putLabel(Message.Label.ContentType, "text/xml");
		reply = client.sendRequest("A.dto", xml, T);
		// A text/xml request is answered with ContentType application/xml.
		assertEquals("application/xml", reply.getLabel(Message.Label.ContentType));
		assertTrue(new String(reply.getBytes(), StandardCharsets.UTF_8).contains("<executions>2</executions>"));
	}
}
