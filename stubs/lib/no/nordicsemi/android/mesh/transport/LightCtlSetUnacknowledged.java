/*
 * Stand-in for Nordic's nRF Mesh library (not served here): LightCtlSetUnacknowledged, opcode 0x825F,
 * the parameters of LightCtlSet.
 */
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;

public class LightCtlSetUnacknowledged extends ApplicationMessage {
    public LightCtlSetUnacknowledged(ApplicationKey appKey, int lightness, int temperature, int deltaUv, int tId) {
        super(appKey);
        mParameters = LightCtlSet.parameters(lightness, temperature, deltaUv, tId);
    }

    @Override
    public int getOpCode() {
        return 0x825F;
    }
}
