/*
 * Callback that receives the stored mesh networks as one list.
 */
package no.nordicsemi.android.mesh.fsdk;

import java.util.List;

import no.nordicsemi.android.mesh.MeshNetwork;

/** The stored networks. */
public interface FscMeshNetworksCallback {
    void onMeshNetworks(List<MeshNetwork> meshNetworks);
}
