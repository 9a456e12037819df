/*
 * Stand-in for Nordic's nRF Mesh library (not served here): Group, a named group address of the
 * network. Only plain group addresses are made here, so the label UUID stays null.
 */
package no.nordicsemi.android.mesh;

import java.util.UUID;

public class Group {
    private final int mAddress;
    private final String mMeshUuid;
    private String mName;

    Group(int address, String meshUuid, String name) {
        mAddress = address;
        mMeshUuid = meshUuid;
        mName = name;
    }

    public int getAddress() {
        return mAddress;
    }

    /** The label UUID of a virtual address; null for a group address. */
    public UUID getAddressLabel() {
        // Always null here; the library keeps the label.
        return null;
    }

    public String getMeshUuid() {
        return mMeshUuid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
