/*
 * Named long whose volatile field also makes each 64-bit read and write atomic, which a plain long
 * does not guarantee.
 */
package cl.mivavel.lib.server;

public final class SharedLong extends SharedValue {
	private volatile long value;

	public SharedLong(String name, long inival) {
		super(name);
		this.value = inival;
	}

	public final long get() {
		return value;
	}
	
	public final void set(long newValue) {
		value = newValue;
	}
	
	/**
	 * Text too large for a long, such as twenty digits, throws NumberFormatException and leaves
	 * the value unchanged.
	 */
	@Override
	public final void parse(String stringValue) {
		set(Long.parseLong(stringValue));
	}

	@Override
	public final String toString() {
		return Long.toString(value);
	}
}
