package cl.mivavel.lib.server;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One-shot timeout support for a {@link MessageQueue}.
 *
 * <ul>
 *   <li>schedule one timeout for a given context and delay</li>
 *   <li>cancel the active timeout</li>
 *   <li>reschedule the active timeout</li>
 *   <li>post the signal into its {@link MessageQueue} on expiry</li>
 * </ul>
 *
 * <p>Internally this uses a {@link DeplayedEvent} scheduled by the
 * {@link ServerContext}. When the timeout expires, this scheduler
 * offers {@link MessageQueue#signal} to the configured queue so a blocked
 * reader can wake up.</p>
 *
 * @see ServerContext
 * @see MessageQueue#signal
 */
final class DelayedScheduler {

	private final MessageQueue queue;
	private final ReentrantLock lock;

	private ServerContext context;
	private TimeoutEvent scheduled;

	/**
	 * Creates a new timeout scheduler bound to one message queue.
	 *
	 * @param queue queue receiving the timeout signal
	 */
	DelayedScheduler(MessageQueue queue) {
		// The queue is required because every expiry is delivered to it.
		if(queue == null) {
			throw new NullPointerException("event queue is null");
		}
		this.queue = queue;
		this.lock = new ReentrantLock();
	}

	/**
	 * Schedules a new timeout for the given context.
	 *
	 * <p>Any previously active timeout is cancelled first. A non-positive delay
	 * or a {@code null} context disables scheduling after the cancellation step.</p>
	 *
	 * @param context delay engine used for the timeout
	 * @param timeoutMS timeout delay
	 */
	final void schedule(ServerContext context, int timeoutMS) {
		// Runs under the lock so that cancel, schedule and expiry cannot interleave. The lock is
		// reentrant, so calling cancel inside it is allowed.
		this.lock.lock();
		try {
			// Any earlier timeout is removed first, so at most one is ever active.
			this.cancel();

			if(timeoutMS <= 0) {
				return;
			}
			if(context == null) {
				return;
			}
			this.context = context;
			this.scheduled = new TimeoutEvent(timeoutMS);
			context.addDelayedEvent(this.scheduled);
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Cancels the active timeout, if any, and takes a signal it queued and not yet handled out of
	 * the queue.
	 *
	 * <p>Calling this method multiple times is safe.</p>
	 */
	final void cancel() {
		this.lock.lock();
		try {
			// A signal still queued from an earlier expiry is removed, so handleTimer does not run
			// after the cancel, and an expiry after this can queue a fresh signal.
			this.queue.removeSignal();
			ServerContext previous = this.context;
			this.context = null;
			TimeoutEvent timeout = this.scheduled;
			this.scheduled = null;
			// A context and an event are always set together by schedule, so both are checked
			// before removal.
			if(previous != null && timeout != null) {
				previous.removeDelayedEvent(timeout);
			}
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Reschedules the currently active timeout without changing its delay.
	 *
	 * <p>Does nothing when no timeout is currently scheduled.</p>
	 */
	final void reschedule() {
		this.lock.lock();
		try {
			ServerContext target;
			if ((target = this.context) == null) {
				return;
			}
			DeplayedEvent active;
			if ((active = this.scheduled) == null) {
				return;
			}
			// The same event object is reset and added again. Its identity stays equal to
			// scheduled, so its expiry is still honoured.
			active.reset();
			target.addDelayedEvent(active);
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * Handles timeout expiration and wakes the blocked queue waiter.
	 *
	 * @param timeout timeout event which expired
	 */
	private void onTimeout(TimeoutEvent timeout) {
		this.lock.lock();
		try {
			// Only the current event may signal. An expiry from a cancelled or replaced event is
			// ignored.
			if (timeout == this.scheduled) {
				this.queue.offer(MessageQueue.signal);
			}
		} finally {
			this.lock.unlock();
		}
	}

	/**
	 * One-shot timeout event owned by {@link DelayedScheduler}.
	 */
	private final class TimeoutEvent extends DeplayedEvent {

		private DelayedScheduler owner;

		private TimeoutEvent(long timeoutMS) {
			super(timeoutMS);
			this.owner = DelayedScheduler.this;
		}

		@Override
		public final void dispatch() {
			this.owner.onTimeout(this);
		}
	}

}
