/*
 * Stand-in for Nordic's nRF Mesh library (not served here): GenericOnOffGet, opcode 0x8201, no parameters.
 */
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;

public class GenericOnOffGet extends ApplicationMessage {
    public GenericOnOffGet(ApplicationKey appKey) {
        super(appKey);
    }

    @Override
    public int getOpCode() {
        return 0x8201;
    }
}
