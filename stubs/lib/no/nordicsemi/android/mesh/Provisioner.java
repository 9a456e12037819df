/*
 * Stand-in for Nordic's nRF Mesh library (not served here): Provisioner, the phone's identity in
 * the network with its own unicast address and the address ranges it allocates from.
 */
package no.nordicsemi.android.mesh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Provisioner {
    private final String mProvisionerName;
    private final String mProvisionerUuid;
    private final List<AllocatedUnicastRange> mUnicastRanges;
    /**
     * The library's Provisioner also holds allocated scene ranges; this stub keeps only unicast
     * and group ranges.
     */
    private final List<AllocatedGroupRange> mGroupRanges;
    private Integer mProvisionerAddress;
    private boolean mLastSelected;

    Provisioner(String name, String uuid, List<AllocatedUnicastRange> unicastRanges,
                List<AllocatedGroupRange> groupRanges, Integer address) {
        mProvisionerName = name;
        mProvisionerUuid = uuid;
        mUnicastRanges = new ArrayList<>(unicastRanges);
        mGroupRanges = new ArrayList<>(groupRanges);
        mProvisionerAddress = address;
    }

    public String getProvisionerName() {
        return mProvisionerName;
    }

    public String getProvisionerUuid() {
        return mProvisionerUuid;
    }

    /** The provisioner's own unicast address, null if it has no node in the network. */
    public Integer getProvisionerAddress() {
        return mProvisionerAddress;
    }

    /** Takes a new address; MeshNetwork.updateProvisioner checks it and moves the provisioner's node. */
    public void setProvisionerAddress(Integer address) {
        mProvisionerAddress = address;
    }

    /** Whether this phone acts as this provisioner (kept in memory only). */
    public boolean isLastSelected() {
        return mLastSelected;
    }

    public void setLastSelected(boolean lastSelected) {
        mLastSelected = lastSelected;
    }

    public List<AllocatedUnicastRange> getAllocatedUnicastRanges() {
        return Collections.unmodifiableList(mUnicastRanges);
    }

    public List<AllocatedGroupRange> getAllocatedGroupRanges() {
        return Collections.unmodifiableList(mGroupRanges);
    }

    boolean isInUnicastRange(int address) {
        for (AddressRange range : mUnicastRanges) {
            if (range.contains(address)) {
                return true;
            }
        }
        return false;
    }

    boolean isInGroupRange(int address) {
        for (AddressRange range : mGroupRanges) {
            if (range.contains(address)) {
                return true;
            }
        }
        return false;
    }
}
