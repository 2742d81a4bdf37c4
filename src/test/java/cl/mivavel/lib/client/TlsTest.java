/*
 * Runs TLS 1.3 and 1.2 connections to SwitchStandIn's TLS listener, with a key pair and trust
 * stores made by the JDK's keytool in a temporary directory before any test. A ServerChannel
 * module named ECHO connects over TLS 1.3 on a daemon thread and replies to echo with the request
 * text, so client requests travel from client to switch to module and back. Clients get their
 * settings through properties of the app channel: a tls13 or tls12 URI and a trust store. One
 * store trusts the switch's certificate; the other holds only an unrelated key pair, to make the
 * handshake fail.
 */
package cl.mivavel.lib.client;

import cl.mivavel.lib.server.ServerChannel;
import cl.mivavel.stubs.HostStandIn;
import cl.mivavel.stubs.SwitchStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.SSLException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * TLS 1.2 and 1.3 to the switch stand-in's TLS listener, with a key pair and trust store made by
 * the JDK's keytool.
 */
@Timeout(30)
class TlsTest {

    @TempDir
    static Path dir;
    private static SwitchStandIn standIn;
    private static HostStandIn host;
    private static int port;
    private static String trustStore;
    private static String otherStore;
    /**
     * One module for the class: handleInitialize registers its echo service, and the module is
     * stopped after all tests.
     */
    private static final ServerChannel module = new ServerChannel() {
        @Override
        protected void handleInitialize() {
            addRequestListener("echo", r -> r.sendReply(r.getMessage().getText()));
        }
    };

    /**
     * Runs the keytool of the running JDK in the temporary directory, with its error output merged
     * into its standard output.
     */
    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().close(); // a prompt fails instead of waiting
        String output = new String(p.getInputStream().readAllBytes());
        // The output is read to its end before waitFor, so a full pipe can't stall the process,
        // and it becomes the message if the exit code is not 0.
        assertEquals(0, p.waitFor(), output);
    }

    @BeforeAll
    @Timeout(30)
    static void start() throws Exception {
        keytool("-genkeypair", "-alias", "switch", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
                "-keystore", "switch.p12", "-storepass", "changeit");
        // The switch certificate is exported and then imported as the only entry of the JKS trust
        // store that the clients use.
        keytool("-exportcert", "-alias", "switch", "-keystore", "switch.p12", "-storepass", "changeit", "-file", "switch.cer");
        keytool("-importcert", "-noprompt", "-alias", "switch", "-file", "switch.cer", "-storetype", "JKS", "-keystore", "trust.jks", "-storepass", "changeit");
        // a store with another key pair only: it lacks the switch's certificate
        keytool("-genkeypair", "-alias", "other", "-keyalg", "EC", "-dname", "CN=other", "-storetype", "JKS", "-keystore", "other.jks", "-storepass", "changeit", "-keypass", "changeit");
        trustStore = dir.resolve("trust.jks").toString();
        otherStore = dir.resolve("other.jks").toString();

        standIn = new SwitchStandIn(Map.of());
        // startTls takes port 0, the PKCS12 key store and its password, and returns the bound port
        // that every URI below uses.
        port = standIn.startTls("127.0.0.1", 0, dir.resolve("switch.p12").toString(), "changeit".toCharArray());
        host = new HostStandIn(new Properties());
        Properties properties = new Properties();
        // The module connects over TLS 1.3 and gets its trust store from the property next to it.
        properties.setProperty("mivavel.uri", "tls13://127.0.0.1:" + port);
        properties.setProperty("echo.server.trust.store", trustStore);
        // execute blocks while the module runs, so it runs on a daemon thread that can't keep the
        // JVM alive.
        Thread thread = new Thread(() -> {
            try {
                module.execute("ECHO", properties, host);
            } catch (Exception e) {
                // the test below sees the module missing
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @AfterAll
    static void stop() {
        module.stop();
        standIn.close();
        host.close();
    }

    private static Properties client(String scheme, String store) {
        Properties properties = new Properties();
        properties.setProperty("mivavel.client.app.switch.uri", scheme + "://127.0.0.1:" + port);
        properties.setProperty("mivavel.client.app.trust.store", store);
        return properties;
    }

    @Test
    void largeRequestAndReplyThroughAServerModuleOverTls13AndTls12() throws Exception {
        // About 100,000 characters from 36-character UUIDs: 2778 of them give 100,008, which spans
        // several TLS records each way.
        StringBuilder text = new StringBuilder();
        while (text.length() < 100_000) {
            text.append(UUID.randomUUID());
        }
        // The module connects in the background; getUniqueName stays null until it has connected,
        // so requests wait for it.
        while (module.getUniqueName() == null) {
            Thread.sleep(10);
        }
        // Each scheme gets its own channel, closed by the try before the next scheme starts.
        for (String scheme : new String[] { "tls13", "tls12" }) {
            try (ClientChannel channel = new ClientChannel()) {
                channel.connect("app", client(scheme, trustStore));
                assertTrue(channel.isSecure());
                // A 10 s timeout for the round trip through the switch and the module.
                assertEquals(text.toString(), ClientException.throwOnError(channel.sendRequest("ECHO.echo", text.toString(), 10_000)).getText());
            }
        }
    }

    @Test
    void closeWithWritesStillQueuedEndsTheConnection() throws Exception {
        for (String scheme : new String[] { "tls13", "tls12" }) {
            ClientChannel channel = new ClientChannel();
            channel.connect("app", client(scheme, trustStore));
            // Forty multicasts sent back to back, so that writes may still be queued when close is
            // called.
            for (int i = 0; i < 40; i++) {
                channel.sendMulticast("news", "item " + i);
            }
            // the closed engine drops the writes still queued, close_notify is sent, then the socket closes
            channel.close();
            // close returns before the connection has ended; the loop waits for the end before
            // connecting again on the same object.
            while (channel.isConnected()) {
                Thread.sleep(5);
            }
            channel.connect("app", client(scheme, trustStore));
            channel.close();
        }
    }

    @Test
    void trustStoreWithoutTheCertificateFailsTheConnect() {
        ClientChannel channel = new ClientChannel();
        // the refused handshake is logged by the reader; connect fails when the wait for it ends
        channel.setSslHandshakeTimeout(1000);
        // The store lacks the switch certificate, so the client refuses the handshake and connect
        // throws an SSLException once the 1000 ms wait ends.
        assertThrows(SSLException.class, () -> channel.connect("app", client("tls13", otherStore)));
        assertFalse(channel.isConnected());
    }
}
