package cl.mivavel.lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ByteArrayTest {

    @Test
    void varintsWrittenByByteArrayReadByBoth() {
        int[] values = { 0, 1, 127, 128, 300, 16383, 16384, 2097151, 2097152, 268435455, 268435456, Integer.MAX_VALUE };
        ByteArray a = new ByteArray(0);
        for (int v : values)
            a.write7bitInt(v);
        ByteBuffer buf = a.toByteBuffer();
        for (int v : values) {
            assertEquals(v, a.read7bitInt());
            assertEquals(v, Buffers.read7bitInt(buf));
        }
        assertFalse(a.isReadable());
        assertFalse(buf.hasRemaining());

        ByteArray b = new ByteArray(4);
        b.write7bitInt(300);
        assertArrayEquals(new byte[] { (byte) 0xAC, 0x02 }, b.toBytes());
        assertThrows(IllegalArgumentException.class, () -> b.write7bitInt(-1));

        // strings and byte blocks carry their UTF-8 length
        b.clear();
        b.write7bitString("ñu");
        b.write7bitBytes(new byte[200]);
        assertEquals(1 + 3 + 2 + 200, b.getReadableBytes());
        ByteBuffer bb = b.toByteBuffer();
        assertEquals("ñu", Buffers.read7bitString(bb));
        assertEquals(200, Buffers.read7bitBytes(bb).length);
        assertEquals("ñu", b.read7bitString());
        assertEquals(200, b.read7bitBytes().length);

        // 64-bit varint (ten bytes at most)
        byte[] max = { -1, -1, -1, -1, -1, -1, -1, -1, 0x7f };
        assertEquals(Long.MAX_VALUE, Buffers.read7bitLong(ByteBuffer.wrap(max)));
        assertEquals(300L, Buffers.read7bitLong(ByteBuffer.wrap(new byte[] { (byte) 0xAC, 0x02 })));
        assertThrows(BufferUnderflowException.class, () -> Buffers.read7bitInt(ByteBuffer.wrap(new byte[] { (byte) 0x80 })));

        // a length prefix claiming more than is readable fails before the bytes are allocated
        byte[] claim = { -1, -1, -1, -1, 0x07, 1 };
        assertThrows(BufferUnderflowException.class, () -> Buffers.read7bitBytes(ByteBuffer.wrap(claim)));
        ByteArray c = new ByteArray(claim);
        assertThrows(IndexOutOfBoundsException.class, () -> c.read7bitBytes());
    }

    @Test
    void typedValuesAreBigEndianAtCursorAndIndex() {
        ByteArray a = new ByteArray(2);
        a.writeByte(0xfe);
        a.writeShort(-2);
        a.writeInt(0x01020304);
        a.writeLong(-3L);
        a.writeFloat(1.5f);
        a.writeDouble(-0.25);
        assertEquals(1 + 2 + 4 + 8 + 4 + 8, a.getReadableBytes());
        assertArrayEquals(new byte[] { (byte) 0xfe, (byte) 0xff, (byte) 0xfe, 1, 2, 3, 4 },
                java.util.Arrays.copyOf(a.toBytes(), 7));

        ByteBuffer buf = a.toByteBuffer();
        assertEquals(0xfe, Buffers.readByte(buf));
        assertEquals(-2, Buffers.readShort(buf));
        assertEquals(0x01020304, Buffers.readInt(buf));
        assertEquals(-3L, Buffers.readLong(buf));
        assertEquals(1.5f, Buffers.readFloat(buf));
        assertEquals(-0.25, Buffers.readDouble(buf));

        assertEquals(0xfe, a.readByte());
        assertEquals(-2, a.readShort());
        assertEquals(0x01020304, a.readInt());
        assertEquals(-3L, a.readLong());
        assertEquals(1.5f, a.readFloat());
        assertEquals(-0.25, a.readDouble());
        assertThrows(IndexOutOfBoundsException.class, a::readByte);

        // indexed forms do not move the cursors
        ByteArray c = new ByteArray(26);
        c.writeShort(0, 0x1234);
        c.writeInt(2, -5);
        c.writeLong(6, Long.MIN_VALUE + 1);
        c.writeFloat(14, -1f);
        c.writeDouble(18, 3.75);
        assertEquals(0, c.getWriteIndex());
        assertEquals(0x1234, c.readShort(0));
        assertEquals(-5, c.readInt(2));
        assertEquals(Long.MIN_VALUE + 1, c.readLong(6));
        assertEquals(-1f, c.readFloat(14));
        assertEquals(3.75, c.readDouble(18));
        assertEquals(0x12, c.readByte(0));
        assertThrows(IndexOutOfBoundsException.class, () -> c.writeInt(23, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> c.readByte(26));
    }

    @Test
    void blocksAndCursors() {
        ByteArray a = new ByteArray(new byte[] { 1, 2, 3, 4, 5 }, 1, 3);
        assertArrayEquals(new byte[] { 2, 3, 4 }, a.toBytes());
        ByteArray b = new ByteArray(1);
        b.writeBytes(new byte[] { 9, 8, 7 }, 1, 2);
        b.writeBytes(a);
        assertArrayEquals(new byte[] { 8, 7, 2, 3, 4 }, b.toBytes());
        byte[] out = new byte[4];
        b.readBytes(out, 1, 3);
        assertArrayEquals(new byte[] { 0, 8, 7, 2 }, out);
        assertEquals(2, b.getReadableBytes());
        b.readBytes(0, out, 0, 4);
        assertArrayEquals(new byte[] { 8, 7, 2, 3 }, out);
        assertThrows(IndexOutOfBoundsException.class, () -> b.readBytes(out, 0, 3));
        assertThrows(IndexOutOfBoundsException.class, () -> b.writeBytes(out, 2, 3));
        assertThrows(IllegalArgumentException.class, () -> b.setReadIndex(6));
        assertThrows(IllegalArgumentException.class, () -> b.setWriteIndex(2));
        assertThrows(IllegalArgumentException.class, () -> b.setReadWriteIndex(0, b.getCapacity() + 1));
        assertEquals(3, b.getReadIndex());

        ByteBuffer src = ByteBuffer.wrap(new byte[] { 1, 2, 3 });
        src.get();
        ByteArray c = new ByteArray(src);
        assertFalse(src.hasRemaining());
        assertEquals("\u0002\u0003", c.toString());
        assertThrows(IllegalArgumentException.class, () -> Buffers.readBytes(ByteBuffer.wrap(out), -1));
    }

    @Test
    void traceDump() {
        byte[] bytes = new byte[27];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) ('A' + i);
        bytes[1] = ' ';
        bytes[2] = 0x01;
        bytes[3] = (byte) 0xe1;
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        String nl = System.lineSeparator();
        String t = Buffers.toTrace(buf, false);
        assertEquals(0, buf.position());
        String[] lines = t.split(nl);
        assertEquals(3, lines.length, t);
        assertEquals("Outbound bytes:27", lines[0]);
        assertTrue(lines[1].startsWith("0000: 41 20 01 E1 45 "), lines[1]);
        assertTrue(lines[1].endsWith("  A\u00B7\u00A4\u00E1EFGHIJKLMNOPQRST"), lines[1]);
        assertEquals("0020: 55 56 57 58 59 5A 5B" + " --".repeat(13) + "  UVWXYZ[", lines[2]);
        assertEquals("Inbound bytes:3" + nl + "0000: 20 01 E1" + " --".repeat(17) + "  \u00B7\u00A4\u00E1",
                Buffers.toTrace(bytes, 1, 3, true));
        assertEquals("Inbound bytes:0", Buffers.toTrace(Buffers.EMPTY_BUFFER, true));
    }
}
