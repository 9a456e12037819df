/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigNodeResetStatus, opcode 0x804A,
 * no parameters.
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigNodeResetStatus extends ConfigMessage {
    @Override
    public int getOpCode() {
        return 0x804A;
    }
}
