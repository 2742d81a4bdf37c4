/*
 * Exercises ClientChannel and ClientBase against one SwitchStandIn, started once for the class on
 * a loopback port chosen by the system, whose tcp URI every test reuses. Most checks go through
 * the switch's MIVAVEL.COMMAND service, whose "channels" listing shows which clients and servers
 * the switch holds. The write and read helpers speak the wire format on raw sockets: one plays a
 * registered server that never answers, so requests can be made to time out, and another plays a
 * switch that sends frames in a chosen order. Tests that set system properties clear them in
 * finally blocks so that they can't reach later tests.
 */
package cl.mivavel.lib.client;

import cl.mivavel.lib.message.Message;
import cl.mivavel.stubs.SwitchStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The client jobs against the switch stand-in: connect, requests, timeouts, multicast, logical
 * channels and ClientBase.
 */
@Timeout(20)
class ClientChannelTest {

    /**
     * Shared by all tests: created in startSwitch and closed in stopSwitch.
     */
    private static SwitchStandIn standIn;
    private static String uri;

    @BeforeAll
    static void startSwitch() throws Exception {
        // The map holds the one user name and password the switch accepts; connects with other
        // credentials are refused.
        standIn = new SwitchStandIn(Map.of("alice", "secret"));
        uri = "tcp://127.0.0.1:" + standIn.start("127.0.0.1", 0);
    }

    @AfterAll
    static void stopSwitch() {
        standIn.close();
    }

    /**
     * Sends one console command line with a 5000 ms timeout; throwOnError turns an error reply
     * into a ClientException, so callers get only the text of successful replies.
     */
    private static String command(ClientChannel channel, String line) throws Exception {
        Message reply = channel.sendRequest("MIVAVEL.COMMAND", line, 5000);
        ClientException.throwOnError(reply);
        return reply.getText();
    }

    /**
     * Bypasses ClientChannel: the encoded bytes are taken from the buffer's backing array at
     * arrayOffset plus position, for remaining bytes, so only the message is sent even if the
     * buffer is a view into a larger array.
     */
    private static void write(Socket socket, Message message) throws Exception {
        ByteBuffer b = message.toBuffer(0);
        socket.getOutputStream().write(b.array(), b.arrayOffset() + b.position(), b.remaining());
    }

    /** Reads one frame: its 7-bit length, then the message. */
    private static Message read(InputStream in) throws Exception {
        // The length prefix is base-128, lowest 7 bits first, and a set high bit means another
        // byte follows; for example 0xAC 0x02 gives 0x2C | (0x02 << 7) = 44 + 256 = 300.
        int length = 0, shift = 0, b;
        do {
            length |= ((b = in.read()) & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        Message message = new Message();
        // The whole body is read before decoding, so fromBuffer sees exactly one message.
        message.fromBuffer(ByteBuffer.wrap(in.readNBytes(length)));
        return message;
    }

    /** A server connection that never answers: requests routed to it time out. */
    private static Socket silentServer(String name) throws Exception {
        // The port is the text after the last colon of the shared URI.
        Socket socket = new Socket("127.0.0.1", Integer.parseInt(uri.substring(uri.lastIndexOf(':') + 1)));
        // A Connect with a serverName registers this socket as a server of that name, so the
        // switch routes requests such as SILENT.wait to it.
        Message connect = new Message(Message.Type.Connect);
        connect.putText("serverName", name);
        write(socket, connect);
        // Waiting for the first byte of the switch's answer makes sure the registration is done
        // before the test sends requests to this name; the rest of that frame is never read.
        assertTrue(socket.getInputStream().read() >= 0, "no Initialize from the switch");
        return socket;
    }

    @Test
    void connectWithAndWithoutCredentialsAndByName() throws Exception {
        try (ClientChannel plain = new ClientChannel(); ClientChannel user = new ClientChannel(); ClientChannel named = new ClientChannel()) {
            plain.connect("plain", uri);
            // The user name differs only in letter case from the one the switch holds and is still
            // accepted.
            user.connect("user", uri, "Alice", "secret");
            System.setProperty("SWITCH_URI_OF_TEST", uri);
            try {
                // With a name instead of a URI, connect takes the URI from the system property of
                // that name.
                named.connect("named", "SWITCH_URI_OF_TEST");
            } finally {
                System.clearProperty("SWITCH_URI_OF_TEST");
            }
            // STANDIN is the switch name that SwitchStandIn reports on connect.
            assertEquals("STANDIN", user.getMivaVelName());
            String channels = command(plain, "channels");
            // (?s) lets .* cross line breaks; the names come back upper-cased, and the pattern
            // also requires the three clients in their connect order.
            assertTrue(channels.matches("(?s).*client +PLAIN .*client +USER .*client +NAMED .*"), channels);

            ClientChannel refused = new ClientChannel();
            // The wrong password gives a ClientException carrying the switch's refusal text, and
            // the channel stays unconnected.
            ClientException e = assertThrows(ClientException.class, () -> refused.connect("bad", uri, "alice", "wrong"));
            assertEquals("Invalid user or password", e.getMessage());
            assertFalse(refused.isConnected());
        }
    }

    @Test
    void errorRepliesAndTimeouts() throws Exception {
        // The silent server is registered first so that SILENT requests reach a connection that
        // never replies.
        try (Socket silent = silentServer("SILENT"); ClientChannel channel = new ClientChannel()) {
            channel.connect("app", uri);
            // Without a timeout argument; an unknown server still gets an immediate error reply
            // with status -1 rather than an exception.
            Message reply = channel.sendRequest("NOSUCH.service", "x");
            assertEquals(-1, reply.getStatus());
            assertEquals("Unknown server: NOSUCH", reply.getText());
            // Through command, an error reply becomes an exception whose message is the switch's
            // text.
            ClientException e = assertThrows(ClientException.class, () -> command(channel, "reboot now"));
            assertEquals("Unknown command: reboot now", e.getMessage());

            // a timed-out request frees the channel for the next request, and for close and connect
            assertThrows(SocketTimeoutException.class, () -> channel.sendRequest("SILENT.wait", "x", 100));
            // After the 100 ms timeout the same channel must still get its next reply, and the
            // silent server must still be listed.
            assertTrue(command(channel, "channels").contains("server SILENT"));
            assertThrows(SocketTimeoutException.class, () -> channel.sendRequest("SILENT.wait", "x", 100));
            // so does an interrupted wait
            Thread.currentThread().interrupt();
            // With the interrupt flag set just before, the 5000 ms wait ends at once with
            // InterruptedException instead of timing out.
            assertThrows(InterruptedException.class, () -> channel.sendRequest("SILENT.wait", "x", 5000));
            assertTrue(command(channel, "channels").contains("server SILENT"));
            // Close and connect again on the same object, under a new client name.
            channel.close();
            assertFalse(channel.isConnected());
            channel.connect("again", uri);
            assertTrue(command(channel, "channels").contains("client AGAIN"));
        }
    }

    @Test
    void connectAgainAfterCloseAndAfterLosingTheSwitch() throws Exception {
        try (ClientChannel channel = new ClientChannel()) {
            // the old connection's reader must not close the new one
            for (int i = 0; i < 40; i++) {
                // Each cycle's command proves that the fresh connection works before the next
                // close.
                channel.close();
                channel.connect("cycle", uri);
                assertTrue(command(channel, "channels").contains("client CYCLE"));
            }
            // a request refused after the switch went away leaves the client free to connect again
            SwitchStandIn lost = new SwitchStandIn(Map.of());
            channel.close();
            // A second switch with no users, started only for this connect.
            channel.connect("lost", "tcp://127.0.0.1:" + lost.start("127.0.0.1", 0));
            // Closing that switch drops the connection under the client without any call on the
            // channel.
            lost.close();
            // the close of the lost connection ends by zeroing the byte counts
            while (channel.getWriterBytes() > 0) {
                // Polls until the channel has handled the lost connection itself, before any
                // further call is made.
                Thread.sleep(5);
            }
            // With the connection gone, a request fails at once with IllegalStateException instead
            // of being sent.
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> channel.sendRequest("MIVAVEL.COMMAND", "channels"));
            assertEquals("client is not connected", e.getMessage());
            // The same object must still connect to the first switch after the loss.
            channel.connect("found", uri);
            assertTrue(command(channel, "channels").contains("client FOUND"));
        }
    }

    @Test
    void multicastBetweenClients() throws Exception {
        try (ClientChannel sender = new ClientChannel(); ClientChannel receiver = new ClientChannel()) {
            sender.connect("sender", uri);
            receiver.connect("receiver", uri);
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            // One listener serves both names and records each event as NAME:text, with the name
            // arriving upper-cased.
            MulticastListener listener = event -> received.add(event.getName() + ":" + event.getMessage().getText());
            receiver.enableMulticast("news", listener);
            receiver.enableMulticast("sport", listener);
            sender.sendMulticast("news", "first");
            // poll waits up to 5 seconds and returns null on timeout, so a missing event fails the
            // assert instead of hanging.
            assertEquals("NEWS:first", received.poll(5, TimeUnit.SECONDS));

            receiver.disableMulticast("news");
            sender.sendMulticast("news", "dropped");
            sender.sendMulticast("sport", "second");
            // The "dropped" multicast was sent before "second" on the same connection, so if it
            // were still delivered after the disable it would be polled here first.
            assertEquals("SPORT:second", received.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void multicastBeforeTheEnableReplyReachesTheListener() throws Exception {
        // a switch that relays a multicast of the name before it answers the enable
        try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")); ClientChannel receiver = new ClientChannel()) {
            // The task answers the connect, then, on the enable request, sends a multicast for
            // that name before the enable reply, with 200 ms between them, so the multicast
            // arrives while enableMulticast is still waiting.
            CompletableFuture.runAsync(() -> {
                try {
                    Socket socket = fake.accept();
                    InputStream in = socket.getInputStream();
                    Message reply = new Message(Message.Type.Reply);
                    // A reply finds its request through the ReplyPath label copied from that
                    // request.
                    reply.putLabel(Message.Label.ReplyPath, read(in).getLabel(Message.Label.ReplyPath));
                    // The connect reply gets these three text fields, each set to FAKE.
                    for (String name : new String[] { "channelName", "mivaVelName", "mivaVelVersion" }) {
                        reply.putText(name, "FAKE");
                    }
                    write(socket, reply);
                    Message enable = read(in), multicast = new Message("first");
                    multicast.setType(Message.Type.Multicast);
                    // The enable request's text is the multicast name; used as ServiceName, it
                    // makes the multicast match the listener being enabled.
                    multicast.putLabel(Message.Label.ServiceName, enable.getText());
                    write(socket, multicast);
                    Thread.sleep(200);
                    reply = new Message(Message.Type.Reply);
                    reply.putLabel(Message.Label.ReplyPath, enable.getLabel(Message.Label.ReplyPath));
                    write(socket, reply);
                } catch (Exception e) {
                    // A failure here ends only the async task; the test then fails through the
                    // poll below timing out.
                    throw new IllegalStateException(e);
                }
            });
            receiver.connect("late", "tcp://127.0.0.1:" + fake.getLocalPort());
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            receiver.enableMulticast("news", event -> received.add(event.getMessage().getText()));
            // Passes only if the listener receives the multicast that arrived before
            // enableMulticast returned.
            assertEquals("first", received.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void logicalChannelsFromPropertiesFile(@TempDir Path dir) throws Exception {
        // The file gives the switch URI of the logical channel named default.
        Path props = Files.writeString(dir.resolve("LogicalChannels.properties"),
                "mivavel.client.default.switch.uri=" + uri + "\n");
        // LogicalChannels finds the file through this system property.
        System.setProperty("logical.channels.props.file", props.toString());
        try (Socket silent = silentServer("QUIET")) {
            // execute runs the lambda with a connected logical channel and returns the lambda's
            // result.
            String channels = LogicalChannels.execute(channel -> {
                // a timed-out request frees the logical channel for the next request
                assertThrows(SocketTimeoutException.class, () -> channel.sendRequest("QUIET.wait", "x", 100));
                // so does an interrupted wait
                Thread.currentThread().interrupt();
                assertThrows(InterruptedException.class, () -> channel.sendRequest("QUIET.wait", "x", 5000));
                // The logical channel still answers after both the timeout and the interrupted
                // wait.
                Message reply = channel.sendRequest("MIVAVEL.COMMAND", "channels", 5000);
                assertEquals(0, reply.getStatus());
                return reply.getText();
            });
            // The logical channel appears in the listing as client DEFAULT.
            assertTrue(channels.contains("client DEFAULT"), channels);
        } finally {
            // Both clean-ups run in finally, so a failed assertion still leaves no logical
            // channels and no property behind.
            LogicalChannels.clear();
            System.clearProperty("logical.channels.props.file");
        }
    }

    /** A command-line client with one action, as ClientBase subclasses are written. */
    private static final class ChannelsClient extends ClientBase {
        /**
         * Set by the list action and read by the test after connectAndExecute returns.
         */
        String channels;

        ChannelsClient() {
            // register binds an action name to code that runs with the connected channel.
            register("list", channel -> channels = command(channel, "channels"));
        }
    }

    @Test
    void clientBaseRunsTheActionNamedByProperties() throws Exception {
        // ClientBase reads the client name, switch URI and action from these properties; the
        // action is given as LIST but registered as list, so the lookup ignores letter case.
        System.setProperty("name", "tool");
        System.setProperty("uri", uri);
        System.setProperty("action", "LIST");
        try {
            ChannelsClient client = new ChannelsClient();
            client.connectAndExecute();
            // The client name tool appears upper-cased as TOOL in the switch's listing.
            assertTrue(client.channels.contains("client TOOL"), client.channels);
        } finally {
            System.clearProperty("name");
            System.clearProperty("uri");
            System.clearProperty("action");
        }
    }
}
