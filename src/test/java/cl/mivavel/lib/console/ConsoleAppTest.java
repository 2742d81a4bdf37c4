/*
 * Runs ConsoleApp as a separate JVM under the script command, so the console reads from a pseudo
 * terminal, and drives it by writing typed lines to the process and matching regular expressions
 * against its output. A virtual thread copies the process output into a shared buffer, and expect
 * searches it from a moving mark, so each expectation matches only text after the previous match.
 * The settings file names one console, LOCAL, pointing at a SwitchStandIn that has a single user.
 */
package cl.mivavel.lib.console;

import cl.mivavel.stubs.SwitchStandIn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ConsoleApp run as a program in a pseudo terminal (script), against the switch stand-in.
 */
@Timeout(60)
class ConsoleAppTest {

    /**
     * StringBuffer is synchronized: the reader thread appends while the test thread reads.
     */
    private final StringBuffer output = new StringBuffer();
    /**
     * Offset in output where the next expect starts searching.
     */
    private int mark;
    private OutputStream input;

    private void type(String line) throws Exception {
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    /** Waits until the output past the last match matches the pattern, then moves past it. */
    private String expect(String regex) throws Exception {
        Pattern pattern = Pattern.compile(regex);
        // Polls every 20 ms for up to 15 seconds; on timeout the test fails and shows the
        // unmatched rest of the output.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Matcher matcher = pattern.matcher(output.substring(mark));
            if (matcher.find()) {
                // end is relative to the substring, so it is added to mark.
                mark += matcher.end();
                return matcher.group();
            }
        }
        // fail throws, and its generic return type lets the call stand as the return value.
        return fail("No \"" + regex + "\" in console output:\n" + output.substring(mark));
    }

    @Test
    void useLogInAndCommands(@TempDir Path dir) throws Exception {
        try (SwitchStandIn standIn = new SwitchStandIn(Map.of("admin", "pa55"))) {
            int port = standIn.start("127.0.0.1", 0);
            Path settings = Files.writeString(dir.resolve("con.ini"),
                    "mivavel.client.local.switch.uri=tcp://127.0.0.1:" + port + "\n");
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            // The paths are single-quoted because script runs the command through a shell.
            String command = "'" + java + "' -Dprops.file='" + settings + "' -cp '" + System.getProperty("java.class.path")
                    + "' cl.mivavel.lib.console.ConsoleApp";
            // -q silences script's own messages, -e returns the child's exit status, -c gives the
            // command, and /dev/null discards the typescript file.
            Process process = new ProcessBuilder("script", "-qec", command, "/dev/null").redirectErrorStream(true).start();
            try {
                input = process.getOutputStream();
                Thread.ofVirtual().start(() -> {
                    try (InputStream in = process.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        // read returns -1 at end of stream, which ends the loop.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                        }
                    } catch (Exception e) {
                        // the process ended
                    }
                });
                expect("MivaVel Console version");
                type("use");
                // Before log-in the console lists the switch name as ?.
                expect("LOCAL tcp://127\\.0\\.0\\.1:" + port + " switch=\\?");
                type("channels");
                // A command before any console is in use only gets the hint to use "use".
                expect("Type \"use\" to display or select consoles");

                type("use local");
                expect("LOCAL Username: ");
                // A blank user name is asked for again.
                type("   ");
                expect("LOCAL Username: ");
                type("admin");
                expect("LOCAL Password: ");
                type("wrong");
                // The wrong password is refused, so the console has to be selected again.
                expect("Invalid user or password");

                type("use local");
                expect("LOCAL Username: ");
                type("admin");
                expect("LOCAL Password: ");
                type("pa55");
                // After log-in the switch name is known: STANDIN.
                expect("using LOCAL uri=\\[tcp://127\\.0\\.0\\.1:" + port + "\\] switch=STANDIN");
                type("channels");
                // The listing shows this console as client LOCAL with its address.
                expect("CH\\d+ +client LOCAL +127\\.0\\.0\\.1:\\d+");
                type("shutdown all");
                expect("Unknown command: shutdown all");
                type("use");
                expect("LOCAL tcp://127\\.0\\.0\\.1:" + port + " switch=STANDIN \\(current\\)");
                // Byte 4 is Ctrl-D, which through the pseudo terminal ends the console's input.
                input.write(4); // end of input: the console ends
                input.flush();
                assertTrue(process.waitFor(15, TimeUnit.SECONDS), "console did not end");
            } finally {
                // destroyForcibly ends script even when an expectation failed midway.
                process.destroyForcibly();
            }
        }
    }
}
