package cl.mivavel.lib.server;

import cl.mivavel.lib.message.Message;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.EventObject;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * The {@code RequestEvent} class represents an event that occurs when a service request is received
 * by the server. This event encapsulates the request message, service name, and provides methods
 * to access the associated data and perform operations related to the request.
 *
 * <p>
 * This class extends {@link EventObject} to inherit the basic event functionality from the Java event
 * model. It provides methods to retrieve request details, access the content of the message, and manage
 * logging related to the request.
 * </p>
 */
public final class RequestEvent extends EventObject {

	/**
	 * Serial version UID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	// Asynchronous Listener Statistics

	private volatile ListenerStats service;
	/**
	 * Taken from System.nanoTime; only meaningful as the base of an elapsed-time measurement.
	 */
	private volatile long serviceStartNS;

	// Instance Data

	/**
	 * The server channel associated with the request.
	 */
	private final ServerChannel channel;

	/**
	 * Flag indicating if a reply has been sent for this request.
	 */
	private final AtomicBoolean replySent;

	/**
	 * The incoming request message.
	 */
	private final Message requestMessage;

	/**
	 * The payload converter instance.
	 */
	private final PayloadConverter payloadConverter;

	/**
	 * The content type of the incoming request.
	 */
	private final String contentType;

	/**
	 * Sequence of accepted content types for the reply
	 */
	private final String acceptType;

	/**
	 * Authenticated user and role list
	 */
	private final ParsedSpec authInfo;

	/**
	 * The name of the requested service.
	 */
	private final String serviceName;

	/**
	 * The request timeout in milliseconds.
	 */
	private final int timeout;

	/**
	 * The path to which the reply should be sent.
	 */
	private final String replyPath;

	/**
	 * Unique request ID.
	 */
	private final String requestId;

	/**
	 * Logger header
	 */
	private final String loggerHeader;

	/**
	 * Listener of request service errors
	 */
	private volatile RequestErrorListener errorListener;

	/**
	 * Set when listener callback must reply synchronously
	 */
	private volatile boolean replyRequired;

	// Constructors

	/**
	 * Constructs a new {@code RequestEvent} with the specified server channel and request message.
	 *
	 * @param channel the server channel where the request was received
	 * @param message the incoming request message
	 * @throws NullPointerException if the request message is null
	 * @throws IllegalArgumentException if the request message is missing the service name
	 */
	public RequestEvent(ServerChannel channel, Message message) {
		// A null channel is rejected by EventObject before the message null check.
		super(channel);

		if(message == null)
			throw new NullPointerException("request message is null");

		// Initialize instance fields

		this.channel = channel;
		this.requestMessage = message;

		// The channel's payload converter reads and writes the payloads of this request.
		payloadConverter = channel.getPayloadConverter();

		contentType = PayloadConverter.resolveContentType(requestMessage);
		// The accept type is derived from the request content type, so it must be resolved after
		// it.
		acceptType = PayloadConverter.resolveAcceptType(requestMessage, contentType);

		// Extract service name from the message labels

		serviceName = message.getLabel(Message.Label.ServiceName);

		// A request without a service name cannot be routed, so construction fails.
		if(serviceName == null || serviceName.isEmpty())
			throw new IllegalArgumentException("request with no service name");

		// The incoming status carries the timeout

		int tmto = message.getStatus();

		// On incoming requests the status field carries the timeout; negative values are clamped
		// to 0.
		timeout = tmto > 0 ? tmto : 0; // ensure non-negative timeout
		// The status is cleared so the timeout value is not mistaken for a reply status if the
		// message is reused.
		message.setStatus(0); // reset
		replyPath = message.getLabel(Message.Label.ReplyPath);

		// Set the request ID and log header
		requestId = message.getLabel(Message.Label.RequestId);
		// The authorization label is parsed into the auth type, the user and the role list read by
		// the getters.
		authInfo = new ParsedSpec(message.getLabel(Message.Label.Authorization));

		// Requests without an id log with no header instead of a literal "null".
		loggerHeader = requestId == null ? "" : "{" + requestId + "} ";

		// Reset the reply sent flag
		replySent = new AtomicBoolean(false);
		// By default the listener must reply synchronously; asynchronous tasks and sub-requests
		// clear this flag.
		replyRequired = true;
	}

	/**
	 * Returns the channel that received this request
	 *
	 * @return the channel
	 */
	public final ServerChannel getServerChannel() {
		return channel;
	}

	/**
	 * Built as the channel name, a dot and the service name; used in timeout messages.
	 */
	public final String getDestination() {
		return channel.getName() + "." + serviceName;
	}

	/**
	 * Returns the name of the requested service.
	 *
	 * @return the service name
	 */
	public final String getServiceName() {
		return serviceName;
	}

	/**
	 * Returns the request message associated with this event.
	 *
	 * @return the request message
	 */
	public final Message getMessage() {
		return requestMessage;
	}

	/**
	 * Returns the path to which the reply should be sent.
	 *
	 * @return the reply path
	 */
	public final String getReplyPath() {
		return replyPath;
	}

	public final String getRequestId() {
		return requestId;
	}

	/**
	 * Returns the timeout in milliseconds for the service request.
	 *
	 * @return the timeout
	 */
	public final int getTimeout() {
		return timeout;
	}

    /**
     * Returns the authentication type provided by the client.
     *
     * @return the authentication type, or {@code null} if not set
     */
    public final String getAuthType() {
        return authInfo.getFirst();
    }

    /**
     * Returns the authenticated username provided by the client.
     *
     * @return the username, or {@code null} if not set
     */
    public final String getAuthUser() {
        return authInfo.getSecond();
    }

    /**
     * Returns whether the authenticated user is in the given role.
     *
     * @param role the role to check
     * @return true if the user is in that role, otherwise false
     */
    public final boolean isUserInRole(String role) {
        return authInfo.contains(role);
    }

	/**
	 * Checks if a reply has been sent for this request.
	 *
	 * @return {@code true} if a reply has been sent, {@code false} otherwise
	 */
	public final boolean hasSentReply() {
		return replySent.get();
	}

	/**
	 * If the request expects a reply and it has not been sent yet
	 * it returns {@code true}
	 *
	 * @return {@code true} if a reply must be sent, otherwise {@code false}
	 */
	final boolean isReplyPending() {
		// A reply is pending only while the listener is expected to answer synchronously and
		// nothing has been sent yet.
		if(replyRequired == true && hasSentReply() == false)
			return true;
		return false;
	}

	/**
	 * Marks the request as requiring a synchronous reply again, e.g. after
	 * {@link #runAsyncTask(Callable, TaskResultListener)} cleared it.
	 */
	final void markReplyRequired() {
		replyRequired = true;
	}

	/**
	 * Returns the listener of request service errors
	 *
	 * @return the current listener or {@code null} if no listener was set
	 */
	public final RequestErrorListener getErrorListener() {
		return errorListener;
	}

	/**
	 * Set a new listener of request service errors
	 *
	 * @param listener the listener to use or {@code null} to clear it
	 */
	public final void setErrorListener(RequestErrorListener listener) {
		errorListener = listener;
	}

	// Asynchronous Listener Statistics

	final void beginService(ListenerStats service) {

		if(service == null)
			throw new NullPointerException("request service is null");

		this.service = service;
		serviceStartNS = System.nanoTime();
	}

	private void endService() {

		ListenerStats service;

		// The field is read once into a local so that a concurrent clear cannot cause a null
		// dereference between the check and the use.
		if((service = this.service) != null) {
			service.recordElapsed(serviceStartNS);
			// Cleared after recording so that statistics are counted at most once per service.
			this.service = null;
		}
	}

	// Public Methods

	/**
	 * Runs an asynchronous task without specifying a task name.
	 *
	 * @param <T> the type of the result returned by the task
	 * @param task the task to run asynchronously
	 * @param listener the listener that will receive the result of the task
	 */
	public final <T> void runAsyncTask(Callable<T> task, TaskResultListener<T> listener) {
		runAsyncTask(task, listener, null);
	}

	/**
	 * Runs an asynchronous task with a specified task name and notifies the listener when the task is complete.
	 *
	 * @param <T> the type of the result returned by the task
	 * @param task the task to run asynchronously
	 * @param execName an optional executor name for the task, or {@code null}
	 * @param listener the listener that will receive the result of the task
	 */
	public final <T> void runAsyncTask(Callable<T> task, TaskResultListener<T> listener, String execName) {
		// The flag is cleared only after a successful submit; if submitting throws, a synchronous
		// reply is still expected.
		channel.submitTask(task, listener, this, execName);
		// callbacks when the task completes are asynchronous,
		// so no synchronous reply is required
		replyRequired = false;
	}

	/**
	 * Deserializes payload extracted from the request.
	 *
	 * @param <T> the type of the object to be returned
	 * @param type the class of the object to be returned
	 * @return the deserialized object
	 */
	public final <T extends Serializable> T getObject(Class<T> type) throws Exception {

		if(type == null)
			throw new NullPointerException("type class is null");

		return payloadConverter.readPayload(requestMessage, contentType, type);
	}

	/**
	 * Sends an error reply message to the caller with status {@code -1}. The text is
	 * formatted when arguments are provided.
	 *
	 * @param param the formatting parameters
	 * @param text the error message to be sent
	 * @throws Exception if an error occurs while sending the reply
	 * @throws NullPointerException if the error message is null
	 */
	public final void sendErrorReply(String text, Object... param) throws Exception {

		if(text == null)
			throw new NullPointerException("text is null");

		// Text is formatted only when arguments are given, so a literal percent sign in plain text
		// does not break formatting.
		if(param != null && param.length > 0)
			text = text.formatted(param);

		// Status -1 marks an error that throwOnError will turn into a ServiceException at the
		// caller.
		sendReply(text, Message.ERROR);
	}

	/**
	 * Sends an error reply message to the caller using a throwable for construction. The
	 * status code defaults to {@code -1}, or to the negated error code when the throwable
	 * is a {@link ServiceException} with a positive error code. In that case the method also
	 * sends a field named {@code userMessage}.
	 *
	 * @param thrown the throwable describing the error
	 * @throws Exception if an error occurs while sending the reply
	 * @throws NullPointerException if the throwable is null
	 */
	public final void sendErrorReply(Throwable thrown) throws Exception {

		if(thrown == null)
			throw new NullPointerException("reply throwable is null");

		String text = thrown.getMessage();

		if(text == null || text.isEmpty())
			text = thrown.toString();

		Message reply = new Message(text);
		int status = Message.ERROR;

		// A ServiceException carries its user message and, if positive, its error code negated
		// into the status; for example code 98 gives status -98.
		if(thrown instanceof ServiceException with) {
			reply.putText("userMessage", with.getUserMessage());
			int errorCode = with.getErrorCode();

			if(errorCode > 0)
				status = -errorCode;
		}

		sendReply(reply, status);
	}

	/**
	 * Sends an error reply to the caller with a serializable object and status {@code -1}.
	 * When the reply is an internal exception use {@link #sendErrorReply(Throwable)}.
	 *
	 * @param data the object to send to the caller
	 * @throws Exception if an error occurs while sending the reply
	 */
	public final void sendErrorReply(Serializable data) throws Exception {
		sendReply(data, Message.ERROR);
	}

	/**
	 * Sends a reply message to the caller. A success code (0) will be assigned and, when
	 * arguments are provided, the text is formatted.
	 *
	 * @param text the reply message to be sent
	 * @param param the formatting parameters
	 * @throws Exception if an error occurs while sending the reply
	 * @throws NullPointerException if the reply message is null
	 */
	public final void sendReply(String text, Object... param) throws Exception {

		if(text == null)
			throw new NullPointerException("text is null");

		if(param != null && param.length > 0)
			text = text.formatted(param);

		sendReply(text, Message.SUCCESS);
	}

	/**
	 * Sends a reply to the caller with a serializable object and a success code (0).
	 *
	 * @param data the reply object to send
	 * @throws Exception if an error occurs while sending the reply
	 */
	public final void sendReply(Serializable data) throws Exception {
		sendReply(data, Message.SUCCESS);
	}

	/**
	 * Sends a reply to the caller with a serializable object and a status code.
	 * <p>
	 * The object is encoded according to the accepted content types, which
	 * are resolved at construction time.
	 * </p>
	 * <p>
	 * The reply will be issued only once. Any further attempt will be ignored.
	 * </p>
	 *
	 * @param data the reply object to send
	 * @param status the reply status code
	 * @throws Exception if an error occurs while sending the reply
	 */
	public final void sendReply(Serializable data, int status) throws Exception {

		Message msg = Message.valueOf(data);

		msg.putLabel(Message.Label.ReplyPath, replyPath);
		msg.putLabel(Message.Label.RequestId, requestId);

		msg.setType(Message.Type.Reply);
		msg.setStatus(status);

		// Encoding happens before the sent flag is set, so if encoding fails the request stays
		// unreplied and can still be answered.
		payloadConverter.writePayload(msg, acceptType);

		// only the first reply is sent

		if(replySent.compareAndSet(false, true) == false) {
			// a reply was already sent
			return;
		}

		// Statistics are recorded before sending so that the elapsed time does not include the
		// send itself.
		endService();
		channel.sendMessage(msg);
	}

	/**
	 * Flags this request as replied without sending a reply message. Any later
	 * reply is ignored.
	 */
	public final void sendNullReply() throws Exception {
		// Uses the same once-only flag as sendReply, so a later real reply is dropped.
		if(replySent.compareAndSet(false, true) == false)
			return;
		endService();
	}

    /**
	 * Sends a request to another server using the default timeout.
	 *
	 * @param destination service name built by the peer name
	 * @param data the object to be serialized as a request message
	 * @param listener the listener that will handle the reply
	 * @throws Exception if an error occurs while sending the request
	 * @throws NullPointerException if the destination name or the listener is null
	 */
	public final void sendSubRequest(String destination, Serializable data, ReplyListener listener) throws Exception {
		sendSubRequest(destination, data, listener, 0);
	}

	/**
	 * Sends a request to another server using a given timeout.
	 *
	 * @param destination service name built by the peer name
	 * @param data the object to be serialized as a request message
	 * @param listener the listener that will handle the reply
	 * @param timeoutMs the request timeout in milliseconds, or 0 to use the default timeout
	 * @throws Exception if an error occurs while sending the request
	 * @throws NullPointerException if the destination name or the listener is null
	 * @throws IllegalArgumentException if the timeout is negative
	 */
	public final void sendSubRequest(String destination, Serializable data,
		ReplyListener listener, int timeoutMs) throws Exception {

		sendSubRequest(destination, data, listener, timeoutMs, null);
	}

	/**
	 * Sends a request to another server using a given timeout and an optional reply key,
	 * which can be used later with {@link #dispatchReply(String, Serializable)}.
	 *
	 * @param destination service name built by the peer name
	 * @param data the object to be serialized as a request message
	 * @param listener the listener that will handle the reply
	 * @param timeoutMs the request timeout in milliseconds, or 0 to use the default timeout
	 * @param replyKey a key identifying the pending reply to reference on future callbacks
	 * @throws Exception if an error occurs while sending the request
	 * @throws NullPointerException if the destination name or the listener is null
	 * @throws IllegalArgumentException if the timeout is negative
	 */
	public final void sendSubRequest(String destination, Serializable data, ReplyListener listener,
		int timeoutMs, String replyKey) throws Exception {

		// An empty destination is also reported as a NullPointerException.
		if(destination == null || destination.isEmpty())
			throw new NullPointerException("destination is null or empty");
		if(listener == null)
			throw new NullPointerException("reply listener is null");
		if(timeoutMs < 0)
			throw new IllegalArgumentException("timeout is negative: " + timeoutMs);

		Message request = Message.valueOf(data);

		// The sub-request carries this request id so that log lines on both servers can be
		// correlated.
		request.putLabel(Message.Label.RequestId, requestId);

		channel.sendRequestInternal(this, destination, request, listener, timeoutMs, replyKey);
		// The listener's reply now comes from the reply callback, so no synchronous reply is
		// required; cleared only after a successful send.
		replyRequired = false;
	}

    /**
     * Sends a reply to a pending request identified by its reply key.
     * <p>
     * If the key is valid, the pending reply is removed and the reply is handled asynchronously on
     * the server that sent the request.
     * </p>
     * <p><b>Note:</b> If the pending reply is not found, the key is invalid or has expired.</p>
     *
     * @param key the reply key of the pending reply
     * @param data the object to send as the reply
     * @return {@code true} if the pending reply has been removed and a reply has been dispatched
     * @throws Exception if there is a problem sending the reply
     */
	public final boolean dispatchReply(String key, Serializable data) throws Exception {

		if(key == null || key.isEmpty())
			throw new NullPointerException("reply key is null or empty");

		PendingReply pending;

		// The lookup removes the entry, so a key can be dispatched at most once.
		if((pending = channel.removePendingReply(key)) == null) {
			channel.fine("Pending reply not dispatched: unknown or expired");
			return false;
		}

		ServerChannel target;

		// The originating channel may have been collected since the key was issued.
		if((target = pending.getServerChannel()) == null) {
			channel.fine("Pending reply not dispatched: weak reference lost");
			return false;
		}
		if(target.isExecuting() == false) {
			channel.fine("Pending reply not dispatched: server not executing");
			return false;
		}

		final String replyPath = pending.getReplyPath();
		DelayedReply delayedReply;

		// The waiting request may already have timed out and been removed; then there is nothing
		// to answer.
		if((delayedReply = target.removePendingRequest(replyPath)) == null)
			return false;

		final Message reply = Message.valueOf(data);

		reply.putLabel(Message.Label.ReplyPath, replyPath);
		reply.setType(Message.Type.Reply);
		// the reply is passed on as given; its status is not checked here
		target.runLater(() ->target.dispatchReply(delayedReply, reply));
		return true;
	}

	/**
	 * Synchronously sends a request to another server using the default timeout
	 * and waits for the reply.
	 *
	 * @param destination target service name built by the peer name
	 * @param data the object to be serialized as a request message
	 * @return the response message
	 * @throws Exception if an error occurs while sending the request
	 * @see #sendSubRequest(String, Serializable, ReplyListener)
	 */
	public final Message sendSubRequest(String destination, Serializable data) throws Exception {
		return sendSubRequest(destination, data, 0);
	}

	/**
	 * Synchronously sends a request to another server using a given timeout and waits
	 * for the reply.
	 *
	 * @param destination target service name built by the peer name
	 * @param data the object to be serialized as a request message
	 * @param timeoutMs the request timeout in milliseconds, or 0 to use the default timeout
	 * @return the response message
	 * @throws SocketTimeoutException if the timeout expires before the reply is received
	 * @throws Exception if an error occurs while sending the request
	 * @see #sendSubRequest(String, Serializable, ReplyListener)
	 */
	public final Message sendSubRequest(String destination, Serializable data, int timeoutMs) throws SocketTimeoutException, Exception {

		Message request = Message.valueOf(data);

		// The request id is propagated as in the asynchronous form.
		request.putLabel(Message.Label.RequestId, requestId);

		return channel.sendRequest(destination, request, timeoutMs);
	}

	/**
	 * Checks if the given logging level will be logged based on the current logging configuration.
	 *
	 * @param level the logging level to check
	 * @return true if the level is loggable, false otherwise
	 */
	public final boolean isLoggable(Level level) {
		return channel.isLoggable(level);
	}

	/**
	 * Logs a message at the FINE level.
	 *
	 * @param message the message format string
	 * @param param the parameters to substitute into the format string
	 */
	public final void fine(String message, Object... param) {
		// The level check avoids building the prefixed string when FINE is off.
		if(isLoggable(Level.FINE))
			channel.fine(loggerHeader + message, param);
	}

	/**
	 * Logs a message at the INFO level.
	 *
	 * @param message the message format string
	 * @param param the parameters to substitute into the format string
	 */
	public final void info(String message, Object... param) {
		channel.info(loggerHeader + message, param);
	}

	/**
	 * Logs a message at the WARNING level.
	 *
	 * @param message the message format string
	 * @param param the parameters to substitute into the format string
	 */
	public final void warning(String message, Object... param) {
		channel.warning(loggerHeader + message, param);
	}

	/**
	 * Logs a message at the SEVERE level.
	 *
	 * @param message the message format string
	 * @param param the parameters to substitute into the format string
	 */
	public final void severe(String message, Object... param) {
		channel.severe(loggerHeader + message, param);
	}

    /**
     * Logs an error message at the SEVERE level, with an associated throwable.
     *
     * @param param the parameters to substitute into the format string
     * @param message the message format string
     * @param error the throwable to log
     */
	public final void severe(Throwable error, String message, Object... param) {
		channel.severe(error, loggerHeader + message, param);
	}
}
