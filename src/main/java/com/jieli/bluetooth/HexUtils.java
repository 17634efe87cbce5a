/*
 * Turns bytes into uppercase hex text, two characters per byte with no separators.
 */
package com.jieli.bluetooth;

import java.util.Locale;

public class HexUtils {
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * length must not exceed bytes.length; only the first length bytes are converted.
     */
    public static String bytesToHex(byte[] bytes, int length) {
        StringBuilder hexBuilder = new StringBuilder();
        for (int byteIndex = 0; byteIndex < length; byteIndex++) {
            // Masking maps a signed byte into 0–255; for example, -1 becomes 255, giving "FF".
            int unsignedByte = bytes[byteIndex] & 255;
            hexBuilder.append(HEX_CHARS[unsignedByte >> 4]);
            hexBuilder.append(HEX_CHARS[unsignedByte & 15]);
        }
        return hexBuilder.toString().trim().toUpperCase(Locale.US);
    }
}
