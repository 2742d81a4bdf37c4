/*
 * Holds a named, volatile string value that never reads back as null.
 */
package cl.mivavel.lib.server;

public final class SharedString extends SharedValue{
	
	private volatile String value;
	
	public SharedString(String name, String initial) {
		super(name);
		this.value = initial != null ? initial : "";
	}
	
	public final String get() {
		return this.value;
	}
	
	public final void set(String value) {
		this.value = value != null ? value : "";
	}


	@Override
	public final void parse(String value) {
		// Parsing goes through set, so null text is stored as an empty string.
		this.set(value);
	}

	
	@Override
	public final String toString() {
		return this.value;
	}
	
}
