/*
 * Stand-in for Nordic's nRF Mesh library (not served here): VendorModel, a vendor model whose
 * 32-bit identifier holds the company id (high 16 bits) and the model id (low 16 bits).
 */
package no.nordicsemi.android.mesh.models;

import java.util.Locale;

import no.nordicsemi.android.mesh.transport.MeshModel;

public class VendorModel extends MeshModel {
    public VendorModel(int modelIdentifier) {
        super(modelIdentifier);
    }

    @Override
    public String getModelName() {
        return String.format(Locale.US, "Vendor Model 0x%08X", getModelId());
    }
}
