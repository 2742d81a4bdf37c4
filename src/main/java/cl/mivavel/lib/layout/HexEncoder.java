package cl.mivavel.lib.layout;

import cl.mivavel.lib.util.Convert;

/**
 * Hexadecimal and padding helpers of the layout fields.
 * 
 */
final class HexEncoder {

    private HexEncoder() {} // never construct instances of this class

    /**
     * Encodes bytes as upper-case hexadecimal.
     */
    static String encode(byte[] bytes) {
        return Convert.bytesToHexStr(bytes);
    }

    /**
     * Pads a string at left with '0' up to the specified length.
     */
    static String pad(String str, int length) {
        // Longer strings are returned whole, never cut: pad("7", 3) gives "007", pad("ABC", 2)
        // gives "ABC".
        return "0".repeat(Math.max(0, length - str.length())) + str;
    }
}
