/*
 * Stand-in for Nordic's nRF Mesh library (not served here): LightCtlGet, opcode 0x825D, no parameters.
 */
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;

public class LightCtlGet extends ApplicationMessage {
    public LightCtlGet(ApplicationKey appKey) {
        super(appKey);
    }

    @Override
    public int getOpCode() {
        return 0x825D;
    }
}
