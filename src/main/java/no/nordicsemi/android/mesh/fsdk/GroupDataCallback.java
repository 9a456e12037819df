package no.nordicsemi.android.mesh.fsdk;

/** A group's state as a device reported it: the whole vendor access payload (byte 6 lightness, byte 7 colour temperature). */
public interface GroupDataCallback {
    /**
     * Mask data[6] and data[7] with 0xFF to read them as 0-255.
     */
    void databack(byte[] data);
}
