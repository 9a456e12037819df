/*
 * Stand-in for Nordic's nRF Mesh library (not served here): GenericOnOffStatus, opcode 0x8204,
 * parameters present OnOff(1)[, target OnOff(1), remaining time(1)].
 */
package no.nordicsemi.android.mesh.transport;

public class GenericOnOffStatus extends MeshMessage {
    GenericOnOffStatus(byte[] parameters) {
        mParameters = parameters;
    }

    @Override
    public int getOpCode() {
        return 0x8204;
    }

    public boolean getPresentState() {
        return mParameters[0] != 0;
    }

    /** The target state, or null if the status has none. */
    public Boolean getTargetState() {
        return mParameters.length > 1 ? mParameters[1] != 0 : null;
    }
}
