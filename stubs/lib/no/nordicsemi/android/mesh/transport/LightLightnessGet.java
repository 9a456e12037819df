/*
 * Stand-in for Nordic's nRF Mesh library (not served here): LightLightnessGet, opcode 0x824B, no parameters.
 */
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;

public class LightLightnessGet extends ApplicationMessage {
    public LightLightnessGet(ApplicationKey appKey) {
        super(appKey);
    }

    @Override
    public int getOpCode() {
        return 0x824B;
    }
}
