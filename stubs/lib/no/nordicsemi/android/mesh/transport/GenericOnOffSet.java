/*
 * Stand-in for Nordic's nRF Mesh library (not served here): GenericOnOffSet, opcode 0x8202,
 * parameters OnOff(1), TID(1).
 */
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;

public class GenericOnOffSet extends ApplicationMessage {
    public GenericOnOffSet(ApplicationKey appKey, boolean state, int tId) {
        super(appKey);
        mParameters = new byte[]{(byte) (state ? 1 : 0), (byte) tId};
    }

    @Override
    public int getOpCode() {
        return 0x8202;
    }
}
