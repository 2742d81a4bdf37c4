package cl.mivavel.lib.client;

import cl.mivavel.lib.message.Message;

import java.io.Serializable;
import java.util.EventObject;

/**
 * The event invoked to multicast listeners.
 */
public final class MulticastEvent extends EventObject
{
    private static final long serialVersionUID=1L;

    private final ClientChannel channel;
    private final String multicastName;
    private final Message message;

    /**
     * Constructs a new multicast event.
     * @param source The source of the event, a client channel object.
     * @param multicastMessage The multicast message.
     */
    public MulticastEvent(final ClientChannel source, final Message multicastMessage) {
        super(source);
        if(multicastMessage == null) {
            throw new NullPointerException("multicast message is null");
        }
        // The multicast name is carried in the service-name label of the message.
        multicastName = multicastMessage.getLabel(Message.Label.ServiceName);
        // An event without a name is rejected here, so getName never returns null or empty.
        if((multicastName == null) || multicastName.isEmpty()) {
            throw new IllegalArgumentException("missing multicast name");
        }
        channel = source;
        message = multicastMessage;
    }

    /**
     * @return The client channel source of this event.
     */
    public final ClientChannel getClientChannel() {
        return channel;
    }

    /**
     * @return The name of the multicast.
     */
    public final String getName() {
        return multicastName;
    }

    /**
     * @return The multicast message.
     */
    public final Message getMessage() {
        return message;
    }

    /**
     * Same as calling "getMessage().getObject(dataType)".
     * @param <T> The type by which the returned object is to be cast.
     * @param dataType The datatype by which the returned object is to be cast.
     * @return The associated serializable object cast to the specified datatype.
     */
    public final <T extends Serializable> T getObject(final Class<T> dataType) {
        return getMessage().getObject(dataType);
    }
}
