/*
 * Stand-in for Nordic's nRF Mesh library (not served here): MeshModel, a model of a node's element
 * with the addresses it is subscribed to.
 */
package no.nordicsemi.android.mesh.transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MeshModel {
    private final int mModelId;
    private final List<Integer> mSubscribedAddresses = new ArrayList<>();

    protected MeshModel(int modelId) {
        mModelId = modelId;
    }

    public int getModelId() {
        return mModelId;
    }

    public List<Integer> getSubscribedAddresses() {
        return Collections.unmodifiableList(mSubscribedAddresses);
    }

    /** Adds the address unless the model is already subscribed to it. */
    public void addSubscriptionAddress(int address) {
        if (!mSubscribedAddresses.contains(address)) {
            mSubscribedAddresses.add(address);
        }
    }

    public void removeSubscriptionAddress(int address) {
        mSubscribedAddresses.remove(Integer.valueOf(address));
    }
}
