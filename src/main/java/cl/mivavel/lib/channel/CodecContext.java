/*
 * Gives a codec what it needs from its channel: message creation, user checks and auth digests,
 * server and shared parameters, channel name, type and addresses, a compression threshold and
 * leveled logging.
 */
package cl.mivavel.lib.channel;

import cl.mivavel.lib.message.Message;

import java.net.InetSocketAddress;
import java.util.logging.Level;

public interface CodecContext {

    Message createMessage();

    void setMissingDecoderBytes(int bytes);

    boolean isUserDefined(String userName, String password);

    boolean authenticate(String userName, String clientDigest, String clientNonce);

    String computeUserAuthDigest(String userName, String serverNonce);

    String getServerParam(String key);

    Object getSharedParam(String key);

    Object setSharedParam(String key, Object value);

    String getName();

    String getType();

    InetSocketAddress getLocalAddress();

    InetSocketAddress getRemoteAddress();

    int getCompressionThreshold();

    boolean isLoggable(Level level);

    void fine(String message, Object... args) ;

    void info(String message, Object... args) ;

    void warning(String message, Object... args) ;

    void severe(String message, Object... args);

    /**
     * Overload taking a Throwable first, so the error can be logged alongside the formatted
     * message.
     */
    void severe(Throwable t, String message, Object... args);

}
