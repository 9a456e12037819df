/*
 * Stand-in for Nordic's nRF Mesh library (not served here): SigModel, a model defined by the
 * Bluetooth SIG (16-bit model id).
 */
package no.nordicsemi.android.mesh.models;

import no.nordicsemi.android.mesh.transport.MeshModel;

public class SigModel extends MeshModel {
    public SigModel(int modelId) {
        super(modelId);
    }
}
