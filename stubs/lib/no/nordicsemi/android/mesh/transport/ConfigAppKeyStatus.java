/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigAppKeyStatus, opcode 0x8003,
 * parameters status(1), net key and app key index(3).
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigAppKeyStatus extends ConfigStatusMessage {
    ConfigAppKeyStatus(byte[] parameters) {
        mParameters = parameters;
        // Only the status is read here; the library's class also gives the net and app key
        // indexes.
        mStatusCode = parameters[0] & 0xFF;
    }

    @Override
    public int getOpCode() {
        return 0x8003;
    }
}
