/*
 * Checks that LayoutLoader fetches layout definitions by putting a normalized layout name in place
 * of the '*' in a file, jar or http URI pattern, and that it caches what it compiled. The names
 * are upper-cased, and "my-lay" is requested as MY_LAY. Layout.compile is checked too: with its
 * second argument true it refuses a definition whose MD5 signature does not match. CLIENTE and
 * define build signed definitions, and LayoutMessageTest uses them as well.
 */
package cl.mivavel.lib.layout;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test fails after ten seconds, which also bounds the http test if its request never arrives.
 */
@Timeout(10)
class LayoutLoaderTest {

    /** The example definition of the layouts issue, signed as Layout.compile checks it. */
    static final String CLIENTE = """
        VR:1.0:CLIENTE:2024-05-01:10:00:00
        A:4:TIPO:CL01
        X:20:NOMBRE
        R:10.1:RUT
        N:9.2:SALDO
        S:7.2:AJUSTE
        D:8:FECHA_ALTA:*
        D:6:FECHA_CORTA
        D:4:PERIODO
        LB:30.3:CUENTAS
        A:6:CODIGO
        N:4:CANT
        LE:30:CUENTAS
        CS:98:CLIENTE:AF1BE74ABD809A8E4B8D010999F1B79D
        """;

    /**
     * JUnit makes a fresh directory for each test; the file URI tests write their layouts into it.
     */
    @TempDir
    Path dir;

    /** Builds a definition and signs it: MD5 over "VR:1.0:"+name, each field line and "CS:"+length+":"+name. */
    static String define(String name, int length, String... fields) throws Exception {
        // The newlines between lines are left out of the hash. Each line is encoded as ISO-8859-1,
        // so every char is one byte.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(("VR:1.0:" + name).getBytes(ISO_8859_1));
        for (String field : fields) {
            md5.update(field.getBytes(ISO_8859_1));
        }
        md5.update(("CS:" + length + ":" + name).getBytes(ISO_8859_1));
        // The digest is written in upper-case hex, the same form as CLIENTE's CS line.
        return "VR:1.0:" + name + "\n" + String.join("\n", fields) + "\nCS:" + length + ":" + name + ":"
            + HexFormat.of().withUpperCase().formatHex(md5.digest()) + "\n";
    }

    /**
     * The offset of CANT in occurrence 1 is 68 (group start) + 10 (occurrence 0) + 6 (CODIGO) =
     * 84, which shows that occurrences count from zero.
     */
    static void assertCliente(Layout layout) {
        assertEquals("CLIENTE", layout.getName());
        assertEquals(98, layout.getLength());
        assertEquals("AF1BE74ABD809A8E4B8D010999F1B79D", layout.getSignature());
        assertEquals(3, layout.getField("CANT").getOccurs());
        assertEquals(68 + 10 + 6, layout.getField("CANT").getOffset(1));
    }

    @Test
    void loadsFromFileUriAndCaches() throws Exception {
        // The "# preamble" line comes before VR, so this shows the loader accepts text ahead of
        // the definition.
        Files.writeString(dir.resolve("CLIENTE.lay"), "# preamble\n" + CLIENTE, ISO_8859_1);
        // The requested name replaces the '*', so asking for "cliente" reads CLIENTE.lay.
        LayoutLoader loader = new LayoutLoader(URI.create(dir.toUri() + "*.lay"));
        Layout layout = loader.getLayout("cliente");
        assertCliente(layout);
        // The file is deleted before the second lookup, so the same instance can only come from
        // the cache, here under different casing.
        Files.delete(dir.resolve("CLIENTE.lay"));
        assertSame(layout, loader.getLayout("CLIENTE"));
    }

    @Test
    void loadsFromJarUri() throws Exception {
        Path jar = dir.resolve("layouts.jar");
        // The jar holds a single entry, layouts/CLIENTE.lay; the "!/" in the jar URI selects that
        // path inside the archive.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("layouts/CLIENTE.lay"));
            zip.write(CLIENTE.getBytes(ISO_8859_1));
        }
        assertCliente(new LayoutLoader(URI.create("jar:" + jar.toUri() + "!/layouts/*.lay")).getLayout("Cliente"));
    }

    @Test
    void loadsGzippedFromHttpUri() throws Exception {
        String definition = define("MY_LAY", 5, "A:5:CODIGO:ABC");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body is gzipped and starts with a "<pre>" line, so the loader must decompress it and
        // skip text before VR.
        try (OutputStream gzip = new GZIPOutputStream(body)) {
            gzip.write(("<pre>\n" + definition).getBytes(ISO_8859_1));
        }
        // The server thread adds to this list while the test thread reads it.
        List<String> requests = new CopyOnWriteArrayList<>();
        // A plain socket server: test sources are compiled into module cl.mivavel.lib, which does not read jdk.httpserver.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // The loop serves one connection after another until closing the server socket makes
            // accept throw, and then the thread returns.
            Thread.ofVirtual().start(() -> {
                while (true) {
                    try (Socket socket = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
                        // The request line is kept. The headers are read up to the blank line, and
                        // the Accept-Encoding value (after its 16-char name) is added to the
                        // request line.
                        String request = in.readLine(), line;
                        while (!(line = in.readLine()).isEmpty()) {
                            if (line.toLowerCase().startsWith("accept-encoding:")) {
                                request += " " + line.substring(16).trim();
                            }
                        }
                        requests.add(request);
                        OutputStream out = socket.getOutputStream();
                        // Connection: close and an exact Content-Length let the client read the
                        // whole gzip body and end the exchange.
                        out.write(("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: " + body.size()
                            + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
                        body.writeTo(out);
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            LayoutLoader loader = new LayoutLoader(URI.create("http://127.0.0.1:" + server.getLocalPort() + "/layouts/*"));
            Layout layout = loader.getLayout("my-lay");
            assertEquals("MY_LAY", layout.getName());
            assertEquals("ABC", layout.getField("CODIGO").getDefault());
            // The list holds one request, so the second lookup was served from the cache; the
            // request shows the MY_LAY path and that gzip was accepted.
            assertSame(layout, loader.getLayout("MY_LAY"));
            assertEquals(List.of("GET /layouts/MY_LAY HTTP/1.1 gzip"), requests);
        }
    }

    @Test
    void refusesWrongSignature() throws Exception {
        String definition = define("X", 4, "A:4:TIPO");
        // The untouched definition compiles. Renaming a field without re-signing makes the checked
        // compile throw, while the unchecked one keeps the renamed field.
        assertEquals(4, Layout.compile(definition, true).getLength());
        String wrong = definition.replace("A:4:TIPO", "A:4:TIPA");
        assertThrows(IllegalArgumentException.class, () -> Layout.compile(wrong, true));
        assertEquals("TIPA", Layout.compile(wrong, false).getField("TIPA").getName());
    }

    /** Issue slip 1: a put layout is found under its normalized name, without a download. */
    @Test
    void putLayoutIsFoundByItsName() throws Exception {
        Layout layout = Layout.compile(define("MY-LAY", 4, "A:4:TIPO"), true);
        // The directory is empty, so the lookup can succeed only through putLayout's entry.
        LayoutLoader loader = new LayoutLoader(URI.create(dir.toUri() + "*.lay"));
        loader.putLayout(layout);
        assertSame(layout, loader.getLayout("MY-LAY"));
    }

    /** Issue slip 2: field lines are hashed as ISO-8859-1, like the VR and CS lines and the loader's text. */
    @Test
    void nonAsciiDefaultKeepsItsSignature() throws Exception {
        // "Año" has a non-ASCII char; define hashes it as one ISO-8859-1 byte, so compile must
        // hash the field line the same way to accept the signature.
        assertEquals("Año", Layout.compile(define("X", 3, "A:3:X:Año"), true).getField("X").getDefault());
    }
}
