/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigModelSubscriptionStatus, opcode
 * 0x801F, parameters status(1), element address(2), address(2), model id(2 for SIG, 4 for vendor:
 * company id then model id).
 */
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Extends ConfigMessage here and keeps its own status code, so getStatusCodeName is missing; in
 * the library it extends ConfigStatusMessage.
 */
public class ConfigModelSubscriptionStatus extends ConfigMessage {
    private final int mStatusCode;
    private final int mElementAddress;
    private final int mSubscriptionAddress;
    private final int mModelIdentifier;

    ConfigModelSubscriptionStatus(byte[] parameters) {
        mParameters = parameters;
        ByteBuffer buffer = ByteBuffer.wrap(parameters).order(ByteOrder.LITTLE_ENDIAN);
        mStatusCode = buffer.get() & 0xFF;
        mElementAddress = buffer.getShort() & 0xFFFF;
        mSubscriptionAddress = buffer.getShort() & 0xFFFF;
        if (buffer.remaining() >= 4) {
            int company = buffer.getShort() & 0xFFFF;
            mModelIdentifier = (company << 16) | (buffer.getShort() & 0xFFFF);
        } else {
            mModelIdentifier = buffer.getShort() & 0xFFFF;
        }
    }

    @Override
    public int getOpCode() {
        return 0x801F;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccessful() {
        return mStatusCode == 0x00;
    }

    public int getElementAddress() {
        return mElementAddress;
    }

    public int getSubscriptionAddress() {
        return mSubscriptionAddress;
    }

    public int getModelIdentifier() {
        return mModelIdentifier;
    }
}
