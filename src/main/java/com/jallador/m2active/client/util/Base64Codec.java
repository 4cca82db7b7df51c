package com.jallador.m2active.client.util;

/**
 * Encodes and decodes to and from Base64 notation.
 */
public class Base64Codec {

    /* ********  P R I V A T E   F I E L D S  ******** */	
    /** The 64 valid Base64 values. */
    private final static char[] ENCODE_ALPHABET =
    	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /** Translates a Base64 value to either its 6-bit reconstruction value or a negative number indicating some other meaning. */
    private final static int[] DECODE_TABLE = new int[256];

    /* ********  S T A T I C   M E M B E R  ******** */

    static {
        // Every byte value starts at -1, so characters outside the alphabet, such as CR and LF,
        // are counted as skippable when decoding.
        for (int i = 0; i < 256; i++) DECODE_TABLE[i] = -1;
        int i = 0; final int iS = ENCODE_ALPHABET.length;
        // Maps each alphabet character to its 6-bit index, for example 'A' to 0 and '/' to 63.
        while (i < iS) { DECODE_TABLE[ENCODE_ALPHABET[i]] = i ; i++ ; }
        // '=' maps to 0, so it counts as a valid character in the multiple-of-4 check and decodes
        // as zero bits. The padding scan tells it apart from 'A' by comparing the character
        // itself.
        DECODE_TABLE['='] = 0;
    }

    /* ********  C O D I N G  ******** */

    /**
     * Encodes data into Base64 notation as a char array.
     * 
     * @param source Data to encode.
     * @param lineBreaks If true, a CRLF sequence is inserted every 76 characters.
     */
    public static final char[] encode(byte[] source,boolean lineBreaks) {
        final int sourceIndexMax = (source != null?source.length:0);
        if (sourceIndexMax == 0) return new char[0];
        // This is the largest multiple of 3 not above the length. Bytes from here on form the
        // padded tail group.
        final int sourceIndexFlush = (sourceIndexMax/3)*3;
        // Output rounds up to whole 4-char groups: 4 bytes give 4*((4-1)/3+1) = 8 chars.
        final int destinationLengthFull = 4*((sourceIndexMax-1)/3+1);
        // One CRLF goes after each full 76-char line except the last: 152 chars give
        // 2*((152-1)/76) = 2 extra chars.
        final int destinationLengthExtra = lineBreaks?2*((destinationLengthFull-1)/76):0;
        char[] destination = new char[destinationLengthFull+destinationLengthExtra];
        int sourceIndex = 0, destinationIndex = 0, lineCount = 0;
        while (sourceIndex < sourceIndexFlush) {
            // Masking with 0xFF stops negative bytes from sign-extending into the 24-bit group.
            final int sourceBuffer = (source[sourceIndex++]&0xFF)<<16|(source[sourceIndex++]&0xFF)<<8|(source[sourceIndex++]&0xFF);
            destination[destinationIndex++] = ENCODE_ALPHABET[(sourceBuffer>>>18)&0x3F];
            destination[destinationIndex++] = ENCODE_ALPHABET[(sourceBuffer>>>12)&0x3F];
            destination[destinationIndex++] = ENCODE_ALPHABET[(sourceBuffer>>> 6)&0x3F];
            destination[destinationIndex++] = ENCODE_ALPHABET[sourceBuffer&0x3F];
            // 19 groups of 4 make one 76-char line. The length check means no CRLF is written at
            // the very end, for example after exactly 57 input bytes.
            if (lineBreaks && ++lineCount == 19 && destinationIndex < destination.length-2) {
                destination[destinationIndex++] = '\r'; destination[destinationIndex++] = '\n'; lineCount = 0;
            }
        }
        final int residual = sourceIndexMax-sourceIndexFlush;
        if (residual > 0) { 
            // Packs the leftover bytes as a 24-bit group shifted right by 6: first byte at bits
            // 10..17, second at bits 2..9.
            final int residualBuffer = ((source[sourceIndexFlush]&0xFF)<<10)|(residual == 2?(source[sourceIndexMax-1]&0xFF)<<2:0);
            // The tail group is written from the array end, since it always ends the output with
            // no CRLF after it.
            destination[destination.length-4] = ENCODE_ALPHABET[residualBuffer>>12];
            destination[destination.length-3] = ENCODE_ALPHABET[(residualBuffer>>>6)&0x3F];
            // One leftover byte gives "xx==", two give "xxx=".
            destination[destination.length-2] = residual == 2?ENCODE_ALPHABET[residualBuffer&0x3F]:'=';
            destination[destination.length-1] = '=';
        }
        return destination;
    }

    /* ********  D E C O D I N G  ******** */

    /**
     * Decodes Base64 data into octets.
     * 
     * @param source Data to decode.
     * @return the decoded bytes, or null if the number of valid characters is not a multiple of 4.
     */
    public static final byte[] decode(byte[] source) {
        int n = source.length; int m = 0;
        for (int i = 0; i < n; i++) if (DECODE_TABLE[source[i]&0xFF] < 0) m++;
        // Only valid characters, '=' included, must form whole 4-char groups. All other bytes are
        // ignored.
        if ((n-m)%4 != 0) return null;
        // count the trailing padding characters
        int i = n; int pad = 0;
        while (i > 1 && DECODE_TABLE[source[--i]&0xFF] <= 0) if (source[i] == '=') pad++;
        // Four valid characters carry 24 bits, or 3 bytes, and each '=' removes one byte: "TWE="
        // gives (4*6>>3)-1 = 2.
        final int destinationLength = (((n-m)*6)>>3) - pad;
        final byte[] destination = new byte[destinationLength];
        int destinationIndex = 0, sourceIndex = 0;
        byte[] fourBytes = new byte[4]; 
        while (destinationIndex < destinationLength) {
            for (int j = 0, k; j < 4; j++) {
                // A byte outside the alphabet repeats the slot (j--), so each group holds four
                // 6-bit values.
                if ((k = DECODE_TABLE[source[sourceIndex++]&0xFF]) >= 0) fourBytes[j] = (byte)k;
                else j--;
            }
            // The values are 0..63, so no sign bits spread. The byte cast drops bits above 8.
            destination[destinationIndex++] = (byte)((fourBytes[0]<<2)|(fourBytes[1]>>>4));
            // A padded last group writes only up to destinationLength.
            if (destinationIndex < destinationLength) {destination[destinationIndex++] = (byte)((fourBytes[1]<<4)|(fourBytes[2]>>>2));
                if (destinationIndex < destinationLength) destination[destinationIndex++] = (byte)((fourBytes[2]<<6)|fourBytes[3]);
            }
        }
        return destination;
    }

    /* ********  C O D I N G  ******** */
    /**
     * Encodes data into Base64 notation as a string.
     * 
     * @param source Data to encode.
     * @param lineBreaks If true, a CRLF sequence is inserted every 76 characters.
     */
    public static final String encodeToString(byte[] source,boolean lineBreaks) {
        return new String(encode(source, lineBreaks));
    }

    /* ********  D E C O D I N G  ******** */

    /**
     * Decodes Base64 data from a string.
     * 
     * @param source Data to decode.
     * @return the decoded bytes, or null if the number of valid characters is not a multiple of 4.
     */
    public static final byte[] decodeString(String source) {
        // Null or empty input gives an empty array. Otherwise this is the same algorithm as
        // decode, reading chars.
        int n = (source != null?source.length():0);
        if (n == 0) return new byte[0];
        int m = 0;
        // A char above 255 is read as 255, which is outside the alphabet like any other stray char.
        for (int i = 0; i < n; i++) if (DECODE_TABLE[Math.min(source.charAt(i), 255)] < 0) m++;
        if ((n-m)%4 != 0) return null;
        // count the trailing padding characters
        int i = n; int pad = 0;
        while (i > 1 && DECODE_TABLE[Math.min(source.charAt(--i), 255)] <= 0) if (source.charAt(i) == '=') pad++;
        final int destinationLength = (((n-m)*6)>>3) - pad;
        final byte[] destination = new byte[destinationLength];
        int destinationIndex = 0, sourceIndex = 0;
        byte[] fourBytes = new byte[4]; 
        while (destinationIndex < destinationLength) {
            for (int j = 0, k; j < 4; j++) {
                if ((k = DECODE_TABLE[Math.min(source.charAt(sourceIndex++), 255)]) >= 0) fourBytes[j] = (byte)k;
                else j--;
            }
            destination[destinationIndex++] = (byte)((fourBytes[0]<<2)|(fourBytes[1]>>>4));
            if (destinationIndex < destinationLength) {destination[destinationIndex++] = (byte)((fourBytes[1]<<4)|(fourBytes[2]>>>2));
                if (destinationIndex < destinationLength) destination[destinationIndex++] = (byte)((fourBytes[2]<<6)|fourBytes[3]);
            }
        }
        return destination;
    }

}
