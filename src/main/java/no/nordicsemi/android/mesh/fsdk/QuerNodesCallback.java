package no.nordicsemi.android.mesh.fsdk;

import java.util.List;

import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/** The nodes of a network, on the main thread; null when no network has that UUID. */
public interface QuerNodesCallback {
    /**
     * nodes is null, not an empty list, when no network has the UUID.
     */
    void onNodesback(List<ProvisionedMeshNode> nodes);
}
