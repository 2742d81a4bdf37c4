package cl.mivavel.lib.server;

/**
 * Represents a named shared value.
 *
 * <p>A shared value is identified by a required name and may be updated
 * from a string value. Concrete implementations define how that value is
 * parsed and stored.</p>
 */
public abstract class SharedValue {
	
	private final String name;

	/**
	 * A null or blank name (for example "  ") is rejected, so getName never returns null or blank
	 * text.
	 */
	SharedValue(String name) {
		if(  name == null
			|| name.isBlank()
		) {
			throw new NullPointerException("name is null or blank");
		}
		this.name = name;
	}
	
	public final String getName() {
		return this.name;
	}

	/**
	 * Subclasses decide how text maps to their stored value; SharedString keeps it unchanged.
	 */
	public abstract void parse(String value);
	
	
}
