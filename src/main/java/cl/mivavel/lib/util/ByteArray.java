package cl.mivavel.lib.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A random and sequential accessible sequence of bytes.
 *
 */
public final class ByteArray implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Bytes at indexes readIndex up to writeIndex are the readable content; writes append at
     * writeIndex and reads consume from readIndex, keeping 0 <= readIndex <= writeIndex <=
     * array.length.
     */
    private byte[] array;
    private int readIndex;
    private int writeIndex;

    /**
     * Creates a new zero-filled byte array.
     *
     * @param size   size of array.
     * @throws IllegalArgumentException if specified size is negative.
     */
    public ByteArray(int size) {
        if (size < 0)
            throw new IllegalArgumentException("size is negative");

        // A new array starts empty: both cursors at zero, so nothing is readable until something
        // is written.
        this.array = new byte[size];
        this.readIndex = 0;
        this.writeIndex = 0;
    }

    /**
     * Creates a new byte array with the remaining content of a bytes buffer.
     *
     * @param buffer   bytes buffer to copy.
     *
     * @throws NullPointerException if specified bytes buffer is null.
     */
    public ByteArray(ByteBuffer buffer) {
        if (buffer == null)
            throw new NullPointerException("buffer is null");

        int size = buffer.remaining();

        this.array = new byte[size];
        // This relative get advances the source buffer's position by size, so the caller's buffer
        // ends up with nothing remaining.
        buffer.get(this.array, 0, size);

        this.readIndex = 0;
        // All copied bytes are readable at once, for example 10 remaining bytes give readIndex 0
        // and writeIndex 10.
        this.writeIndex = this.array.length;
    }

    /**
     * Creates a new byte array with content of specified bytes.
     *
     * @param bytes   bytes to copy.
     * @throws NullPointerException if specified bytes is null.
     */
    public ByteArray(byte[] bytes) {
        if (bytes == null)
            throw new NullPointerException("bytes is null");

        // Cloning keeps later changes to the caller's array from showing up in this one.
        this.array = bytes.clone();
        this.readIndex = 0;
        this.writeIndex = this.array.length;
    }

    /**
     * Creates a new byte array with content of specified bytes.
     *
     * @param bytes          bytes to copy.
     * @param offset         index of bytes where to start copy.
     * @param length         number of bytes to read from bytes.
     * @throws NullPointerException if specified bytes is null.
     * @throws IllegalArgumentException if specified length is negative.
     * @throws IndexOutOfBoundsException if offset is not in range of bytes limits (0 to bytes.length-1), or offset + length is greater than bytes.length.
     */
    public ByteArray(byte[] bytes, int offset, int length) {
        if (bytes == null)
            throw new NullPointerException("bytes is null");
        if (length < 0)
            throw new IllegalArgumentException("length is negative: " + length);

        this.array = new byte[length];
        // Offset and range are checked only by System.arraycopy, which throws
        // IndexOutOfBoundsException for a negative offset or when offset + length passes
        // bytes.length.
        System.arraycopy(bytes, offset, this.array, 0, length);
        this.readIndex = 0;
        this.writeIndex = this.array.length;
    }

    /**
     * Returns the array capacity.
     *
     * @return the length of underlying byte array.
     */
    public final int getCapacity() {
        return array.length;
    }

    /**
     * Returns the underlying byte array for this byte array.
     *
     * @return the byte array on this byte array.
     * @see #getArrayOffset
     */
    public final byte[] getArray() {
        // This returns the live array, not a copy; it is swapped for a larger one whenever a
        // cursor write grows capacity, so a reference kept by a caller can go stale.
        return array;
    }

    /**
     * Returns the first index within the underlying byte array of this byte array.
     *
     * @return the index within the underlying byte array of the first element.
     * @see #getArray
     */
    public final int getArrayOffset() {
        // Content always starts at index 0 of the underlying array.
        return 0;
    }

    /**
     * Clears the array.
     * <p>
     * This method sets readIndex and writeIndex to {@code 0}.
     */
    public final void clear() {
        // Only the cursors are reset; old bytes stay in the array and get overwritten by later
        // writes.
        readIndex = 0;
        writeIndex = 0;
    }

    /**
     * Returns the index of read cursor of this byte array.
     *
     * @return the readIndex value.
     */
    public final int getReadIndex() {
        return readIndex;
    }

    /**
     * Sets the index of read cursor of this byte array.
     *
     * @param readIndex   proposed value.
     * @throws IllegalArgumentException   if readIndex is negative or if readIndex exceeds writeIndex.
     */
    public final void setReadIndex(int readIndex) {
        if (readIndex < 0)
            throw new IllegalArgumentException("readIndex is negative");
        if (readIndex > writeIndex)
            throw new IllegalArgumentException("readIndex exceeds writeIndex");

        // Checked against the current writeIndex, so when moving both cursors forward, set
        // writeIndex first or use setReadWriteIndex.
        this.readIndex = readIndex;
    }

    /**
     * Returns the index of write cursor of this byte array.
     *
     * @return the writeIndex value.
     */
    public final int getWriteIndex() {
        return writeIndex;
    }

    /**
     * Sets the index of write cursor of this byte array.
     *
     * @param writeIndex   proposed value.
     * @throws IllegalArgumentException if writeIndex is lower than readIndex or if writeIndex exceeds array capacity.
     */
    public final void setWriteIndex(int writeIndex) {
        // Checked against the current readIndex, so when moving both cursors backward, set
        // readIndex first or use setReadWriteIndex.
        if (writeIndex < readIndex)
            throw new IllegalArgumentException("writeIndex lower than readIndex");
        if (writeIndex > getCapacity())
            throw new IllegalArgumentException("writeIndex exceeds array capacity");

        this.writeIndex = writeIndex;
    }

    /**
     * Sets the readIndex and writeIndex of this byte array.
     *
     * @param  readIndex   index proposed for readIndex value
     * @param  writeIndex  index proposed for writeIndex value
     *
     * @throws IllegalArgumentException if readIndex
     *         is negative or greater than writeIndex,
     *         or if writeIndex is greater than array capacity.
     */
    public final void setReadWriteIndex(int readIndex, int writeIndex) {
        // Both values are checked before either is assigned, so a failed call leaves both cursors
        // unchanged.
        if (readIndex < 0)
            throw new IllegalArgumentException("readIndex is negative");
        if (readIndex > writeIndex)
            throw new IllegalArgumentException("readIndex exceeds writeIndex");
        if (writeIndex > getCapacity())
            throw new IllegalArgumentException("writeIndex exceeds array capacity");

        this.readIndex = readIndex;
        this.writeIndex = writeIndex;
    }

    /**
     * Returns the number of bytes this byte array can write.
     *
     * @return number of writable bytes.
     */
    public final int getWritableBytes() {
        return getCapacity() - writeIndex;
    }

    /**
     * Checks whether this byte array can write (writeIndex &lt; array capacity).
     *
     * @return whether writable or not.
     */
    public final boolean isWritable() {
        if (getWritableBytes() > 0)
            return true;
        else
            return false;
    }

    /**
     * Sets the given byte at the specified index.
     *
     * @param  index  the index: 0 &lt;= index &lt; length of array
     * @param  value  the value.
     * @throws IndexOutOfBoundsException  if index is out-of-bounds.
     */
    public final void writeByte(int index, int value) {
        // Indexed writes may go anywhere within capacity, even past writeIndex, and never move a
        // cursor or grow the array.
        if (index >= 0 && index < getCapacity())
            array[index] = (byte) value;
        else
            throw new IndexOutOfBoundsException("index is out-of-bounds");
    }

    /**
     * Sets the given byte at the actual write cursor position.
     *
     * @param  value  the value.
     */
    public final void writeByte(int value) {
        // Cursor writes grow the array on demand instead of failing when it is full.
        ensureCapacity(1);

        array[writeIndex] = (byte) value;
        writeIndex += 1;
    }

    /**
     * Writes the given short value at the specified index.
     *
     * @param  index  the index: 0 &lt;= index &lt; length of array.
     * @param  value  the short value.
     * @throws IndexOutOfBoundsException  if index is out-of-bounds.
     * @see #writeByte
     */
    public final void writeShort(int index, int value) {
        // Big-endian: the high byte goes first; the cast to byte drops bits above the low 8, so
        // only the low 16 bits of value are stored.
        writeByte(index, value >>> 8);
        writeByte(index + 1, value);
    }

    /**
     * Writes the given short value at the actual write cursor position.
     *
     * @param  value  a short integer value.
     * @see #writeByte
     */
    public final void writeShort(int value) {
        // Growing once for all 2 bytes avoids a second reallocation inside the two single-byte
        // writes.
        ensureCapacity(2);

        writeByte(value >>> 8);
        writeByte(value);
    }

    /**
     * Writes the given integer value to the specified index.
     *
     * @param  index  the position number.
     * @param  value  the value to write.
     * @throws IndexOutOfBoundsException  if index is out-of-bounds.
     * @see #writeByte
     */
    public final void writeInt(int index, int value) {
        // Big-endian order, for example 0x01020304 is stored as 01 02 03 04; a bad index can fail
        // after some bytes are already written.
        writeByte(index, value >>> 24);
        writeByte(index + 1, value >>> 16);
        writeByte(index + 2, value >>> 8);
        writeByte(index + 3, value);
    }

    /**
     * Writes the given integer value at the actual write cursor position.
     *
     * @param  value  the value to write.
     * @see #writeByte
     */
    public final void writeInt(int value) {
        ensureCapacity(4);

        writeByte(value >>> 24);
        writeByte(value >>> 16);
        writeByte(value >>> 8);
        writeByte(value);
    }

    /**
     * Writes the given long value at the specified index.
     *
     * @param  index  the position number.
     * @param  value  the long value to write.
     * @throws IndexOutOfBoundsException  if index is out-of-bounds.
     * @see #writeByte
     */
    public final void writeLong(int index, long value) {
        // Big-endian, most significant byte at index; every byte position is range-checked
        // separately.
        writeByte(index, (int) (value >>> 56));
        writeByte(index + 1, (int) (value >>> 48));
        writeByte(index + 2, (int) (value >>> 40));
        writeByte(index + 3, (int) (value >>> 32));
        writeByte(index + 4, (int) (value >>> 24));
        writeByte(index + 5, (int) (value >>> 16));
        writeByte(index + 6, (int) (value >>> 8));
        writeByte(index + 7, (int) value);
    }

    /**
     * Writes the given long value at the actual write cursor position.
     *
     * @param  value  the long value to write.
     * @see #writeByte
     */
    public final void writeLong(long value) {
        ensureCapacity(8);

        writeByte((int) (value >>> 56));
        writeByte((int) (value >>> 48));
        writeByte((int) (value >>> 40));
        writeByte((int) (value >>> 32));
        writeByte((int) (value >>> 24));
        writeByte((int) (value >>> 16));
        writeByte((int) (value >>> 8));
        writeByte((int) value);
    }

    /**
     * Writes the given float value at the specified index.
     *
     * @param  index  the index.
     * @param  value  the float value to write.
     * @throws IndexOutOfBoundsException  if index is out-of-bounds.
     * @see #writeInt
     */
    public final void writeFloat(int index, float value) {
        // floatToIntBits folds every NaN into one canonical bit pattern, so NaN payloads do not
        // round-trip.
        writeInt(index, Float.floatToIntBits(value));
    }

    /**
     * Writes the given float value at the actual write cursor position.
     *
     * @param  value  a float value.
     * @see #writeInt
     */
    public final void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    /**
     * Writes the given double value at the specified index.
     *
     * @param  index  the index.
     * @param  value  the double value to write.
     * @throws IndexOutOfBoundsException  if index is out-of-bounds.
     * @see #writeLong
     */
    public final void writeDouble(int index, double value) {
        writeLong(index, Double.doubleToLongBits(value));
    }

    /**
     * Writes the given double value at the actual write cursor position.
     *
     * @param  value  the double value to write.
     * @see #writeLong
     */
    public final void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }

    /**
     * Writes specified bytes at the actual write cursor position.
     *
     * @param bytes          bytes to write.
     * @param offset         index of bytes where to start write.
     * @param length         number of bytes to write.
     * @throws NullPointerException if specified bytes is null.
     * @throws IllegalArgumentException if offset or length is negative.
     * @throws IndexOutOfBoundsException if offset + length is greater than bytes.length.
     */
    public final void writeBytes(byte[] bytes, int offset, int length) {
        if (bytes == null)
            throw new NullPointerException("bytes is null");
        if (offset < 0)
            throw new IllegalArgumentException("offset is negative");
        if (length < 0)
            throw new IllegalArgumentException("length is negative");
        // The sum can overflow int for very large offset and length; System.arraycopy still
        // catches out-of-range access in that case.
        if (offset + length > bytes.length)
            throw new IndexOutOfBoundsException("access outside array bounds");

        // A zero-length write skips the capacity check and leaves the array untouched.
        if (length > 0) {
            ensureCapacity(length);
            System.arraycopy(bytes, offset, array, writeIndex, length);
            writeIndex += length;
        }
    }

    /**
     * Writes all readable bytes from other byte array at the actual write cursor position.
     *
     * @param barray   other byte array to write from.
     * @throws NullPointerException if specified byte array is null.
     */
    public final void writeBytes(ByteArray barray) {
        if (barray == null)
            throw new NullPointerException("barray is null");

        // Reads the other array's fields directly and leaves its readIndex unchanged, so the
        // source bytes are copied, not consumed.
        writeBytes(barray.array, barray.readIndex, barray.getReadableBytes());
    }

    /**
     * Writes the given 7-bit encoded integer value at the actual write cursor position.
     *
     * @param  value  the 7-bit encoded integer value to write.
     * @throws IllegalArgumentException if specified value is negative.
     */
    public final void write7bitInt(int value) {
        // Little-endian base-128: each byte carries 7 bits, lowest group first, and the high bit
        // 0x80 means another byte follows; for example 300 is written as AC 02.
        if (value < 0)
            throw new IllegalArgumentException("value is negative");

        int i = value;
        int b1 = i & 0x7F;
        i >>= 7;
        if (i == 0) {
            writeByte(b1);
            return;
        } else {
            writeByte(b1 | 0x80);
        }
        int b2 = i & 0x7F;
        i >>= 7;
        if (i == 0) {
            writeByte(b2);
            return;
        } else {
            writeByte(b2 | 0x80);
        }
        int b3 = i & 0x7F;
        i >>= 7;
        if (i == 0) {
            writeByte(b3);
            return;
        } else {
            writeByte(b3 | 0x80);
        }
        int b4 = i & 0x7F;
        i >>= 7;
        if (i == 0) {
            writeByte(b4);
            return;
        } else {
            writeByte(b4 | 0x80);
        }
        // After four 7-bit groups only 3 bits of a non-negative int remain, so the fifth byte is
        // at most 0x07 and has no continuation bit.
        int b5 = i & 0x07;
        writeByte(b5);
    }

    /**
     * Writes the given bytes at the actual write cursor position,
     * preceded by their length in 7-bit format.
     *
     * @param  bytes  the bytes to write.
     * @throws NullPointerException if specified bytes is null.
     */
    public final void write7bitBytes(byte[] bytes) {
        if (bytes == null)
            throw new NullPointerException("bytes is null");

        int length = bytes.length;
        // The length prefix counts UTF-8 bytes when used by write7bitString, not characters.
        write7bitInt(length);
        if (length > 0)
            writeBytes(bytes, 0, length);
    }

    /**
     * Writes the given 7-bit string at the actual write cursor position.
     * Length and string are encoded in UTF-8 with 7-bit format.
     *
     * @param  str  the string to write.
     * @throws NullPointerException if specified string is null.
     */
    public final void write7bitString(String str) {
        if (str == null)
            throw new NullPointerException("str is null");

        write7bitBytes(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the number of bytes this byte array can read.
     *
     * @return number of readable bytes.
     */
    public final int getReadableBytes() {
        return writeIndex - readIndex;
    }

    /**
     * Checks whether this byte array can read (readIndex &lt; writeIndex).
     *
     * @return whether readable or not.
     */
    public final boolean isReadable() {
        if (getReadableBytes() > 0)
            return true;
        else
            return false;
    }

    /**
     * Gets the byte at the specified index.
     *
     * @param  index  the index: 0 &lt;= index &lt; length of array.
     * @return a byte value from 0 to 255.
     * @throws IndexOutOfBoundsException  if index is out-of-bounds.
     */
    public final int readByte(int index) {
        // Indexed reads may see bytes beyond writeIndex, up to capacity, including stale bytes
        // left there after clear.
        if (index >= 0 && index < getCapacity())
            return array[index] & 0xFF;
        else
            throw new IndexOutOfBoundsException("index is out-of-bounds");
    }

    /**
     * Gets the byte at the read cursor position.
     *
     * @return a byte value from 0 to 255.
     * @throws IndexOutOfBoundsException  if readIndex exceeds writeIndex.
     */
    public final int readByte() {
        // Fails when no readable byte is left, without moving readIndex.
        int readPos = readIndex + 1;
        if (readPos <= writeIndex) {
            int result = array[readIndex] & 0xFF;
            readIndex += 1;

            return result;
        }
        else
            throw new IndexOutOfBoundsException("readIndex + 1 exceeds writeIndex");
    }

    /**
     * Gets the short value at specified index.
     *
     * @param  index  the index.
     * @return the short value.
     * @throws IndexOutOfBoundsException  if index is out-of-bounds.
     * @see #readByte
     */
    public final short readShort(int index) {
        // The cast keeps the low 16 bits as a signed short, so bytes FF FF read back as -1.
        return (short) ((readByte(index) << 8) | readByte(index + 1));
    }

    /**
     * Gets the short value at the read cursor position.
     *
     * @return the short value.
     * @see #readByte
     */
    public final short readShort() {
        // Java evaluates operands left to right, so the first byte read becomes the high byte,
        // matching writeShort.
        return (short) ((readByte() << 8) | readByte());
    }

    /**
     * Gets the integer at the specified index.
     *
     * @param  index  the index.
     * @return the integer value.
     * @throws IndexOutOfBoundsException  if index is out-of-bounds.
     * @see #readByte
     */
    public final int readInt(int index) {
        // Each readByte result is 0..255, so the OR cannot be corrupted by sign extension.
        return readByte(index) << 24 | readByte(index + 1) << 16 | readByte(index + 2) << 8 | readByte(index + 3);
    }

    /**
     * Gets the integer value at the read cursor position.
     *
     * @return the integer value.
     * @see #readByte
     */
    public final int readInt() {
        // If fewer than 4 bytes are readable, the exception comes after the earlier bytes were
        // consumed, leaving readIndex partly advanced.
        return readByte() << 24 | readByte() << 16 | readByte() << 8 | readByte();
    }

    /**
     * Gets the long value at the specified offset.
     *
     * @param  index  the index.
     * @return the long value.
     * @throws IndexOutOfBoundsException  if index is out-of-bounds.
     * @see #readByte
     */
    public final long readLong(int index) {
        // Each byte is widened to long before shifting; an int shift of 56 would be taken mod 32.
        return (long) readByte(index) << 56 | (long) readByte(index + 1) << 48 | (long) readByte(index + 2) << 40 | (long) readByte(index + 3) << 32 |
               (long) readByte(index + 4) << 24 | (long) readByte(index + 5) << 16 | (long) readByte(index + 6) << 8 | (long) readByte(index + 7);
    }

	/**
     * Gets the long value at the read cursor position.
     *
     * @return the long value.
     * @see #readByte
     */
    public final long readLong() {
        return (long) readByte() << 56 | (long) readByte() << 48 | (long) readByte() << 40 | (long) readByte() << 32 |
               (long) readByte() << 24 | (long) readByte() << 16 | (long) readByte() << 8 | (long) readByte();
    }

    /**
     * Gets the float value at the specified offset.
     *
     * @param  index  the index.
     * @return the float value.
     * @throws IndexOutOfBoundsException  if index is out-of-bounds.
     * @see #readInt
     */
    public final float readFloat(int index) {
        return Float.intBitsToFloat(readInt(index));
    }

    /**
     * Gets the float value at the read cursor position.
     *
     * @return the float value.
     * @see #readInt
     */
    public final float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Gets the double value at the specified index.
     *
     * @param  index  the index.
     * @return the double value.
     * @throws IndexOutOfBoundsException  when index is out-of-bounds.
     * @see #readLong
     */
    public final double readDouble(int index) {
        return Double.longBitsToDouble(readLong(index));
    }

	/**
     * Gets the double value at the read cursor position.
     *
     * @return the double value.
     * @see #readLong
     */
    public final double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Read specified length of byte array from given index and append it at given offset position.
     *
     * @param index          index of byte array to read.
     * @param bytes          bytes from output.
     * @param offset         index of bytes where to start append.
     * @param length         number of bytes to read.
     * @throws NullPointerException if specified bytes is null.
     * @throws IllegalArgumentException if offset or length is negative.
     * @throws IndexOutOfBoundsException if offset + length is greater than bytes.length or index + length is greater than array capacity.
     */

    public final void readBytes(int index, byte[] bytes, int offset, int length) {
        if (bytes == null)
            throw new NullPointerException("bytes is null");
        if (offset < 0)
            throw new IllegalArgumentException("offset is negative");
        if (length < 0)
            throw new IllegalArgumentException("length is negative");
        if (offset + length > bytes.length)
            throw new IndexOutOfBoundsException("offset + length exceeds bytes capacity");
        // A negative index is not checked here; System.arraycopy rejects it.
        if (index + length > getCapacity())
            throw new IndexOutOfBoundsException("index + length exceeds array capacity");

        System.arraycopy(array, index, bytes, offset, length);
    }

    /**
     * Read specified length of array at actual read cursor position.
     *
     * @param bytes     bytes from output.
     * @param offset    index of bytes where to start append.
     * @param length    number of bytes to read.
     * @throws NullPointerException if specified bytes is null.
     * @throws IllegalArgumentException if offset or length is negative.
     * @throws IndexOutOfBoundsException if offset + length is greater than bytes.length or readIndex + length is greater than writeIndex.
     */
    public final void readBytes(byte[] bytes, int offset, int length) {
        if (bytes == null)
            throw new NullPointerException("bytes is null");
        if (offset < 0)
            throw new IllegalArgumentException("offset is negative");
        if (length < 0)
            throw new IllegalArgumentException("length is negative");
        if (offset + length > bytes.length)
            throw new IndexOutOfBoundsException("offset + length exceeds bytes capacity");
        // Unlike the indexed form, this is limited to the readable bytes, not to capacity.
        if (readIndex + length > writeIndex)
            throw new IndexOutOfBoundsException("readIndex + length exceeds writeIndex");

        System.arraycopy(array, readIndex, bytes, offset, length);
        readIndex += length;
    }

    /**
     * Gets the 7-bit encoded integer value at the actual read cursor position.
     *
     * @return  the decoded integer value.
     */
    public final int read7bitInt() {
        byte b1 = (byte) readByte();
        // Mirror of write7bitInt: a byte read back as a non-negative Java byte has no continuation
        // bit and ends the value.
        int result = (b1 & 0x7F);
        if (b1 >= 0)
            return result;
        byte b2 = (byte) readByte();
        result |= (b2 & 0x7F) << 7;
        if (b2 >= 0)
            return result;
        byte b3 = (byte) readByte();
        result |= (b3 & 0x7F) << 14;
        if (b3 >= 0)
            return result;
        byte b4 = (byte) readByte();
        result |= (b4 & 0x7F) << 21;
        if (b4 >= 0)
            return result;
        byte b5 = (byte) readByte();
        // Only 3 bits of the fifth byte are used, so higher bits in that byte are dropped silently
        // and at most 5 bytes are ever read.
        result |= (b5 & 0x07) << 28;
        return result;
    }

    /**
     * Gets the 7-bit encoded byte array at the actual read cursor position.
     *
     * @return the decoded byte array.
     */
    public final byte[] read7bitBytes() {
        int length = read7bitInt();
        // The length comes from the input, so it is checked against what is readable before that
        // many bytes are allocated.
        if (length > getReadableBytes())
            throw new IndexOutOfBoundsException("readIndex + length exceeds writeIndex");
        byte[] result = new byte[length];
        if (length > 0)
            readBytes(result, 0, length);

        return result;
    }

    /**
     * Gets the 7-bit encoded string at the actual read cursor position.
     *
     * @return the decoded string.
     * @see #read7bitInt
     */
    public final String read7bitString() {
        byte[] bytes = read7bitBytes();
        // Malformed UTF-8 sequences are replaced, not rejected, by this String constructor.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Returns a ByteBuffer containing the readable byte array in this ByteArray.
     *
     * @return a ByteBuffer containing the readable byte array in this ByteArray.
     */
    public final ByteBuffer toByteBuffer() {
        int size = getReadableBytes();
        // The buffer shares this array, so changes through either show in both; its position is
        // readIndex and its limit is writeIndex.
        return ByteBuffer.wrap(array, readIndex, size);
    }

    /**
     * Returns a new byte array containing all readable bytes.
     *
     * @return a new array containing all readable bytes.
     */
    public final byte[] toBytes() {
        int size = getReadableBytes();
        byte[] result = new byte[size];
        // Copies without moving readIndex, so the same bytes stay readable.
        System.arraycopy(array, readIndex, result, 0, size);

        return result;
    }

    /**
     * Returns a string representation of this byte array using {@code UTF-8} charset.
     *
     * @return a string representation of this byte array using {@code UTF-8} charset.
     */
    @Override
    public final String toString() {
        return toString(StandardCharsets.UTF_8);
    }

    /**
     * Returns a string representation of this readable byte array using specified charset.
     *
     * @param charset   the charset.
     * @return a string representation of this byte array using specified charset.
     * @throws NullPointerException if specified charset is null.
     */
    public final String toString(Charset charset) {
        if (charset == null)
            throw new NullPointerException("charset is null");

        int size = getReadableBytes();
        return new String(array, readIndex, size, charset);
    }

    /**
     * Writes readable bytes on output stream.
     *
     * @param output    output stream.
     *
     * @throws NullPointerException if specified output stream is null.
     * @throws IOException if an I/O error occurs writing.
     */
    public final void writeToStream(OutputStream output) throws IOException {
        if (output == null)
            throw new NullPointerException("output stream is null");

        int size = getReadableBytes();
        // Writes the readable bytes but does not consume them; readIndex is unchanged.
        output.write(array, readIndex, size);
    }

    /**
     * Ensure byte capacity to write size of bytes.
     *
     * @param size   number of bytes to write.
     */
    private void ensureCapacity(int size) {
        int oldCapacity = array.length;
        // Grows only when writeIndex + size passes capacity; for example capacity 10, writeIndex 9
        // and size 4 give minGrowth 3.
        int minGrowth = writeIndex + size - oldCapacity;
        if (minGrowth > 0) {
            // Prefers growing by half the current size, so capacity 10 grows to 15; a
            // zero-capacity array grows by exactly minGrowth.
            int prefGrowth = oldCapacity >> 1;
            array = Arrays.copyOf(array, newCapacity(oldCapacity, minGrowth, prefGrowth));
        }
    }

    /**
     * Returns a capacity at least as large as the given minimum capacity.
     * Returns the current capacity increased by the larger of the minimum
     * and the preferred growth if that suffices.
     * Will not return a capacity greater than MAX_ARRAY_SIZE unless
     * the given minimum capacity is greater than MAX_ARRAY_SIZE.
     *
     * @param oldCapacity   current capacity.
     * @param minGrowth     minimum size required.
     * @param prefGrowth    preferred size.
     * @return             new array capacity.
     * @throws OutOfMemoryError if minimum capacity exceeds integer bounds.
     */
    static int newCapacity(int oldCapacity, int minGrowth, int prefGrowth) {
        int prefCapacity = oldCapacity + Math.max(minGrowth, prefGrowth);
        // A non-positive result means the int sum overflowed.
        if (prefCapacity > 0 && prefCapacity <= (MAX_ARRAY_SIZE)) {
            return prefCapacity;
        } else {
            return hugeCapacity(oldCapacity, minGrowth);
        }
    }

    private static int hugeCapacity(int oldCapacity, int minGrowth) {
        int minCapacity = oldCapacity + minGrowth;
        if (minCapacity < 0) { // overflow.
            throw new OutOfMemoryError("Required array length " + oldCapacity + " + " + minGrowth + " is too large");
        }
        // A required size above MAX_ARRAY_SIZE that still fits in int is returned as is, and the
        // allocation itself may then fail.
        return (minCapacity <= MAX_ARRAY_SIZE) ? MAX_ARRAY_SIZE : minCapacity;
    }

    /**
     * The maximum size of array to allocate.
     * Some VMs reserve some header words in an array.
     * Attempts to allocate larger arrays may result in
     * OutOfMemoryError: Requested array size exceeds VM limit.
     */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

} // end class ByteArray
