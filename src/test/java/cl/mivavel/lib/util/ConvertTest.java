/*
 * Exercises Convert: gzip compression of whole arrays and of offset/length ranges, including
 * bounds and corrupt-input failures, hex encoding and decoding, and joining an exception's cause
 * chain into one message.
 */
package cl.mivavel.lib.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ConvertTest {

    @Test
    void gzipRoundTripWholeAndRange() {
        // 2000 bytes of a repeated ten-byte pattern, so gzip must shrink them below a quarter.
        byte[] data = "abcabcabc-".repeat(200).getBytes(StandardCharsets.UTF_8);
        byte[] gz = Convert.compressBytes(data);
        assertTrue(gz.length < data.length / 4);
        // Output is real gzip, starting with the magic bytes 1f 8b.
        assertEquals(0x1f, gz[0] & 0xff); // gzip magic
        assertEquals(0x8b, gz[1] & 0xff);
        assertArrayEquals(data, Convert.uncompressBytes(gz));
        // a range of a larger array
        byte[] framed = new byte[gz.length + 7];
        System.arraycopy(gz, 0, framed, 3, gz.length);
        assertArrayEquals(data, Convert.uncompressBytes(framed, 3, gz.length));
        // Compresses only data[5..25).
        assertArrayEquals(Arrays.copyOfRange(data, 5, 25),
                Convert.uncompressBytes(Convert.compressBytes(data, 5, 20)));
        assertArrayEquals(new byte[0], Convert.uncompressBytes(Convert.compressBytes(new byte[0])));
    }

    @Test
    void gzipErrors() {
        byte[] gz = Convert.compressBytes(new byte[10]);
        assertThrows(IndexOutOfBoundsException.class, () -> Convert.uncompressBytes(gz, -1, 2));
        // Offset 1 plus the full length overruns the array by one byte.
        assertThrows(IndexOutOfBoundsException.class, () -> Convert.uncompressBytes(gz, 1, gz.length));
        assertThrows(IndexOutOfBoundsException.class, () -> Convert.uncompressBytes(gz, 0, -1));
        assertThrows(IndexOutOfBoundsException.class, () -> Convert.compressBytes(gz, 1, gz.length));
        // Bytes that are not gzip fail as IllegalArgumentException, not as an IOException.
        assertThrows(IllegalArgumentException.class, () -> Convert.uncompressBytes(new byte[] { 1, 2, 3 }));
        // Dropping four bytes cuts the gzip trailer, which is rejected as well.
        assertThrows(IllegalArgumentException.class, () -> Convert.uncompressBytes(gz, 0, gz.length - 4));
        assertThrows(NullPointerException.class, () -> Convert.uncompressBytes(null));
    }

    @Test
    void hex() {
        byte[] b = { 0x00, 0x0f, (byte) 0xab, 0x7f, (byte) 0xff };
        assertEquals("000FAB7FFF", Convert.bytesToHexStr(b));
        assertArrayEquals("000FAB7FFF".getBytes(StandardCharsets.US_ASCII), Convert.bytesToHexBytes(b));
        // Decoding accepts any letter case, while encoding writes uppercase.
        assertArrayEquals(b, Convert.hexToBytes("000fAb7Ff" + "F"));
        assertEquals("", Convert.bytesToHexStr(new byte[0]));
        assertThrows(IllegalArgumentException.class, () -> Convert.hexToBytes("abc"));
        assertThrows(IllegalArgumentException.class, () -> Convert.hexToBytes("0g"));
        assertThrows(IllegalArgumentException.class, () -> Convert.hexToNibble('G'));
    }

    @Test
    void messagesJoinTheCauseChain() {
        Exception e = new IllegalStateException("top", new RuntimeException(new java.io.IOException("io")));
        // Messages are joined with ": ". The middle exception has no message of its own, so it
        // shows its cause's toString, java.io.IOException: io.
        assertEquals("top: java.io.IOException: io: io", Convert.getMessages(e));
        // With no message at all, the class name is used.
        assertEquals("java.lang.RuntimeException", Convert.getMessages(new RuntimeException()));
        assertEquals("null", Convert.getMessages(null));
    }
}
