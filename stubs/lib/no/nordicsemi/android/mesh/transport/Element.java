/*
 * Stand-in for Nordic's nRF Mesh library (not served here): Element, an addressable part of a node
 * holding its models by model id.
 */
package no.nordicsemi.android.mesh.transport;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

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

    /** Models by model id. */
    public Map<Integer, MeshModel> getMeshModels() {
        return Collections.unmodifiableMap(mMeshModels);
    }
}
