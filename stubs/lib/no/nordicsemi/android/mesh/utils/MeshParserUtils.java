/*
 * Stand-in for Nordic's nRF Mesh library (not served here): MeshParserUtils, the hex and byte
 * helpers its callers use.
 */
package no.nordicsemi.android.mesh.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class MeshParserUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private MeshParserUtils() {
    }

    /** Upper-case hex of the bytes, with a "0x" prefix if asked. */
    public static String bytesToHex(byte[] bytes, boolean add0x) {
        StringBuilder sb = new StringBuilder(bytes.length * 2 + 2);
        if (add0x) {
            sb.append("0x");
        }
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** Bytes of a hex string (two digits a byte). */
    public static byte[] toByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Value of a hex string of up to 8 digits, e.g. "11111111" -> 0x11111111. */
    public static int hexToInt(String hex) {
        return (int) Long.parseLong(hex, 16);
    }

    /** The 4 bytes of the value, big-endian. */
    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /** a followed by b. */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** Hex of the ASCII text, e.g. "AB" -> "4142". */
    public static String asciiToHex(String text) {
        return bytesToHex(text.getBytes(StandardCharsets.US_ASCII), false);
    }
}
