/*
 * Stand-in for Nordic's nRF Mesh library (not served here): VendorModelMessageStatus, any
 * vendor message received (3-byte opcode 0xC0 | op6, company id little-endian).
 */
package no.nordicsemi.android.mesh.transport;

public class VendorModelMessageStatus extends MeshMessage {
    private final int mOpCode;

    VendorModelMessageStatus(int opCode, byte[] parameters) {
        mOpCode = opCode;
        mParameters = parameters;
    }

    /** The 6-bit vendor opcode. */
    @Override
    public int getOpCode() {
        return mOpCode;
    }
}
