package cl.mivavel.lib.util;

/**
 * Base64 encoding methods.
 * 
 */
public final class Base64 {

    private Base64() {} // never construct instances of this class

    /**
     * Encodes bytes with the basic Base64 alphabet, with padding.
     * 
     * @param bytes         bytes to encode, cannot be null.
     * @return              encoded string.
     * @throws NullPointerException if specified bytes is null.
     */
    public static String encodeBasic(byte[] bytes) {
        // Output length is 4 * ceil(n / 3): 5 bytes give 8 characters, the last one '='. An empty
        // array gives an empty string.
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

} // end class Base64
