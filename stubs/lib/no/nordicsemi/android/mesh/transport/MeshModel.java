/*
 * Stand-in for Nordic's nRF Mesh library (not served here): MeshModel, a model of a node's element
 * with the addresses it is subscribed to and the application keys bound to it.
 */
package no.nordicsemi.android.mesh.transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MeshModel {
    private final int mModelId;
    private final List<Integer> mSubscribedAddresses = new ArrayList<>();
    private final List<Integer> mBoundAppKeyIndexes = new ArrayList<>();

    protected MeshModel(int modelId) {
        mModelId = modelId;
    }

    public int getModelId() {
        return mModelId;
    }

    public abstract String getModelName();

    /** Indexes of the application keys bound to the model. */
    public List<Integer> getBoundAppKeyIndexes() {
        return Collections.unmodifiableList(mBoundAppKeyIndexes);
    }

    /** Binds the application key index unless it is bound already. */
    public void setBoundAppKeyIndex(int appKeyIndex) {
        if (!mBoundAppKeyIndexes.contains(appKeyIndex)) {
            mBoundAppKeyIndexes.add(appKeyIndex);
        }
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
