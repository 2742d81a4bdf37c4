package cl.mivavel.lib.server;

import cl.mivavel.lib.message.Message;

import java.io.Serializable;
import java.util.EventObject;

/**
 * The {@code MulticastEvent} class represents an event that occurs when a multicast message is received
 * on a {@link ServerChannel}. This event encapsulates the multicast message and provides access to
 * its content and metadata.
 *
 * <p>
 * This class extends {@link EventObject} to inherit the basic event functionality from the Java event
 * model. It provides methods to retrieve the multicast name, access the multicast message, and
 * deserialize the message object.
 * </p>
 */
public final class MulticastEvent extends EventObject {

	/**
	 * Serial version UID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	// Instance Data

	/**
	 * The server channel from which the multicast message was received.
	 */
	private final ServerChannel channel;

	/**
	 * The name of the multicast channel.
	 */
	private final String multicastName;

	/**
	 * The received multicast message.
	 */
	private final Message message;

	// Constructors

	/**
	 * Constructs a new {@code MulticastEvent} with the specified server channel and multicast message.
	 *
	 * @param channel the server channel from which the multicast message was received
	 * @param message the received multicast message
	 */
	public MulticastEvent(ServerChannel channel, Message message) {
		// EventObject rejects a null source, so a null channel fails here before the message is
		// checked.
		super(channel);

		if(message == null)
			throw new NullPointerException("multicast message is null");

		this.channel = channel;
		// The multicast name is taken from the service name label of the message.
		this.multicastName = message.getLabel(Message.Label.ServiceName);

		// An event is never built without a non-empty name, so getName never returns null or
		// empty.
		if(multicastName == null || multicastName.isEmpty())
			throw new IllegalArgumentException("missing multicast name");

		this.message = message;
	}

	// Public Methods

	/**
	 * Returns the server channel from which the multicast message was received.
	 *
	 * @return the server channel
	 */
	public final ServerChannel getServerChannel() {
		return channel;
	}

	/**
	 * Returns the name of the multicast channel.
	 *
	 * @return the multicast channel name
	 */
	public final String getName() {
		return multicastName;
	}

	/**
	 * Returns the received multicast message.
	 *
	 * @return the multicast message
	 */
	public final Message getMessage() {
		return message;
	}

	/**
	 * Deserializes the content of the multicast message into an object of the specified type.
	 *
	 * @param <T> the type of the object to be returned
	 * @param type the class of the object to be returned
	 * @return the deserialized object
	 */
	public final <T extends Serializable> T getObject(Class<T> type) {
		return getMessage().getObject(type);
	}
}
