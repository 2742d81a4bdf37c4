package cl.mivavel.lib.server;

import cl.mivavel.lib.message.Message;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An event queue with at most one pending wake-up signal, so repeated signals do not pile up.
 */
final class MessageQueue {

	private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
	/**
	 * True while a signal is queued and not yet taken. It is cleared when the signal is taken,
	 * polled or removed, or when the queue is reset or opened.
	 */
	private final AtomicBoolean signalPending = new AtomicBoolean(false);
	private volatile boolean open = false;

	final boolean isOpen() {
		return this.open;
	}

	/**
	 * The pending flag is cleared before the queue is emptied, so a later signal can be queued
	 * again.
	 */
	final void open() {
		this.clearSignal();
		this.queue.clear();
		this.open = true;
	}

	/**
	 * Clears the pending-signal flag and all queued events, resets the
	 * open flag (after which {@link #offer(Object)} ignores events) and
	 * queues {@code seed} as the only pending event.
	 *
	 * @param seed the event to queue, or {@code null} to leave the queue empty
	 */
	final void reset(Message seed) {
		// The queue stops accepting events first, then old events and the signal flag are dropped
		// before the seed is added.
		this.open = false;
		this.clearSignal();
		this.queue.clear();
		if (seed != null) {
			this.queue.offer(seed);
		}
	}

	final void offer(Object event) {
		if(this.open) {
			if(event != MessageQueue.signal) {
				this.queue.offer(event);
			} else {
				if (this.signalPending.compareAndSet(false, true)) {
					this.queue.offer(event);
				}
			}	
		}
	}

	/**
	 * Clears the pending-signal flag without touching the queue content.
	 */
	final void clearSignal() {
		this.signalPending.set(false);
	}

	/**
	 * Takes a queued signal out of the queue, then clears the pending-signal flag.
	 */
	final void removeSignal() {
		this.queue.remove(MessageQueue.signal);
		this.clearSignal();
	}

	/**
	 * Retrieves the next event, or returns {@link MessageQueue#timeout} when the given timeout expires.
	 *
	 * @param waitMS milliseconds to wait; zero or less waits without limit
	 * @return the next event or {@link MessageQueue#timeout} on timeout
	 */
	final Object take(int waitMS) {
		// An interrupt is swallowed and the wait starts again with the full timeout, so this
		// returns only with an event or on timeout.
		while (true) {
			try {
				Object event;
				if (waitMS <= 0) {
					event = this.queue.take();
				} else {
					event = this.queue.poll(waitMS, TimeUnit.MILLISECONDS);
					if (event == null) {
						return MessageQueue.timeout;
					}
				}
				// Taking the signal re-arms signalPending, so the next timeout can queue a new
				// one.
				if (event == MessageQueue.signal) {
					this.clearSignal();
				}
				return event;
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Retrieves the next event or returns {@code null} immediately.
	 *
	 * @return the next event or {@code null}
	 */
	final Object poll() {
		Object event = this.queue.poll();
		if (event == MessageQueue.signal) {
			this.clearSignal();
		}
		return event;
	}

	/**
	 * Reserved instance used to wake blocked reads.
	 */
	static final SignalMarker signal = new SignalMarker();

	static final class SignalMarker {

		private SignalMarker() {
		}
	}

	/**
	 * A distinct instance returned by take on timeout, so callers can tell it apart from any real
	 * event, including null.
	 */
	private static TimeoutMarker timeout = new TimeoutMarker();

	static final class TimeoutMarker {

		private TimeoutMarker() {
		}
	}

}
