/*
 * Stand-in for Nordic's nRF Mesh library (not served here): MeshManagerCallbacks, what
 * MeshManagerApi reports about the network and the frames it creates.
 */
package no.nordicsemi.android.mesh;

import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;

public interface MeshManagerCallbacks {
    void onNetworkLoaded(MeshNetwork meshNetwork);

    void onNetworkUpdated(MeshNetwork meshNetwork);

    void onNetworkLoadFailed(String error);

    void onNetworkImported(MeshNetwork meshNetwork);

    void onNetworkImportFailed(String error);

    /** A provisioning frame to write to the device's Provisioning Data In characteristic (only a provisioning phone needs it). */
    default void sendProvisioningPdu(UnprovisionedMeshNode meshNode, byte[] pdu) {
    }

    /** A frame to write to the proxy node's Data In characteristic. */
    void onMeshPduCreated(byte[] pdu);

    int getMtu();
}
