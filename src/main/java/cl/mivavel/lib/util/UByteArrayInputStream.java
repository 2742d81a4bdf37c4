package cl.mivavel.lib.util;

import java.io.ByteArrayInputStream;
import java.util.Objects;

/**
 * Input stream reading from an array of bytes.
 * 
 */
public final class UByteArrayInputStream extends ByteArrayInputStream {

    /**
     * Construct an input stream reading all the specified bytes.
     * 
     * @param bytes         bytes to read, cannot be null.
     * @throws NullPointerException if specified bytes is null.
     */
    public UByteArrayInputStream(byte[] bytes) {
        super(bytes);
    }

    /**
     * Construct an input stream reading a range of the specified bytes.
     * 
     * @param bytes         bytes to read, cannot be null.
     * @param offset        index of the first byte to read.
     * @param length        number of bytes to read.
     * @throws NullPointerException if specified bytes is null.
     * @throws IndexOutOfBoundsException if the range is out of the bytes bounds.
     */
    public UByteArrayInputStream(byte[] bytes, int offset, int length) {
        // ByteArrayInputStream clamps a range past the end instead of failing, so with 10 bytes,
        // offset 8 and length 4 would read 2. The check throws instead, and returns offset so it
        // can be passed straight on.
        super(bytes, Objects.checkFromIndexSize(offset, length, bytes.length), length);
    }

} // end class UByteArrayInputStream
