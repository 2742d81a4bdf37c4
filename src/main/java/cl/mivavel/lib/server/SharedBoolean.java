/*
 * Named boolean in a volatile field, so a set by one thread is visible to later gets in other
 * threads; parse sets it from text.
 */
package cl.mivavel.lib.server;

public final class SharedBoolean extends SharedValue {
	private volatile boolean value;

	public SharedBoolean(String name, boolean inival) {
		super(name);
		this.value = inival;
	}

	public final boolean get() {
		return value;
	}

	public final void set(boolean newValue) {
		value = newValue;
	}

	/**
	 * Text other than true, in any letter case, gives false, null included, so parsing never
	 * throws.
	 */
	@Override
	public final void parse(String stringValue) {
		set(Boolean.parseBoolean(stringValue));
	}

	@Override
	public final String toString() {
		return Boolean.toString(value);
	}
}
