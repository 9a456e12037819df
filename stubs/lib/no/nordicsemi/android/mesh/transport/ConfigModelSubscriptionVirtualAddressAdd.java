/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigModelSubscriptionVirtualAddressAdd,
 * opcode 0x8020, parameters element address(2), label UUID(16, in the order of its text form),
 * model id(2 or 4).
 */
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.util.UUID;

public class ConfigModelSubscriptionVirtualAddressAdd extends ConfigMessage {
    public ConfigModelSubscriptionVirtualAddressAdd(int elementAddress, UUID labelUuid, int modelIdentifier) {
        byte[] label = ByteBuffer.allocate(16)
                .putLong(labelUuid.getMostSignificantBits()).putLong(labelUuid.getLeastSignificantBits()).array();
        mParameters = subscriptionParameters(elementAddress, label, modelIdentifier);
    }

    @Override
    public int getOpCode() {
        return 0x8020;
    }
}
