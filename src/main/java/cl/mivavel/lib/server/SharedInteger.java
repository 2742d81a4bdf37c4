/*
 * Named int in a volatile field; get and set are separate accesses, so an increment made from them
 * is not atomic.
 */
package cl.mivavel.lib.server;

public final class SharedInteger extends SharedValue {
	private volatile int value;

	public SharedInteger(String name, int inival) {
		super(name);
		this.value = inival;
	}

	public final int get() {
		return value;
	}
	
	public final void set(int newValue) {
		value = newValue;
	}

	/**
	 * Non-numeric or out-of-range text makes Integer.parseInt throw before set runs, so the old
	 * value stays.
	 */
	@Override
	public final void parse(String stringValue) {
		set(Integer.parseInt(stringValue));
	}
	
	@Override
	public final String toString() {
		return Integer.toString(value);
	}
}
