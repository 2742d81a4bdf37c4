package cl.mivavel.lib.util;

import java.io.ByteArrayOutputStream;

/**
 * Output stream writing to a growing array of bytes, still readable after close.
 * 
 */
public final class UByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * Construct an output stream with the specified initial capacity.
     * 
     * @param size          initial capacity in bytes.
     * @throws IllegalArgumentException if size is negative.
     */
    public UByteArrayOutputStream(int size) {
        // A negative size throws in ByteArrayOutputStream; zero is allowed and the array grows on
        // writes.
        super(size);
    }

} // end class UByteArrayOutputStream
