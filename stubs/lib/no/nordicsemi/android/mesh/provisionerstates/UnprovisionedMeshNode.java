/*
 * Stand-in for Nordic's nRF Mesh library (not served here): UnprovisionedMeshNode, the device
 * being provisioned: its device UUID and, once it has answered the invite, its capabilities.
 */
package no.nordicsemi.android.mesh.provisionerstates;

import java.util.UUID;

public class UnprovisionedMeshNode {
    private final UUID mDeviceUuid;
    private ProvisioningCapabilities mCapabilities;

    public UnprovisionedMeshNode(UUID deviceUuid) {
        mDeviceUuid = deviceUuid;
    }

    public UUID getDeviceUuid() {
        return mDeviceUuid;
    }

    /** Null until the device has sent its Provisioning Capabilities. */
    public ProvisioningCapabilities getProvisioningCapabilities() {
        return mCapabilities;
    }

    /** Takes the parameters of a Provisioning Capabilities PDU. */
    public void setProvisioningCapabilities(byte[] parameters) {
        mCapabilities = new ProvisioningCapabilities(parameters);
    }
}
