/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigDefaultTtlStatus, opcode 0x800E,
 * parameters TTL(1); it has no status field.
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigDefaultTtlStatus extends ConfigStatusMessage {
    /**
     * Unlike the library class, this stub neither parses nor exposes the TTL.
     */
    ConfigDefaultTtlStatus(byte[] parameters) {
        mParameters = parameters;
    }

    @Override
    public int getOpCode() {
        return 0x800E;
    }
}
