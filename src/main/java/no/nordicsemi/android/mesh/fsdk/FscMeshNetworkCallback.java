package no.nordicsemi.android.mesh.fsdk;

import no.nordicsemi.android.mesh.MeshNetwork;

/** A network that was created or looked up; null when none has that UUID. */
public interface FscMeshNetworkCallback {
    /**
     * Check for null: a lookup by a UUID that matches nothing passes null.
     */
    void onMeshNetwork(MeshNetwork meshNetwork);
}
