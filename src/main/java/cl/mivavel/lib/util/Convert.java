package cl.mivavel.lib.util;

import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Conversions methods for many common used types.
 * 
 */
public final class Convert {

    private Convert() {} // never construct instances of this class
    
    /**
     * Uncompress (inflates) using gzip method an array of bytes.
     * 
     * @param bytes         bytes to uncompress, cannot be null.
     * @return              array of uncompressed bytes.
     * @throws NullPointerException if specified bytes is null. 
     * @throws IllegalArgumentException if bytes were compressed invalidly.
     */
    public static byte[] uncompressBytes(byte[] bytes) {
        if (bytes == null)
            throw new NullPointerException("bytes is null");
        return uncompressBytes(bytes, 0, bytes.length);
    } // end uncompressBytes(byte[])

    /**
     * Uncompress (inflates) using gzip method an array of bytes.
     * 
     * @param bytes         bytes to uncompress, cannot be null.
     * @param offset        the starting index of bytes to begin uncompression.
     * @param length        number of bytes to uncompress; must be non-negative.
     * @return              array of uncompressed bytes.
     * @throws NullPointerException if specified bytes is null. 
     * @throws IllegalArgumentException if bytes were compressed invalidly.
     * @throws IndexOutOfBoundsException if {@code offset} is out of range
     *         (<code>offset &lt; 0 || offset &gt; bytes.length - length</code>).
     */
    public static byte[] uncompressBytes(byte[] bytes, int offset, int length) {
        if (bytes == null)
            throw new NullPointerException("bytes is null");
        
        // This stream's checking of offset and length is what gives the documented
        // IndexOutOfBoundsException.
        UByteArrayInputStream input = new UByteArrayInputStream(bytes, offset, length);
        // Starting size uses the whole input array length even when only part of it is
        // uncompressed; the output grows as needed.
        ByteArray output = new ByteArray(bytes.length * 3 / 2);
        try(GZIPInputStream gzip = new GZIPInputStream(input)) {
            byte[] buffer = new byte[8*1024];
            int readed;
            // read returns -1 only at end of stream; a zero-length read appends nothing.
            while ((readed = gzip.read(buffer)) != -1)
                output.writeBytes(buffer, 0, readed);
        }
        catch (IOException e) {
            // Corrupt or truncated gzip data shows up as IOException and is rethrown unchecked.
            throw new IllegalArgumentException("Error uncompressing bytes", e);
        }

        return output.toBytes();
    } // end uncompressBytes(byte[], int, int)
    
    /**
     * Compress (deflate) using gzip method an array of bytes.
     * 
     * @param bytes     bytes to compress, cannot be null.
     * @return          gzipped array of bytes.
     * @throws NullPointerException if specified bytes is null. 
     */
    public static byte[] compressBytes(byte[] bytes) {
        if (bytes == null)
            throw new NullPointerException("bytes is null");
        return compressBytes(bytes, 0, bytes.length);
    } // end compressBytes(byte[])

    /**
     * Compress (deflate) using gzip method an array of bytes.
     * 
     * @param bytes     bytes to compress, cannot be null.
     * @param offset    the starting index to begin compression.
     * @param length    number of bytes to compress; must be non-negative.
     * @return          gzipped array of bytes.
     * @throws NullPointerException if specified bytes is null. 
     * @throws IndexOutOfBoundsException if {@code offset} is out of range
     *         (<code>offset &lt; 0 || offset &gt; bytes.length - length</code>).
     */
    public static byte[] compressBytes(byte[] bytes, int offset, int length) {
        if (bytes == null)
            throw new NullPointerException("bytes is null");
        
        // The compressed size is unknown, so the input length is only a starting capacity.
        UByteArrayOutputStream output = new UByteArrayOutputStream(length);
        try(GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            // Closing the gzip stream at the end of try writes the trailer; the output is read
            // only after that close.
            gzip.write(bytes, offset, length);
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Error compressing bytes", e);
        }

        // Read after the try block so the bytes include the trailer written on close.
        return output.toByteArray();
    } // end compressBytes(byte[], int, int)
    
    /**
     * Remove spaces at right of specified string.
     * 
     * @param str   source string, cannot be null.
     * @return      resulting string.
     * @throws NullPointerException if specified string is null.
     */
    public static String rightTrim(String str) {
        if (str == null)
            throw new NullPointerException("str is null");
        int end = str.length();
        // Only the space character ' ' is removed; tabs and other whitespace stay.
        while (end > 0 && str.charAt(end - 1) == ' ')
            --end;
        // Returns the same instance when nothing was trimmed.
        if (end < str.length())
            return str.substring(0, end);
        else
            return str;
    } // end rightTrim(String)
    
    /**
     * Gets message and cause messages in a throwable.
     * <p>
     * Messages of the throwable and its causes are joined with {@code ": "}.
     * If there is no message in a throwable, it represents by toString() method.
     * For example:
     * 
     *  "This is the message: That is the cause message: java.lang.OtherException"
     * 
     * @param e throwable object.
     * @return String thats contains the main and cause message(s), or "null" if there is none.
     */
    public static String getMessages(Throwable e) {
        StringBuilder txt = new StringBuilder(128);
        // Walks the cause chain with no cycle check, so a Throwable that is its own cause at some
        // depth would loop forever.
        while (e != null) {
            if (txt.length() > 0)
                txt.append(": ");
            String msg = e.getMessage();
            // Falls back to toString, which usually gives the class name, so every level adds some
            // text.
            if (msg == null || msg.isEmpty())
                msg = e.toString();
            txt.append(msg);
            e = e.getCause();
        }
        if (txt.isEmpty())
            txt.append("null");
        
        return txt.toString();
    } // end getMessages(Throwable)
    
    /**
     * Gets corresponding hexadecimal string of specified bytes.
     * 
     * @param bytes bytes to represent in hexadecimal, cannot be null.
     * @return string thats contains the hexadecimal representation of bytes.
     * @throws NullPointerException if specified bytes is null. 
     */
    public static String bytesToHexStr(byte[] bytes) {
        if (bytes == null)
            throw new NullPointerException("bytes is null");
        
        int blen = bytes.length;
        StringBuilder result = new StringBuilder(2*blen);
        for (int i = 0; i < blen; i++) {
            int v = bytes[i] & 0xFF;
            // Upper-case digits; for example byte 0xAB gives 'A' then 'B'.
            char h = (char) hexDigits[v >>> 4];
            char l = (char) hexDigits[v & 0x0F];
            result.append(h);
            result.append(l);
        }
        
        return result.toString();
    } // end bytesToHexStr(byte[])
    
    /**
     * Gets corresponding hexadecimal representation of specified bytes.
     * 
     * @param bytes bytes to represent in hexadecimal, cannot be null.
     * @return array of bytes with the hexadecimal representation of bytes.
     * @throws NullPointerException if specified bytes is null. 
     */
    public static byte[] bytesToHexBytes(byte[] bytes) {
        if (bytes == null)
            throw new NullPointerException("bytes is null");
        
        int blen = bytes.length;
        // Two output bytes for each input byte.
        byte[] result = new byte[blen << 1];
        int i = 0;
        for (int b = 0; b < blen; b++) {
            int v = bytes[b] & 0xFF;
            byte h = hexDigits[v >>> 4];
            byte l = hexDigits[v & 0x0F];
            result[i++] = h;
            result[i++] = l;
        }
        
        return result;
    } // end bytesToHexBytes(byte[])

    private final static byte[] hexDigits = 
        { '0', '1', '2', '3', '4', '5',
          '6', '7', '8', '9', 'A', 'B',
          'C', 'D', 'E', 'F' };
    
    /**
     * Gets corresponding byte array of specified hexadecimal string.
     * 
     * @param hexstr    hexadecimal string, cannot be null.
     * @return byte array corresponding of the hexadecimal string.
     * @throws NullPointerException if specified string is null. 
     * @throws IllegalArgumentException if length of hexstr is odd, or hexstr contains non hexadecimal characters.
     */
    public static byte[] hexToBytes(String hexstr) {
        if (hexstr == null)
            throw new NullPointerException("hexstr is null");
        
        int slen;
        if ((slen = hexstr.length()) % 2 != 0)
            throw new IllegalArgumentException("length of hexstr is odd");
        
        // Each pair of characters makes one byte, high nibble first, so "1a" gives 0x1A.
        byte[] bytes = new byte[slen/2];
        int si = 0;
        for (int bi = 0; si < slen; ) {
            int h = hexToNibble(hexstr.charAt(si++));
            int l = hexToNibble(hexstr.charAt(si++));
            bytes[bi++] = (byte) ((h << 4) | l);
        }
        
        return bytes;
    } // end hexToBytes(String)
    
    /**
     * Get numeric value of specified hexadecimal character.
     * 
     * @param hexchr    hexadecimal character to represent by its numeric value.
     * @return numeric value of hexchr that may be: 0-9, 10 (A), 11 (B), 12 (C), 13 (D), 14 (E), 15 (F).
     * @throws IllegalArgumentException if specified hexchr is not a hexadecimal character: 0-9, A-F, a-f.
     */
    public static int hexToNibble(char hexchr) {
        // Accepts both upper- and lower-case letters, unlike the upper-case-only output of
        // bytesToHexStr.
        if ('0' <= hexchr && hexchr <= '9')
            return hexchr-'0';
        if ('A' <= hexchr && hexchr <= 'F')
            return hexchr-'A'+10;
        if ('a' <= hexchr && hexchr <= 'f')
            return hexchr-'a'+10;
        
        throw new IllegalArgumentException("Invalid hexadecimal character: " + hexchr);
    } // end hexToNibble(char)
    
} // end class Convert
