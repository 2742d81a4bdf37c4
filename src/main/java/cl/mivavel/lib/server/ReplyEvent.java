package cl.mivavel.lib.server;

import cl.mivavel.lib.message.Message;

import java.io.Serializable;
import java.util.EventObject;
import java.util.logging.Level;

/**
 * The {@code ReplyEvent} class represents an event that occurs when a reply message is received
 * in response to a request made to another server. This event encapsulates the reply message
 * and provides access to the associated request and logging capabilities.
 *
 * <p>
 * This class extends {@link EventObject} to inherit basic event functionality and includes
 * additional methods to access the request, reply message, and to log messages at different
 * severity levels.
 * </p>
 */
public final class ReplyEvent extends EventObject {

	/**
	 * Serial version UID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	// Instance Variables

	/**
	 * The associated request event.
	 */
	private final RequestEvent request;

	/**
	 * The reply message received as a response to the request.
	 */
	private final Message message;

	// Constructor

	/**
	 * Constructs a new {@code ReplyEvent} with the specified request and reply message.
	 *
	 * @param request the associated request event
	 * @param message the reply message received
	 */
	public ReplyEvent(RequestEvent request, Message message) {
		// The request is the event source; a null request is rejected here by EventObject.
		super(request);
		this.request = request;
		// A null message marks a reply that never arrived, which getSuccessMessage reports as a
		// timeout.
		this.message = message;
	}

	// Public Methods

	/**
	 * Returns the server channel associated with the request event.
	 *
	 * @return the server channel
	 */
	public final ServerChannel getServerChannel() {
		return request.getServerChannel();
	}

	/**
	 * Returns the request event that this reply event is associated with.
	 *
	 * @return the request event
	 */
	public final RequestEvent getRequest() {
		return request;
	}

	/**
	 * Returns the reply message received.
	 *
	 * @return the reply message
	 */
	public final Message getMessage() {
		return message;
	}

	/**
	 * Returns the reply message if the service call was successful or throws a
	 * {@link ServiceException} if an error was detected. The message is also returned
	 * when success is unknown.
	 *
	 * @return the reply message
	 * @throws ReplyTimeoutException if the request has timed out
	 * @throws ServiceException if there was an error in the service call
	 */
	public final Message getSuccessMessage() {
		// No reply message means the wait ran out, so a timeout exception naming the destination
		// is thrown instead of a null result.
		if(message == null) {
			String destination = request.getDestination();
			throw new ReplyTimeoutException(destination + " reply timeout");
		}
		// A negative status becomes a ServiceException; zero or positive statuses return the
		// message unchanged.
		return ServiceException.throwOnError(message);
	}

	/**
	 * Deserializes the content of the reply message into an object of the specified type.
	 *
	 * @param <T> the type of the object to be returned
	 * @param type the class of the object to be returned
	 * @return the deserialized object
	 * @throws ReplyTimeoutException if the request has timed out
	 * @throws ServiceException if there was an error in the service call
	 */
	public final <T extends Serializable> T getObject(Class<T> type) {
		// Goes through getSuccessMessage, so a timeout or an error reply throws before any
		// deserialization is tried.
		return getSuccessMessage().getObject(type);
	}

	/**
	 * Checks if the associated request is loggable at the specified level.
	 *
	 * @param level the logging level to check
	 * @return {@code true} if the request is loggable at the specified level, {@code false} otherwise
	 */
	public final boolean isLoggable(Level level) {
		// Logging is routed through the request so that output carries the request id header.
		return request.isLoggable(level);
	}

	/**
	 * Logs a message at the FINE level.
	 *
	 * @param message the message to log
	 * @param args the parameters to substitute in the message format
	 */
	public final void fine(String message, Object... args) {
		request.fine(message, args);
	}

	/**
	 * Logs a message at the INFO level.
	 *
	 * @param message the message to log
	 * @param args the parameters to substitute in the message format
	 */
	public final void info(String message, Object... args) {
		request.info(message, args);
	}

	/**
	 * Logs a message at the WARNING level.
	 *
	 * @param message the message to log
	 * @param args the parameters to substitute in the message format
	 */
	public final void warning(String message, Object... args) {
		request.warning(message, args);
	}

	/**
	 * Logs a message at the SEVERE level.
	 *
	 * @param message the message to log
	 * @param args the parameters to substitute in the message format
	 */
	public final void severe(String message, Object... args) {
		request.severe(message, args);
	}

	 /**
     * Logs an error message at the SEVERE level, with an associated throwable.
     *
     * @param error the throwable to log
     * @param message the message to log
     * @param args the parameters to substitute in the message format
     */
	public final void severe(Throwable error, String message, Object... args) {
		request.severe(error, message, args);
	}
}
