/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigModelAppBind, opcode 0x803D,
 * parameters element address(2), app key index(2), model id(2 for SIG, 4 for vendor: company id
 * then model id), little-endian.
 */
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigModelAppBind extends ConfigMessage {
    public ConfigModelAppBind(int elementAddress, int modelIdentifier, int appKeyIndex) {
        mParameters = subscriptionParameters(elementAddress,
                ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) appKeyIndex).array(),
                modelIdentifier);
    }

    @Override
    public int getOpCode() {
        return 0x803D;
    }
}
