/*
 * Stand-in for Nordic's nRF Mesh library (not served here): Element, an addressable part of a node
 * holding its models by model id.
 */
package no.nordicsemi.android.mesh.transport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import no.nordicsemi.android.mesh.models.VendorModel;

public class Element {
    private final int mElementAddress;
    private final int mLocationDescriptor;
    private final Map<Integer, MeshModel> mMeshModels;

    public Element(int elementAddress, int locationDescriptor, Map<Integer, MeshModel> models) {
        mElementAddress = elementAddress;
        mLocationDescriptor = locationDescriptor;
        mMeshModels = new LinkedHashMap<>(models);
    }

    public int getElementAddress() {
        return mElementAddress;
    }

    public int getLocationDescriptor() {
        return mLocationDescriptor;
    }

    /** "Element: 0x0002" for the element at that address. */
    public String getName() {
        return String.format(Locale.US, "Element: 0x%04X", mElementAddress);
    }

    public int getVendorModelCount() {
        int count = 0;
        for (MeshModel model : mMeshModels.values()) {
            if (model instanceof VendorModel) {
                count++;
            }
        }
        return count;
    }

    /** Models by model id. */
    public Map<Integer, MeshModel> getMeshModels() {
        return Collections.unmodifiableMap(mMeshModels);
    }
}
