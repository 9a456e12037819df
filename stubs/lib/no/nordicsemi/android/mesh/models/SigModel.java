/*
 * Stand-in for Nordic's nRF Mesh library (not served here): SigModel, a model defined by the
 * Bluetooth SIG (16-bit model id).
 */
package no.nordicsemi.android.mesh.models;

import java.util.Locale;

import no.nordicsemi.android.mesh.transport.MeshModel;

public class SigModel extends MeshModel {
    public SigModel(int modelId) {
        super(modelId);
    }

    @Override
    public String getModelName() {
        // Only a hex label here; the library names known SIG models, such as Configuration Server.
        return String.format(Locale.US, "SIG Model 0x%04X", getModelId());
    }
}
