// Stand-in for the BLE client library com.inuker.bluetooth.library: only the members this app
// calls, talking to the stand-in slider in stubs/com/solvidex/standin/StandInSlider.java.
package com.inuker.bluetooth.library.utils;

public class ByteUtils {

    /**
     * Hex string of the bytes, two lower-case digits a byte separated by spaces: {0x0a, 0xff}
     * gives "0a ff"; null gives "".
     */
    public static String byteToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
