/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigModelSubscriptionDelete, opcode
 * 0x801C, parameters element address(2), address(2), model id(2 or 4).
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigModelSubscriptionDelete extends ConfigMessage {
    public ConfigModelSubscriptionDelete(int elementAddress, int subscriptionAddress, int modelIdentifier) {
        mParameters = subscriptionParameters(elementAddress,
                new byte[]{(byte) subscriptionAddress, (byte) (subscriptionAddress >> 8)}, modelIdentifier);
    }

    @Override
    public int getOpCode() {
        return 0x801C;
    }
}
