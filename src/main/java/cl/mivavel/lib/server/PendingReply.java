package cl.mivavel.lib.server;

import java.lang.ref.WeakReference;

/**
 * The {@code PendingReply} class represents a reply that is pending for a specific request
 * on a {@link ServerChannel}. This class encapsulates the details of the reply, including
 * the associated server channel, reply key, reply path, creation time, and timeout.
 *
 * <p>
 * Instances of this class can be used to manage pending replies and handle timeouts
 * for them by determining whether they are stale based on the provided time conditions.
 * </p>
 *
 */
public final class PendingReply {

	// Instance data

	/**
	 * Weak reference to the server channel
	 */
	private final WeakReference<ServerChannel> channelRef;
	/**
	 * The path to which the reply should be sent
	 */
	private final String replyPath;
	/**
	 * The key associated with the reply
	 */
	private final String replyKey;
	/**
	 * The creation time of the pending reply (in milliseconds)
	 */
	private final long createdTime;
	/**
	 * The timeout duration for the pending reply (in milliseconds)
	 */
	private final long timeoutMillis;

	// Constructors

	/**
	 * Constructs a new {@code PendingReply} with the specified server channel,
	 * reply key, reply path, and timeout.
	 *
	 * @param channel the server channel associated with the pending reply
	 * @param replyKey the key to identify the reply
	 * @param replyPath the path to which the reply should be sent
	 * @param timeoutMS the timeout duration in milliseconds (0 means no timeout)
	 * @throws IllegalArgumentException if the timeout is negative
	 * @throws NullPointerException if the reply key or reply path is null or empty
	 */
	PendingReply(ServerChannel channel, String replyKey, String replyPath, int timeoutMS) {

		// Preconditions

		if(replyKey == null || replyKey.isEmpty())
			throw new NullPointerException("reply key is null or empty");
		// These precondition failures throw NullPointerException even for empty strings.
		if(replyPath == null || replyPath.isEmpty())
			throw new NullPointerException("reply path is null or empty");
		if(timeoutMS < 0)
			throw new IllegalArgumentException("timeout is negative: " + timeoutMS);

		// Initialize fields

		channelRef = new WeakReference<>(channel);
		this.replyPath = replyPath;
		this.replyKey = replyKey;
		createdTime = System.currentTimeMillis();
		// A timeout of 0 means no own limit; Long.MAX_VALUE leaves the cap passed to isStale as
		// the only bound.
		timeoutMillis = timeoutMS > 0 ? timeoutMS : Long.MAX_VALUE;
	}

	// Public Methods

	/**
	 * Checks if the pending reply is stale based on the current time and the maximum timeout allowed.
	 *
	 * @param currentTimeMillis the current time in milliseconds
	 * @param maxTimeoutMillis the maximum timeout in milliseconds allowed for pending requests
	 * @return {@code true} if the pending reply is stale, {@code false} otherwise
	 */
	public final boolean isStale(long currentTimeMillis, long maxTimeoutMillis) {
		// The smaller of the own timeout and the server cap applies, e.g. own 5000 and cap 3000
		// expire 3000 ms after creation.
		long millis = Math.min(timeoutMillis, maxTimeoutMillis);

		// An entry is stale when its time has run out or its channel has been collected, whichever
		// comes first.
		if(createdTime + millis <= currentTimeMillis || channelRef.get() == null)
		    return true;

		return false;
	}

	/**
	 * Retrieves the server channel associated with the pending reply.
	 *
	 * @return the server channel
	 */
	public final ServerChannel getServerChannel() {
		// May return null once the channel has been garbage collected.
		return channelRef.get();
	}

	/**
	 * Retrieves the key that identifies the reply.
	 *
	 * @return the reply key
	 */
	public final String getReplyKey() {
		return replyKey;
	}

	/**
	 * Retrieves the path to which the reply should be sent.
	 *
	 * @return the reply path
	 */
	public final String getReplyPath() {
		return replyPath;
	}
}
