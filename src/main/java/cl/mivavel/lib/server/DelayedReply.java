package cl.mivavel.lib.server;

/**
 * Represents a scheduled reply for a request.
 *
 * <p>When the delay elapses and the reply has not been cancelled, the event
 * is handed back to the channel owning the request.</p>
 */
final class DelayedReply extends DeplayedEvent {

	private final RequestEvent request;
	private final String path;
	private final String tag;
	private final ReplyListener listener;
	/**
	 * Volatile so that a cancel on another thread is seen when the delay fires.
	 */
	private volatile boolean cancelled;

	/**
	 * The timeout is passed to the base delay first, then the request, the path (which must not be
	 * empty) and the listener are checked.
	 */
	DelayedReply(RequestEvent request, String path, String tag, ReplyListener listener, int timeout) {
		super(timeout);
		if (request == null) {
			throw new NullPointerException("request event is null");
		}
		if (path == null || path.isEmpty()) {
			throw new NullPointerException("reply path is null or empty");
		}
		if (listener == null) {
			throw new NullPointerException("reply listener is null");
		}
		this.request = request;
		this.path = path;
		this.tag = tag;
		this.listener = listener;
	}

	final RequestEvent getRequest() {
		return this.request;
	}

	final String getPath() {
		return this.path;
	}

	final String getTag() {
		return this.tag;
	}

	final ReplyListener getListener() {
		return this.listener;
	}

	final boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * This only marks the reply; it stays scheduled, and dispatch skips it when it fires.
	 */
	final void cancel() {
		this.cancelled = true;
	}

	/**
	 * A reply cancelled before it fires is dropped. Otherwise it goes back to the queue of the
	 * channel that owns the request, where it is handled later.
	 */
	@Override
	public final void dispatch() {
		if (this.cancelled) {
			return;
		}
		this.request.getServerChannel().enqueue(this);
	}
}
