/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigNetworkTransmitStatus, opcode 0x8025,
 * parameters count and interval steps(1); it has no status field.
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigNetworkTransmitStatus extends ConfigStatusMessage {
    /**
     * Unlike the library class, this stub does not parse the transmit count or the interval steps.
     */
    ConfigNetworkTransmitStatus(byte[] parameters) {
        mParameters = parameters;
    }

    @Override
    public int getOpCode() {
        return 0x8025;
    }
}
