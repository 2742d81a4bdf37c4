package cl.mivavel.lib.util;

import java.util.logging.Handler;
import java.util.logging.Logger;

/**
 * Logging configuration methods.
 * 
 */
public final class Logging {

    private Logging() {} // never construct instances of this class

    /**
     * Sets a {@link LogFormatter} on every handler of the root logger.
     * 
     * @throws SecurityException if the change is not permitted.
     */
    public static void changeDefaultFormatters() throws SecurityException {
        // Only handlers on the root logger at the time of this call change; handlers added later
        // keep their own formatter.
        for (Handler handler : Logger.getLogger("").getHandlers())
            handler.setFormatter(new LogFormatter());
    }

} // end class Logging
