/*
 * Pairs a lock and its condition with an id and a value, so one thread can wait until another
 * stores a result. id and value are plain fields, so threads see each other's changes only by
 * holding the lock around every access. await and signal must be called between lock and unlock,
 * as Condition requires.
 */
package cl.mivavel.lib.aio;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class Waiter {
	private final ReentrantLock lock;
	private final Condition condition;
	private String id;
	private Object value;

	public Waiter() {
		lock = new ReentrantLock();
		condition = lock.newCondition();
	}

	public final void clear() {
		id = null;
		value = null;
	}

	public final void initialize(String id) {
		// An empty id is rejected too, with the same exception.
		if (id == null || id.isEmpty())
			throw new NullPointerException("waiter id is null");
		this.id = id;
		this.value = null;
	}

	public final boolean hasId() {
		return id != null;
	}

	public final String getId() {
		return id;
	}

	public final Object getValue() {
		return value;
	}

	public final void setValue(Object value) {
		if (value == null)
			throw new NullPointerException("waiter value is null");
		this.value = value;
	}

	public final void lock() {
		lock.lock();
	}

	public final void await() throws InterruptedException {
		condition.await();
	}

	/**
	 * Returns the nanoseconds left; zero or less means the wait timed out.
	 */
	public final long awaitNanos(long nanos) throws InterruptedException {
		return condition.awaitNanos(nanos);
	}

	public final void signal() {
		condition.signal();
	}

	public final void signalAll() {
		condition.signalAll();
	}

	public final void unlock() {
		lock.unlock();
	}

}
