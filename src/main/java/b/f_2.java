package b;

import android.content.Context;

/**
 * Access to the scanner repository, and hex formatting.
 */
public class f_2 {
    private static e_2 sScannerRepository;

    /**
     * The scanner repository (one per process).
     */
    public static synchronized e_2 a(Context context) {
        if (sScannerRepository == null) {
            sScannerRepository = new e_2();
        }
        return sScannerRepository;
    }

    /**
     * The bytes as upper-case hex, two digits each, without prefix.
     */
    public static String a(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
