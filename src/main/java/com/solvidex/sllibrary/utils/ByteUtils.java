/*
 * Converts hex text to bytes, and bytes to space-separated lowercase hex text.
 */
package com.solvidex.sllibrary.utils;

public class ByteUtils {

    public static byte[] stringToBytes(String string) {
        int len = string.length();
        byte[] data = new byte[(len + 1) / 2];
        for (int i = 0; i < len; i= i +2) {
            // An odd-length string ends with a single digit: "1a2" gives {0x1a, 0x02}. Non-hex
            // characters throw NumberFormatException.
            String hex = string.substring(i, i + Math.min(2,len - i));
            data[i/2] = (byte) Integer.parseInt(hex, 16);
        }
        return data;
    }

    public static String byte2Hex(byte[] src) {
        if (src == null) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder("");
        for (int i = 0; i < src.length; i++) {
            stringBuilder.append(String.format("%02x ", src[i]));
        }
        // Each byte prints as two digits, so {0x1a, (byte) 0xff} gives "1a ff"; trim drops the
        // trailing space.
        return stringBuilder.toString().toLowerCase().trim();
    }
}
