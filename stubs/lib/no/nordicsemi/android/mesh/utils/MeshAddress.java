/*
 * Stand-in for Nordic's nRF Mesh library (not served here): MeshAddress, the address helpers
 * its callers use. Ranges follow the Bluetooth Mesh Profile specification.
 */
package no.nordicsemi.android.mesh.utils;

import java.util.Locale;

public final class MeshAddress {
    private MeshAddress() {
    }

    /** The 2 bytes of a 16-bit address, big-endian. */
    public static byte[] addressIntToBytes(int address) {
        return new byte[]{(byte) (address >> 8), (byte) address};
    }

    /** Four upper-case hex digits, e.g. "0x0002" or "0002". */
    public static String formatAddress(int address, boolean add0x) {
        String hex = String.format(Locale.US, "%04X", address & 0xFFFF);
        return add0x ? "0x" + hex : hex;
    }

    /** 0x0001-0x7FFF. */
    public static boolean isValidUnicastAddress(int address) {
        return address >= 0x0001 && address <= 0x7FFF;
    }

    /** 0xC000-0xFEFF: the group addresses that can be allocated (0xFF00-0xFFFF are the fixed ones). */
    public static boolean isValidGroupAddress(int address) {
        return address >= 0xC000 && address <= 0xFEFF;
    }
}
