/*
 * Stand-in for Nordic's nRF Mesh library (not served here): LightCtlStatus, opcode 0x8260,
 * parameters present lightness(2), present temperature(2)[, targets(4), remaining time(1)].
 */
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LightCtlStatus extends MeshMessage {
    private final int mPresentLightness;
    private final int mPresentTemperature;

    /**
     * Unlike the library class, this stub leaves the targets and remaining time unread.
     */
    LightCtlStatus(byte[] parameters) {
        mParameters = parameters;
        ByteBuffer buffer = ByteBuffer.wrap(parameters).order(ByteOrder.LITTLE_ENDIAN);
        mPresentLightness = buffer.getShort() & 0xFFFF;
        mPresentTemperature = buffer.getShort() & 0xFFFF;
    }

    @Override
    public int getOpCode() {
        return 0x8260;
    }

    public int getPresentLightness() {
        return mPresentLightness;
    }

    public int getPresentTemperature() {
        return mPresentTemperature;
    }
}
