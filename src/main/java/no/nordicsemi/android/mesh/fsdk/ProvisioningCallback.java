package no.nordicsemi.android.mesh.fsdk;

import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/** The end of provisioning a device: the node, configured, or why it failed. */
public interface ProvisioningCallback {
    /**
     * The node arrives after it is configured through its proxy, not straight after provisioning.
     */
    void onCompleted(ProvisionedMeshNode meshNode);

    void onFailed(String error);
}
