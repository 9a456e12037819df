package no.nordicsemi.android.mesh.fsdk;

import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;

/** A device being provisioned has sent its capabilities. */
public interface IdentifyNodeCallback {
    void onCapabilities(UnprovisionedMeshNode meshNode);
}
