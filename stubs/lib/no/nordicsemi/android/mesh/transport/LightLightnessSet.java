/*
 * Stand-in for Nordic's nRF Mesh library (not served here): LightLightnessSet, opcode 0x824C,
 * parameters lightness(2), TID(1).
 */
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import no.nordicsemi.android.mesh.ApplicationKey;

public class LightLightnessSet extends ApplicationMessage {
    public LightLightnessSet(ApplicationKey appKey, int lightness, int tId) {
        super(appKey);
        mParameters = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) lightness).put((byte) tId).array();
    }

    @Override
    public int getOpCode() {
        return 0x824C;
    }
}
