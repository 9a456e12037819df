/*
 * Stand-in for Nordic's nRF Mesh library (not served here): VendorModelMessageUnacked, a vendor
 * message. Its access payload opcode is 3 bytes: 0xC0 | (opCode & 0x3F), then the low 16 bits of
 * the company identifier little-endian. The model id is not carried (as on air).
 */
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;

public class VendorModelMessageUnacked extends ApplicationMessage {
    private final int mCompanyIdentifier;
    private final int mOpCode;

    public VendorModelMessageUnacked(ApplicationKey appKey, int modelId, int companyIdentifier, int opCode, byte[] parameters) {
        super(appKey);
        mCompanyIdentifier = companyIdentifier;
        mOpCode = opCode;
        mParameters = parameters;
    }

    /** The opcode as given to the constructor. */
    @Override
    public int getOpCode() {
        return mOpCode;
    }

    @Override
    byte[] getOpCodeBytes() {
        return new byte[]{(byte) (0xC0 | (mOpCode & 0x3F)), (byte) mCompanyIdentifier, (byte) (mCompanyIdentifier >> 8)};
    }
}
