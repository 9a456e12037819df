/*
 * Stand-in for Nordic's nRF Mesh library (not served here): VendorModelMessageStatus, any
 * vendor message received (3-byte opcode 0xC0 | op6, company id little-endian).
 */
package no.nordicsemi.android.mesh.transport;

public class VendorModelMessageStatus extends MeshMessage {
    private final int mOpCode;
    private final int mCompanyIdentifier;

    VendorModelMessageStatus(int opCode, int companyIdentifier, byte[] parameters) {
        mOpCode = opCode;
        mCompanyIdentifier = companyIdentifier;
        mParameters = parameters;
    }

    /** The 6-bit vendor opcode. */
    @Override
    public int getOpCode() {
        return mOpCode;
    }

    /** The access payload as received: the 3 opcode bytes, then the parameters. */
    public byte[] getAccessPayload() {
        byte[] opCode = {(byte) (0xC0 | mOpCode), (byte) mCompanyIdentifier, (byte) (mCompanyIdentifier >> 8)};
        byte[] payload = new byte[3 + mParameters.length];
        System.arraycopy(opCode, 0, payload, 0, 3);
        System.arraycopy(mParameters, 0, payload, 3, mParameters.length);
        return payload;
    }
}
