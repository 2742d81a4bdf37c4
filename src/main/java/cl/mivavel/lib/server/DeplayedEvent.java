/*
 * Holds an expiry instant a fixed number of milliseconds ahead of the wall clock, so the object
 * can be ordered and awaited as a java.util.concurrent.Delayed; subclasses supply dispatch.
 */
package cl.mivavel.lib.server;

public abstract class DeplayedEvent implements java.util.concurrent.Delayed {
	private final long    delayMillis;
	private volatile long expiresAt;

	public DeplayedEvent(long delay) {
		if(delay <  0)
			throw new IllegalArgumentException("delay is negative: " + delay);

		delayMillis = delay;
		reset();
	}

	public final long reset() {
		// Restarts the countdown from now. With a 500 ms delay reset at time 1000, getDelay reads
		// 300 ms at 1200 and turns negative after 1500.
		expiresAt = System.currentTimeMillis() + delayMillis;
		return delayMillis;
	}

	@Override
	public final long getDelay(java.util.concurrent.TimeUnit unit) {
		if(unit == null)
			throw new NullPointerException("time unit is null");

		return unit.convert(expiresAt - System.currentTimeMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Override
	public final int compareTo(java.util.concurrent.Delayed that) {
		if(this == that)
			return 0;

		// Comparing the stored instants directly avoids reading the clock twice.
		if(that instanceof DeplayedEvent with)
			return Long.compare(expiresAt, with.expiresAt);

		return Long.compare(getDelay(java.util.concurrent.TimeUnit.MILLISECONDS),
			that.getDelay(java.util.concurrent.TimeUnit.MILLISECONDS));
	}

	public abstract void dispatch() throws Exception;
}
