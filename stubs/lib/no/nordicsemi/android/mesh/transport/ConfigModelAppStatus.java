/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigModelAppStatus, opcode 0x803E,
 * parameters status(1), element address(2), app key index(2), model id(2 or 4).
 */
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigModelAppStatus extends ConfigStatusMessage {
    private final int mElementAddress;
    private final int mAppKeyIndex;
    private final int mModelIdentifier;

    /**
     * Takes the parameter bytes here, while the library's constructor takes the received access
     * message.
     */
    ConfigModelAppStatus(byte[] parameters) {
        mParameters = parameters;
        ByteBuffer buffer = ByteBuffer.wrap(parameters).order(ByteOrder.LITTLE_ENDIAN);
        mStatusCode = buffer.get() & 0xFF;
        mElementAddress = buffer.getShort() & 0xFFFF;
        mAppKeyIndex = buffer.getShort() & 0xFFFF;
        if (buffer.remaining() >= 4) {
            int company = buffer.getShort() & 0xFFFF;
            mModelIdentifier = company << 16 | (buffer.getShort() & 0xFFFF);
        } else {
            mModelIdentifier = buffer.getShort() & 0xFFFF;
        }
    }

    @Override
    public int getOpCode() {
        return 0x803E;
    }

    public int getElementAddress() {
        return mElementAddress;
    }

    public int getAppKeyIndex() {
        return mAppKeyIndex;
    }

    public int getModelIdentifier() {
        return mModelIdentifier;
    }
}
