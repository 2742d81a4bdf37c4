package cl.mivavel.lib.client;

import cl.mivavel.lib.message.Message;

import java.io.Serializable;
import java.util.EventObject;

/**
 * The reply event received by a client channel.
 */
public final class ReplyEvent extends EventObject
{
    private static final long serialVersionUID=1L;

    private final ClientChannel channel;
    private final Message message;

    /**
     * Constructs a new reply event.
     * @param source The source of the reply event, a client channel object.
     * @param replyMessage The reply message.
     */
    public ReplyEvent(final ClientChannel source, final Message replyMessage) {
        super(source);
        if(replyMessage == null) {
            throw new NullPointerException("reply message is null");
        }
        channel = source;
        message = replyMessage;
    }

    /**
     * @return The client channel source of this event.
     */
    public final ClientChannel getClientChannel() {
        return channel;
    }

    /**
     * @return The reply message, status code may indicate an error.
     */
    public final Message getMessage() {
        return message;
    }

    /**
     * Checks the reply with {@linkplain ClientException#throwOnError}
     * and returns the reply message.
     * @return The success reply message.
     * @throws ClientException if the reply indicates an error.
     */
    public final Message getSuccessMessage() {
        // The status code of the reply decides whether this returns or throws.
        return ClientException.throwOnError(message);
    }

    /**
     * Same as calling "getSuccessMessage().getObject(dataType)".
     * @param <T> The type by which the returned object is to be cast.
     * @param dataType The datatype by which the returned object is to be cast.
     * @return The associated serializable object cast to the specified datatype.
     * @throws ClientException if the reply indicates an error.
     */
    public final <T extends Serializable> T getObject(final Class<T> dataType) {
        // An error reply throws before any cast is attempted.
        return getSuccessMessage().getObject(dataType);
    }
}
