/*
 * Stand-in for Nordic's nRF Mesh library (not served here): LightLightnessStatus, opcode 0x824E,
 * parameters present lightness(2)[, target lightness(2), remaining time(1)].
 */
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LightLightnessStatus extends MeshMessage {
    private final int mPresentLightness;

    /**
     * Unlike the library class, this stub leaves the target and remaining time unread.
     */
    LightLightnessStatus(byte[] parameters) {
        mParameters = parameters;
        mPresentLightness = ByteBuffer.wrap(parameters).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
    }

    @Override
    public int getOpCode() {
        return 0x824E;
    }

    public int getPresentLightness() {
        return mPresentLightness;
    }
}
