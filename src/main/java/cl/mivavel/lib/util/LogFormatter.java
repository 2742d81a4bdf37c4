package cl.mivavel.lib.util;

import java.io.PrintWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Customized logging format.
 * 
 */
public final class LogFormatter extends Formatter {
    
    /**
     * Formats in the JVM's default time zone and adds the numeric offset, for example +0000.
     */
    private final static DateTimeFormatter dateFormatter = 
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ")
        .withZone(ZoneId.systemDefault());
    
    /**
     * When true the message text is wrapped in square brackets.
     */
    private final boolean delimit;
    
    /**
     * Construct a customized format logging.
     * Log message will be delimited on start and end with square {@code '['} and {@code ']'} brackets.
     */
    public LogFormatter() {
        this(true);
    }
    
    /**
     * Construct a customized format logging.
     * 
     * @param delimit   include square brackets at beginning and end of message.
     */
    public LogFormatter(boolean delimit) {
        this.delimit = delimit;
    }
    
    /**
     * Gets formatted string for logging a log record.  
     * This format includes on header:
     * date+time of record, level, logger name, and delimited message even stack trace if any. 
     * 
     * @param record        log record to format, cannot be null.
     * @return              log record formatted string.
     * @throws NullPointerException if specified record is null. 
     */
    @Override
    public final String format(LogRecord record) {
        // With no exception attached the buffer starts small; a stack trace usually needs far more
        // room.
        Throwable e = record.getThrown();
        UStringWriter txt = new UStringWriter(/*approximate*/ e != null ? 4096 : 128);
        
        txt.write('[');
        txt.write(dateFormatter.format(Instant.ofEpochMilli(record.getMillis())));
        txt.write("] [");
        txt.write(record.getLevel().getName());
        txt.write("] [");
        // The logger name can be null and is passed straight to write.
        txt.write(record.getLoggerName());
        txt.write("] ");
        if (delimit) 
            txt.write('[');
        txt.write(formatMessage(record));
        if (delimit) 
            txt.write(']');
        // The platform line separator ends the header line, so the stack trace starts on its own
        // line.
        txt.write(System.lineSeparator());
        
        // if contains exception, also print stack trace
        if (e != null)
            try (PrintWriter ps = new PrintWriter(txt)) {
                // Closing the PrintWriter closes txt too; its content is still read afterwards
                // through toString.
                e.printStackTrace(ps);
            }
        return txt.toString();
    } // end format(LogRecord)
    
    /**
     * Changes the default log formatters by delegating to {@link Logging#changeDefaultFormatters()}.
     * 
     * @throws SecurityException if the change is not permitted.
     */
    @Deprecated
    public static void changeDefaultFormatters() throws SecurityException {
        Logging.changeDefaultFormatters();
    }

} // end class LogFormatter
