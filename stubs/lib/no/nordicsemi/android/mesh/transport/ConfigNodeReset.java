/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigNodeReset, opcode 0x8049,
 * no parameters.
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigNodeReset extends ConfigMessage {
    @Override
    public int getOpCode() {
        return 0x8049;
    }
}
