/*
 * Gives a filter the same channel services a codec context offers, minus user authentication, the
 * missing-byte report and the compression threshold: message creation, server and shared
 * parameters, channel identity and addresses, and leveled logging.
 */
package cl.mivavel.lib.channel;

import cl.mivavel.lib.message.Message;

import java.net.InetSocketAddress;
import java.util.logging.Level;

public interface FilterContext {

    Message createMessage();

    String getServerParam(String key);

    Object getSharedParam(String key);

    Object setSharedParam(String key, Object value);

    String getName();

    String getType();

    InetSocketAddress getLocalAddress();

    InetSocketAddress getRemoteAddress();

    boolean isLoggable(Level level);

    void fine(String message, Object... args) ;

    void info(String message, Object... args) ;

    void warning(String message, Object... args) ;

    void severe(String message, Object... args);

    void severe(Throwable t, String message, Object... args);

}
