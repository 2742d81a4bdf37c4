package cl.mivavel.lib.server;

import java.util.EventObject;

/**
 * The {@code RequestErrorEvent} class represents an event that occurs when an error
 * is encountered while processing a request in a {@link ServerChannel}. This event
 * encapsulates the details about the error that occurred, including the server channel,
 * the associated request, and the exception details.
 *
 * <p>
 * This class extends {@link EventObject} to inherit the basic event functionality from the Java event
 * model. It provides methods to retrieve the server channel, the request that encountered the error,
 * and the error itself.
 * </p>
 */
public final class RequestErrorEvent extends EventObject {

	/**
	 * Serial version UID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	// Instance Data

	/**
	 * The server channel where the error occurred.
	 */
	private final ServerChannel channel;

	/**
	 * The request event that encountered the error.
	 */
	private final RequestEvent request;

	/**
	 * The throwable representing the error that occurred.
	 */
	private final Throwable error;

	// Constructors

	/**
	 * Constructs a new {@code RequestErrorEvent} with the specified server channel, request event, and error.
	 *
	 * @param channel the server channel where the error occurred
	 * @param request the request that encountered the error
	 * @param error the error that occurred
	 */
	public RequestErrorEvent(ServerChannel channel, RequestEvent request, Throwable error) {
		// EventObject requires a non-null channel as source; the other two arguments are checked
		// explicitly below.
		super(channel);

		// Preconditions

		if(request == null)
			throw new NullPointerException("request event is null");
		// The error is never null, so listeners may call methods on getError without a check.
		if(error == null)
			throw new NullPointerException("request error is null");

		// Assignments

		this.channel = channel;
		this.request = request;
		this.error = error;
	}

	// Public Methods

	/**
	 * Retrieves the server channel where the error occurred.
	 *
	 * @return the server channel
	 */
	public final ServerChannel getServerChannel() {
		return channel;
	}

	/**
	 * Retrieves the request event associated with the error.
	 *
	 * @return the request event
	 */
	public final RequestEvent getRequest() {
		return request;
	}

	/**
	 * Retrieves the error that occurred during request processing.
	 *
	 * @return the error
	 */
	public final Throwable getError() {
		return error;
	}
}
