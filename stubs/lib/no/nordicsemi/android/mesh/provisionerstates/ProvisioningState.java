/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ProvisioningState, the steps of the
 * provisioning exchange MeshManagerApi reports. The stand-in's plain exchange has fewer steps than
 * PB-GATT (see MeshManagerApi.startProvisioning); each step's number is the Mesh Profile
 * provisioning PDU type it sends or receives.
 */
package no.nordicsemi.android.mesh.provisionerstates;

public abstract class ProvisioningState {

    public enum States {
        PROVISIONING_INVITE(0x00),
        PROVISIONING_CAPABILITIES(0x01),
        PROVISIONING_START(0x02),
        PROVISIONING_DATA_SENT(0x07),
        PROVISIONING_COMPLETE(0x08),
        PROVISIONING_FAILED(0x09);

        private final int mState;

        States(int state) {
            mState = state;
        }

        public int getState() {
            return mState;
        }
    }
}
