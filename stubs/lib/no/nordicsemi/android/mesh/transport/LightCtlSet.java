/*
 * Stand-in for Nordic's nRF Mesh library (not served here): LightCtlSet, opcode 0x825E,
 * parameters lightness(2), temperature(2), delta UV(2), TID(1).
 */
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import no.nordicsemi.android.mesh.ApplicationKey;

public class LightCtlSet extends ApplicationMessage {
    public LightCtlSet(ApplicationKey appKey, int lightness, int temperature, int deltaUv, int tId) {
        super(appKey);
        mParameters = parameters(lightness, temperature, deltaUv, tId);
    }

    static byte[] parameters(int lightness, int temperature, int deltaUv, int tId) {
        return ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) lightness).putShort((short) temperature).putShort((short) deltaUv)
                .put((byte) tId).array();
    }

    @Override
    public int getOpCode() {
        return 0x825E;
    }
}
