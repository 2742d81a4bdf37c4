/*
 * Tests LogFormatter output lines: a time stamp, the level, the logger name, then the message in
 * brackets or bare. A thrown exception's stack trace follows the line. It also checks that
 * changeDefaultFormatters puts a LogFormatter on every root handler.
 */
package cl.mivavel.lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;

class LogFormatterTest {

    private static final String NL = System.lineSeparator();
    /**
     * Matches the bracketed stamp: date, time with milliseconds and a numeric zone offset, then a
     * space.
     */
    private static final String STAMP = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}\\] ";

    @Test
    void formatsHeaderMessageAndStackTrace() {
        LogRecord r = new LogRecord(Level.WARNING, "hello {0}");
        r.setParameters(new Object[] { "world" });
        r.setLoggerName("a.b");
        String s = new LogFormatter().format(r);
        // {0} is filled from the parameters, and the default constructor brackets the message.
        assertTrue(s.matches(STAMP + "\\[WARNING\\] \\[a\\.b\\] \\[hello world\\]" + NL), s);

        r.setLoggerName(null);
        r.setThrown(new IllegalStateException("boom"));
        s = new LogFormatter(false).format(r);
        String head = s.substring(0, s.indexOf(NL) + NL.length());
        // Passing false drops the message brackets. A null logger name prints as null.
        assertTrue(head.matches(STAMP + "\\[WARNING\\] \\[null\\] hello world" + NL), head);
        assertTrue(s.substring(head.length()).startsWith("java.lang.IllegalStateException: boom" + NL + "\tat "), s);

        r.setMillis(981173106789L); // 2001-02-03T04:05:06.789Z: the record's time, not now
        r.setThrown(null);
        // The hour and the day both vary with the zone, so the pattern allows day 02 or 03 and
        // checks only the seconds and milliseconds.
        assertTrue(new LogFormatter().format(r).matches("\\[2001-02-0[23] \\d\\d:\\d\\d:06\\.789.*" + NL));
    }

    @Test
    void changeDefaultFormattersSetsRootHandlers() {
        Logger root = Logger.getLogger("");
        Handler h = new StreamHandler();
        // Adds a handler so at least one root handler is checked.
        root.addHandler(h);
        Handler[] handlers = root.getHandlers();
        Formatter[] saved = new Formatter[handlers.length];
        for (int i = 0; i < handlers.length; i++)
            saved[i] = handlers[i].getFormatter();
        // Root handlers are global to the JVM, so the old formatters are put back and the added
        // handler is removed even if an assertion fails.
        try {
            LogFormatter.changeDefaultFormatters();
            for (Handler x : root.getHandlers())
                assertInstanceOf(LogFormatter.class, x.getFormatter());
        } finally {
            for (int i = 0; i < handlers.length; i++)
                handlers[i].setFormatter(saved[i]);
            root.removeHandler(h);
        }
    }
}
