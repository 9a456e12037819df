/*
 * Stand-in for Nordic's nRF Mesh library (not served here): MeshProvisioningStatusCallbacks, what
 * MeshManagerApi reports while it provisions a device.
 */
package no.nordicsemi.android.mesh;

import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

public interface MeshProvisioningStatusCallbacks {
    /** A step was sent or received; data is the provisioning PDU. */
    void onProvisioningStateChanged(UnprovisionedMeshNode meshNode, ProvisioningState.States state, byte[] data);

    /** The device answered with Provisioning Failed; data is that PDU. */
    void onProvisioningFailed(UnprovisionedMeshNode meshNode, ProvisioningState.States state, byte[] data);

    /** The device confirmed; the node has been added to the network. */
    void onProvisioningCompleted(ProvisionedMeshNode meshNode, ProvisioningState.States state, byte[] data);
}
