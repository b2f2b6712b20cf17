// Stand-in for com.clj.fastble.utils.HexUtil (FastBle library): hex text <-> bytes.
package com.clj.fastble.utils;

public class HexUtil {
    private static final char[] LOWER = "0123456789abcdef".toCharArray();
    private static final char[] UPPER = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    public static char[] encodeHex(byte[] data, boolean toLowerCase) {
        char[] digits = toLowerCase ? LOWER : UPPER;
        if (data == null) {
            return new char[0];
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = digits[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = digits[data[i] & 0x0f];
        }
        return out;
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        String text = hex.trim();
        int length = text.length() / 2;
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            // A non-hex digit throws NumberFormatException here, while FastBle's HexUtil maps each
            // digit through a lookup and does not throw.
            out[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
