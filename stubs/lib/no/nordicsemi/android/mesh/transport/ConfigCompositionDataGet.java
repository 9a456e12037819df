/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigCompositionDataGet, opcode
 * 0x8008, parameter page(1) = 0.
 */
package no.nordicsemi.android.mesh.transport;

public class ConfigCompositionDataGet extends ConfigMessage {
    public ConfigCompositionDataGet() {
        mParameters = new byte[]{0x00};
    }

    @Override
    public int getOpCode() {
        return 0x8008;
    }
}
