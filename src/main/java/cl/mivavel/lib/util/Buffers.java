package cl.mivavel.lib.util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Formatter;

/**
 * Buffer resources class.
 */
public final class Buffers
{
	/**
	 * Constant empty ByteBuffer.
	 * Comes handy when you need to provide an empty ByteBuffer.
	 */
	public static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

	/**
	 * Reads an unsigned byte from current buffer.
	 *
	 * @param	buffer		the buffer ready for reading.
	 * @return 	an unsigned <i>byte</i> integer.
	 * @throws 	NullPointerException	if {@code buffer} is {@code null}.
	 * @throws 	BufferUnderflowException if no data are available.
	 * @see 	#readBytes(ByteBuffer, int)
	 * @see 	#readInt(ByteBuffer)
	 * @see 	#readShort(ByteBuffer)
	 * @see 	#readLong(ByteBuffer)
	 */
	public static int readByte (ByteBuffer buffer)
	{
		if (buffer == null)
			throw new NullPointerException("byte buffer is null");

		// The mask turns a negative byte into 0 to 255, for example 0xFF gives 255 rather than -1.
		return buffer.get() & 0xFF;
	}

	/**
	 * Reads a signed 16 bit value from current buffer.
	 *
	 * @param	buffer		the buffer ready for reading.
	 * @return 	a signed <i>short</i> integer.
	 * @throws 	NullPointerException	if {@code buffer} is {@code null}.
	 * @throws 	BufferUnderflowException if not enough data are available.
	 * @see 	#readBytes(ByteBuffer, int)
	 * @see 	#readByte(ByteBuffer)
	 * @see 	#readInt(ByteBuffer)
	 * @see 	#readLong(ByteBuffer)
	 */
	public static short readShort (ByteBuffer buffer)
	{
		if (buffer == null)
			throw new NullPointerException("byte buffer is null");

		// Bytes are big-endian, most significant first; the cast keeps the sign, so 0xFF 0xFE
		// gives -2.
		return (short) (
			((buffer.get() & 0xFF) << 8) |
			(buffer.get() & 0xFF));
	}

	/**
	 * Reads a signed 32 bit value from current buffer.
	 *
	 * @param	buffer		the buffer ready for reading.
	 * @return 	a signed <i>integer</i>.
	 * @throws 	NullPointerException	if {@code buffer} is {@code null}.
	 * @throws 	BufferUnderflowException if not enough data are available.
	 * @see 	#readBytes(ByteBuffer, int)
	 * @see 	#readByte(ByteBuffer)
	 * @see 	#readShort(ByteBuffer)
	 * @see 	#readLong(ByteBuffer)
	 */
	public static int readInt (ByteBuffer buffer)
	{
		if (buffer == null)
			throw new NullPointerException("byte buffer is null");

		// Big-endian; the top byte shifted by 24 carries the sign, so no extra cast is needed.
		return ((buffer.get() & 0xFF) << 24) |
			((buffer.get() & 0xFF) << 16) |
			((buffer.get() & 0xFF) << 8) |
			(buffer.get() & 0xFF);
	}

	/**
	 * Reads a signed 64 bit value from current buffer.
	 *
	 * @param	buffer		the buffer ready for reading.
	 * @return 	a signed <i>long</i>.
	 * @throws 	NullPointerException	if {@code buffer} is {@code null}.
	 * @throws 	BufferUnderflowException if not enough data are available.
	 * @see 	#readBytes(ByteBuffer, int)
	 * @see 	#readByte(ByteBuffer)
	 * @see 	#readShort(ByteBuffer)
	 * @see 	#readInt(ByteBuffer)
	 */
	public static long readLong (ByteBuffer buffer)
	{
		if (buffer == null)
			throw new NullPointerException("byte buffer is null");

		// Each byte is widened to long before shifting; an int shift by 32 or more would wrap and
		// corrupt the high half.
		return ((long) (buffer.get() & 0xFF) << 56) |
			((long) (buffer.get() & 0xFF) << 48) |
			((long) (buffer.get() & 0xFF) << 40) |
			((long) (buffer.get() & 0xFF) << 32) |
			((long) (buffer.get() & 0xFF) << 24) |
			((long) (buffer.get() & 0xFF) << 16) |
			((long) (buffer.get() & 0xFF) << 8)  |
			(buffer.get() & 0xFF);
	}

	/**
	 * Reads a double from current buffer.
	 *
	 * @param	buffer		the buffer ready for reading.
	 * @return 	a floating-point value.
	 * @throws 	NullPointerException	if {@code buffer} is {@code null}.
	 * @throws 	BufferUnderflowException if not enough data are available.
	 * @see 	#readBytes(ByteBuffer, int)
	 * @see 	#readLong(ByteBuffer)
	 */
	public static double readDouble (ByteBuffer buffer)
	{
		return Double.longBitsToDouble(readLong(buffer));
	}

	/**
	 * Reads a float from current buffer.
	 *
	 * @param	buffer		the buffer ready for reading.
	 * @return 	a floating-point value.
	 * @throws 	NullPointerException	if {@code buffer} is {@code null}.
	 * @throws 	BufferUnderflowException if not enough data are available.
	 * @see 	#readBytes(ByteBuffer, int)
	 * @see 	#readInt(ByteBuffer)
	 */
	public static float readFloat (ByteBuffer buffer)
	{
		return Float.intBitsToFloat(readInt(buffer));
	}

	/**
	 * Reads a sequence of bytes from current buffer.
	 *
	 * @param	buffer		the buffer ready for reading.
	 * @param	length		the number of bytes to read.
	 * @return 	the sequence of read bytes.
	 * @throws 	NullPointerException	if {@code buffer} is {@code null}.
	 * @throws 	IllegalArgumentException if {@code length < 0}.
	 * @throws 	BufferUnderflowException if not enough data are available.
	 */
	public static byte[] readBytes (ByteBuffer buffer, int length)
	{
		if (buffer == null)
			throw new NullPointerException("byte buffer is null");

		if (length < 0)
			throw new IllegalArgumentException("length is negative: " + length);

		// A length beyond the buffer's remaining bytes fails before that many bytes are allocated.
		if (length > buffer.remaining())
			throw new BufferUnderflowException();

		byte[] bytes = new byte[length];

		// A zero length returns an empty array without touching the buffer.
		if (length > 0)
			buffer.get(bytes, 0, length);

		return bytes;
	}

	/**
	 * Read 32-bit values encoded as variable length integers
	 * (these are encoded 7 bits per byte).
	 *
	 * @param	buffer		the buffer ready for reading.
	 * @return 	a signed <i>integer</i>.
	 * @throws 	NullPointerException	if {@code buffer} is {@code null}.
	 * @throws 	BufferUnderflowException if not enough data are available.
	 * @see 	#read7bitBytes(ByteBuffer)
	 * @see 	#read7bitString(ByteBuffer)
	 * @see 	#read7bitLong(ByteBuffer)
	 */
	public static int read7bitInt (ByteBuffer buffer)
	{
		if (buffer == null)
			throw new NullPointerException("byte buffer is null");

		int value = 0;
		// Little-endian groups of 7 bits, low group first; a byte with its high bit clear ends the
		// value, so 0xAC 0x02 gives 44 + 2*128 = 300. At most five bytes are read.
		for (int i=0; i < 32; i+=7)
		{
			byte next = buffer.get();
			// In the fifth byte only the low 4 bits fit in an int; higher bits shift out and are
			// lost.
			value |= ((next & 0x7f) << i);

			// A signed byte is non-negative exactly when its continuation bit is clear.
			if (next >= 0)
				break;
		}
		return value;
	}

	/**
	 * Read 64-bit values encoded as variable length integers
	 * (these are encoded 7 bits per byte).
	 *
	 * @param	buffer		the buffer ready for reading.
	 * @return 	a signed <i>long</i>.
	 * @throws 	NullPointerException	if {@code buffer} is {@code null}.
	 * @throws 	BufferUnderflowException if not enough data are available.
	 * @see 	#read7bitBytes(ByteBuffer)
	 * @see 	#read7bitString(ByteBuffer)
	 * @see 	#read7bitInt(ByteBuffer)
	 */
	public static long read7bitLong (ByteBuffer buffer)
	{
		if (buffer == null)
			throw new NullPointerException("byte buffer is null");

		long value = 0;
		// Reads at most ten bytes; the long cast keeps shifts of 32 and above from wrapping.
		for (int i=0; i < 64; i+=7)
		{
			byte next = buffer.get();
			value |= ((long) (next & 0x7f) << i);

			if (next >= 0)
				break;
		}
		return value;
	}

	/**
	 * Read a sequence of bytes encoded as a compressed 32-bit
	 * length prefixed string.
	 *
	 * @param	buffer		the buffer ready for reading.
	 * @return 	the read bytes.
	 * @throws 	NullPointerException	if {@code buffer} is {@code null}.
	 * @throws 	BufferUnderflowException if not enough data are available.
	 * @see 	#read7bitInt(ByteBuffer)
	 * @see 	#read7bitString(ByteBuffer)
	 * @see 	#read7bitLong(ByteBuffer)
	 */
	public static byte[] read7bitBytes (ByteBuffer buffer)
	{
		// The length is read first and must not be negative, else readBytes throws; a length
		// beyond the remaining bytes underflows.
		return readBytes(buffer, read7bitInt(buffer));
	}

	/**
	 * Read a string encoded as a compressed 32-bit length
	 * prefixed string.
	 *
	 * @param	buffer		the buffer ready for reading.
	 * @return 	the string obtained from reading the buffer.
	 * @throws 	NullPointerException	if {@code buffer} is {@code null}.
	 * @throws 	BufferUnderflowException if not enough data are available.
	 * @see 	#read7bitInt(ByteBuffer)
	 * @see 	#read7bitBytes(ByteBuffer)
	 * @see 	#read7bitLong(ByteBuffer)
	 */
	public static String read7bitString (ByteBuffer buffer)
	{
		byte[] bytes = read7bitBytes(buffer);
		// The bytes are always decoded as UTF-8 whatever the sender used.
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static final byte[] HEX_DIGITS =
	{
		'0', '1', '2', '3',
		'4', '5', '6', '7',
		'8', '9', 'A', 'B',
		'C', 'D', 'E', 'F',
	};

	/**
	 * Returns the trace of the specified byte array.
	 *
	 * @param	bytes		the byte array to trace.
	 * @param	offset      the offset within the array of the first byte.
	 * @param	length      the number of bytes to use.
	 * @param	inbound		{@code true} when the entity to trace is
				received; or {@code false} when is sent.
	 * @return	the trace representation of the specified byte array.
	 * @throws 	NullPointerException	if {@code bytes} is {@code null}.
	 * @throws 	IndexOutOfBoundsException 	if {@code offset} or
	 *			{@code length} are out of range.
	 * @see		#toTrace(ByteBuffer, boolean)
	 */
	public static String toTrace (byte[] bytes, int offset, int length, boolean inbound)
	{
		if (bytes == null)
			throw new NullPointerException("bytes is null");

		// The wrapped buffer covers just offset to offset plus length, and toTrace reads by
		// absolute index, so the array is only read.
		ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
		return toTrace(buffer, inbound);
	}

	/**
	 * Returns the trace of the remaining bytes of the specified byte
	 * buffer, without changing its position.
	 *
	 * @param	buffer		the buffer to trace.
	 * @param	inbound		{@code true} when the entity to trace is
				received; or {@code false} when is sent.
	 * @return	the trace representation of the specified {@code buffer}.
	 * @throws 	NullPointerException	if {@code buffer} is {@code null}.
	 * @see		#toTrace(byte[], int, int, boolean)
	 */
	public static String toTrace (ByteBuffer buffer, boolean inbound)
	{
		if (buffer == null)
			throw new NullPointerException("byte buffer is null");

		final StringBuilder hex = new StringBuilder(60);
		final StringBuilder asc = new StringBuilder(20);
		final StringBuilder buf = new StringBuilder(256);

		try (Formatter formatter = new Formatter(buf))
		{
			buf.append(inbound ? "Inbound" : "Outbound").append(" bytes:").append(buffer.remaining());

			int count = 0;
			int offset = 0;

			// Absolute get(i) leaves the buffer's position unchanged, so tracing does not consume
			// the data.
			for (int i = buffer.position(), limit = buffer.limit(); i < limit; ++i)
			{
				int b = buffer.get(i) & 0xFF;

				if (hex.length() > 0)
					hex.append(' ');

				hex.append((char) HEX_DIGITS[b >>> 4]);
				hex.append((char) HEX_DIGITS[b & 0x0F]);

				// The space is shown as a middle dot so it stays visible; printable ASCII from '!'
				// to '~' and bytes above 160 show as themselves.
				if (b == ' ')
					asc.append('\u00B7'); // middle dot marks a space
				else if ('!' <= b && b <= '~')
					asc.append((char) b);
				else if (160 < b)
					asc.append((char) b);
				else
					asc.append('\u00A4'); // marks a non-printable byte

				// Each line shows 20 bytes: hex pairs, two spaces, then the character column.
				if (++count == 20)
				{
					// The offset is printed in decimal padded to four digits, for example 0000,
					// 0020, 0040.
					formatter.format("%n%04d: ", offset);
					buf.append(hex);
					buf.append("  ");
					buf.append(asc);

					hex.setLength(0);
					asc.setLength(0);

					offset += 20;
					count = 0;
				}
			}

			if (count > 0)
			{
				formatter.format("%n%04d: ", offset);
				buf.append(hex);

				// A short last line is padded with " --" per missing byte so the character column
				// lines up with full lines; 7 leftover bytes add 13 fillers.
				while (++count <= 20)
					buf.append(" --");

				buf.append("  ");
				buf.append(asc);
			}

			// An empty buffer yields only the header line with a count of 0.
			return buf.toString();
		}
	}

	/**
	 * Disable the instantiation.
	 */
	private Buffers() {}
}
