/*
 * Checks the wire form of Message. toBuffer(threshold) writes a 7-bit length prefix followed by
 * the message, and fromBuffer rebuilds the message from what comes after that prefix. wire() does
 * the same length check a reader does, so round trips made through it also check the framing. The
 * tests cover every section alone and together, with and without compression, and relaying a
 * decoded message unchanged. They also check error handling for bad input, typed getter
 * conversions, null removal, property copying and valueOf.
 */
package cl.mivavel.lib.message;

import static org.junit.jupiter.api.Assertions.*;

import cl.mivavel.lib.util.Buffers;
import cl.mivavel.lib.util.ByteArray;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * All of these tests build their messages in memory; none of them opens a socket.
 */
class MessageTest {

    /** A plain class Kryo writes by its fields (no Serializable hooks). */
    public static class Order implements Serializable {
        private static final long serialVersionUID = 1L;
        String id;
        int qty;
        List<String> items = new ArrayList<>();
    }

    /** Wire form: strips the varint length as ReadHandler.parse does, checking it matches. */
    static Message wire(Message m, int threshold) throws Exception {
        ByteBuffer buf = m.toBuffer(threshold);
        // The prefix counts only the bytes after it, so it must equal what remains in the buffer.
        int len = Buffers.read7bitInt(buf);
        assertEquals(buf.remaining(), len, "length prefix");
        Message r = new Message();
        r.fromBuffer(buf);
        // fromBuffer must consume every byte, so a section read too short would show up here.
        assertFalse(buf.hasRemaining());
        return r;
    }

    /**
     * The text repeats the seven letters a to g; text(9) is "abcdefgab". Repeating text compresses
     * well, which the size checks rely on.
     */
    static String text(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append((char) ('a' + i % 7));
        return sb.toString();
    }

    @Test
    void propertiesLabelsStatusAndBodiesSurviveTheWire() throws Exception {
        // Threshold 0 sends everything plain. At 100, the 305-char text and the 500 bytes are
        // large enough to be compressed.
        for (int threshold : new int[] { 0, 100 }) {
            Message m = new Message(Message.Type.Reply);
            m.setStatus(-7);
            m.putLabel(Message.Label.ServiceName, "svc");
            // A non-ASCII label value shows that label strings survive encoding and decoding.
            m.putLabel(Message.Label.UniqueID, "ñandú-1");
            m.setText("hola " + text(300));
            byte[] bytes = text(500).getBytes();
            m.setBytes(bytes);
            Order order = new Order();
            order.id = "A1";
            order.qty = 3;
            order.items.add("x");
            m.setObject(order);
            m.putText("s", "texto");
            m.putInteger("i", -5);
            m.putLong("l", Long.MIN_VALUE);
            m.putShort("sh", (short) -300);
            m.putByte("b", (byte) -2);
            m.putDouble("d", 1.5);
            m.putFloat("f", -2.25f);
            m.putBoolean("t", true);
            m.putBigDecimal("bd", new BigDecimal("-12345678901234567890.125"));
            m.putBigInteger("bi", new BigInteger("-98765432109876543210"));
            m.putBytes("ba", new byte[] { 0, -1, 127 });
            m.putDate("dt", new Date(1_700_000_000_123L));
            m.putObject("o", new ArrayList<>(List.of("p", "q")));

            Message r = wire(m, threshold);
            assertEquals(Message.Type.Reply, r.getType());
            assertEquals(-7, r.getStatus());
            assertEquals("svc", r.getLabel(Message.Label.ServiceName));
            assertEquals("ñandú-1", r.getLabel(Message.Label.UniqueID));
            // Only the two labels that were put come back, so nothing else gets added on the way.
            assertEquals(2, r.getLabelKeys().size());
            assertEquals("hola " + text(300), r.getText());
            assertArrayEquals(bytes, r.getBytes());
            Order o = r.getObject(Order.class);
            assertEquals("A1", o.id);
            assertEquals(3, o.qty);
            assertEquals(List.of("x"), o.items);
            assertEquals("texto", r.getText("s"));
            assertEquals(-5, r.getInteger("i"));
            assertEquals(Long.MIN_VALUE, r.getLong("l"));
            assertEquals((short) -300, r.getShort("sh"));
            assertEquals((byte) -2, r.getByte("b"));
            assertEquals(1.5, r.getDouble("d"));
            assertEquals(-2.25f, r.getFloat("f"));
            assertTrue(r.getBoolean("t"));
            assertEquals(new BigDecimal("-12345678901234567890.125"), r.getBigDecimal("bd"));
            assertEquals(new BigInteger("-98765432109876543210"), r.getBigInteger("bi"));
            assertArrayEquals(new byte[] { 0, -1, 127 }, r.getBytes("ba"));
            assertEquals(new Date(1_700_000_000_123L), r.getDate("dt"));
            assertEquals(List.of("p", "q"), r.getObject("o", ArrayList.class));
            // The stored types survive as well as the values; the thirteen properties put above
            // all come back.
            assertEquals(PropertyType.SHORT, r.getPropertyType("sh"));
            assertEquals(PropertyType.OBJECT, r.getPropertyType("o"));
            assertEquals(13, r.getPropertyNames().size());
        }
    }

    @Test
    void compressionOnlyAtOrAboveThresholdAndRelayedUnchanged() throws Exception {
        Message m = new Message(text(2000));
        // The same 2000-char body is encoded with thresholds 99 and 100, and the second must be
        // under a quarter of the first's size.
        int plain = m.toBuffer(99).remaining();
        int packed = m.toBuffer(100).remaining();
        assertTrue(packed < plain / 4, packed + " vs " + plain);
        // a body just under the threshold is left alone
        assertEquals(new Message(text(99)).toBuffer(0).remaining(), new Message(text(99)).toBuffer(100).remaining());
        // A 100-char body reaches threshold 100, so its size differs from the plain encoding.
        assertNotEquals(new Message(text(100)).toBuffer(0).remaining(), new Message(text(100)).toBuffer(100).remaining());

        // a relay re-sends what it received without decoding: compressed parts stay compressed
        Message body = new Message(text(2000).getBytes());
        body.setText(text(1000));
        body.setObject(text(3000));
        // Once decoded, the message is encoded again with threshold 0. Its three bodies of 6000
        // chars still take under 1000 bytes, so the compressed parts were kept as received.
        Message once = wire(body, 100);
        int size = once.toBuffer(0).remaining();
        Message twice = wire(once, 0);
        assertTrue(size < 1000, "relayed size " + size);
        // Reading the relayed copy still decompresses each body correctly.
        assertEquals(text(1000), twice.getText());
        assertArrayEquals(text(2000).getBytes(), twice.getBytes());
        assertEquals(text(3000), twice.getObject(String.class));
    }

    @Test
    void lengthPrefixForEverySizeClass() throws Exception {
        // 1 to 4 byte prefixes (size < 0x80, < 0x4000, < 0x200000, < 0x10000000)
        for (int n : new int[] { 0, 1, 124, 125, 300, 16379, 16380, 2097146, 2097147 }) {
            Message m = new Message(new byte[n]);
            Message r = wire(m, 0);
            assertEquals(n, r.getBytes().length, "n=" + n);
        }
    }

    @Test
    void sectionsMayEndAnywhere() throws Exception {
        // only the header
        Message r = wire(new Message(Message.Type.PollEnq), 0);
        assertEquals(Message.Type.PollEnq, r.getType());
        // A header-only message has no status on the wire and reads back as SUCCESS, with no text
        // and no properties.
        assertEquals(Message.SUCCESS, r.getStatus());
        assertNull(r.getText());
        assertTrue(r.getPropertyNames().isEmpty());
        // a status and nothing else
        Message e = new Message(Message.Type.Reply);
        e.setStatus(Message.ERROR);
        assertEquals(Message.ERROR, wire(e, 0).getStatus());
        // each body alone
        assertEquals("t", wire(new Message("t"), 0).getText());
        assertEquals(1, wire(new Message(new byte[1]), 0).getBytes().length);
        assertEquals(7, wire(new Message(Integer.valueOf(7)), 0).getObject(Integer.class));
        // labels and nothing else
        Message l = new Message(Message.Type.Connect);
        l.putLabel(Message.Label.SwitchName, "sw");
        assertEquals("sw", wire(l, 0).getLabel(Message.Label.SwitchName));
        // properties right after the header, then relayed as received
        Message p = new Message(Message.Type.Multicast);
        p.putText("k", "v");
        // Properties placed straight after the header are relayed twice without loss, and the
        // absent byte body stays null.
        Message rp = wire(wire(p, 0), 0);
        assertEquals("v", rp.getText("k"));
        assertNull(rp.getBytes());
        // an empty text and empty bytes are bodies, not absent
        Message empty = new Message("");
        empty.setBytes(new byte[0]);
        Message re = wire(empty, 0);
        // An empty text and an empty array read back as empty values, not as null.
        assertEquals("", re.getText());
        assertEquals(0, re.getBytes().length);
    }

    @Test
    void badWireInputIsRejected() {
        Message m = new Message();
        // A buffer holding one byte alone is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> m.fromBuffer(ByteBuffer.wrap(new byte[] { 63 })));
        // label code past the enum
        ByteArray a = new ByteArray(8);
        a.writeByte(Message.Type.Request.getCode());
        // Label codes are ordinals, so values().length is one past the last label.
        a.writeByte(Message.Label.values().length);
        a.write7bitString("x");
        assertThrows(IllegalArgumentException.class, () -> m.fromBuffer(a.toByteBuffer()));
        // an unknown property type mark fails when the properties are first read
        ByteArray p = new ByteArray(8);
        p.writeByte(Message.Type.Request.getCode());
        p.writeByte(0xff);
        p.write7bitString("k");
        // The 0xff mark gets past fromBuffer because the properties stay undecoded until a getter
        // needs them.
        assertDoesNotThrow(() -> m.fromBuffer(p.toByteBuffer()));
        assertThrows(IllegalArgumentException.class, () -> m.getText("k"));
    }

    @Test
    void typedGettersConvertOrFail() {
        Message m = new Message();
        m.putText("n", "42");
        m.putText("x", "4x");
        m.putInteger("i", 300);
        m.putDate("d", new Date(0));
        assertEquals(42, m.getInteger("n"));
        assertEquals(42L, m.getLong("n"));
        assertEquals(new BigDecimal("42"), m.getBigDecimal("n"));
        // Narrowing 300 to a byte keeps its low eight bits: 300 - 256 = 44.
        assertEquals((byte) 44, m.getByte("i"));
        assertEquals(300.0, m.getDouble("i"));
        assertFalse(m.getBoolean("n"));
        assertNull(m.getInteger("missing"));
        NumberFormatException nfe = assertThrows(NumberFormatException.class, () -> m.getInteger("x"));
        // The failing property's name appears in brackets in the exception message.
        assertTrue(nfe.getMessage().contains("[x]"), nfe.getMessage());
        // A date, an integer and a byte array do not convert into each other, so these getters
        // throw ClassCastException.
        assertThrows(ClassCastException.class, () -> m.getLong("d"));
        assertThrows(ClassCastException.class, () -> m.getDate("i"));
        assertThrows(ClassCastException.class, () -> m.getBytes("i"));
        // null removes
        m.putText("n", null);
        assertFalse(m.hasProperty("n"));
        m.putLabel(Message.Label.Originator, "o");
        m.putLabel(Message.Label.Originator, null);
        assertFalse(m.hasLabel(Message.Label.Originator));
    }

    @Test
    void putPropertiesCopiesTheMap() throws Exception {
        Message src = wire(withProp("a", "1"), 0);
        Message dst = new Message();
        // dst gets its own copy of the map, so adding "b" to dst leaves src unchanged.
        dst.putProperties(src);
        dst.putText("b", "2");
        assertFalse(src.hasProperty("b"));
        Message more = withProp("a", "9");
        // Copied values replace existing ones: "a" was 9 and becomes 1.
        more.putProperties(src);
        assertEquals("1", more.getText("a"));
    }

    @Test
    void valueOfWrapsByType() {
        Message m = new Message();
        // A Message is returned as the same instance; a String becomes the text body, a byte array
        // the bytes body, and any other object the object body.
        assertSame(m, Message.valueOf(m));
        assertEquals("t", Message.valueOf("t").getText());
        assertArrayEquals(new byte[] { 1 }, Message.valueOf(new byte[] { 1 }).getBytes());
        assertEquals(Arrays.asList(1, 2), Message.valueOf(new ArrayList<>(List.of(1, 2))).getObject(ArrayList.class));
    }

    private static Message withProp(String k, String v) {
        Message m = new Message();
        m.putText(k, v);
        return m;
    }
}
