/*
 * Keeps named values in a TreeMap, sorted naturally or by the given comparator, whose put rejects
 * null or empty names and skips null values.
 */
package cl.mivavel.lib.dto;

import java.util.Comparator;
import java.util.TreeMap;

public class ElementMap extends TreeMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public ElementMap() {
    }

    public ElementMap(Comparator<String> comparator) {
        super(comparator);
    }

    @Override
    public final Object put(final String key, final Object value) {
        if (key == null || key.isEmpty())
            throw new NullPointerException("name is null or empty");
        // A null value changes nothing and returns the name's current value, or null if it has
        // none.
        if (value == null)
            return get(key);
        return super.put(key, value);
    }
}
