package cl.mivavel.lib.util;

import java.io.StringWriter;

/**
 * Writer collecting characters in a string, still readable after close.
 * 
 */
public final class UStringWriter extends StringWriter {

    /**
     * Construct a writer with the specified initial capacity.
     * 
     * @param size          initial capacity in characters.
     * @throws IllegalArgumentException if size is negative.
     */
    public UStringWriter(int size) {
        // StringWriter throws on a negative size; the capacity only presizes a buffer that grows
        // as written.
        super(size);
    }

} // end class UStringWriter
