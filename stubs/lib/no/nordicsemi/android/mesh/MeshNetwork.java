/*
 * Stand-in for Nordic's nRF Mesh library (not served here): MeshNetwork, the network model
 * (keys, provisioners and their address ranges, nodes with elements and models, groups).
 * Each change made through its mutators is handed to the MeshManagerApi that holds it, which
 * persists the network and reports onNetworkUpdated.
 */
package no.nordicsemi.android.mesh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

public class MeshNetwork {
    /** Told of every change made through the mutators. */
    interface ChangeListener {
        void onNetworkChanged(MeshNetwork network);
    }

    private final String mMeshUUID;
    private String mMeshName;
    final List<NetworkKey> netKeys = new ArrayList<>();
    final List<ApplicationKey> appKeys = new ArrayList<>();
    final List<Provisioner> provisioners = new ArrayList<>();
    final List<ProvisionedMeshNode> nodes = new CopyOnWriteArrayList<>(); // status frames arrive on the link's thread
    final List<Group> groups = new ArrayList<>();
    ChangeListener changeListener;
    private Integer mAssignedUnicastAddress;

    MeshNetwork(String meshUUID, String meshName) {
        mMeshUUID = meshUUID;
        mMeshName = meshName;
    }

    /** Hands the change to the listener; the api calls it too when it changes the model itself. */
    void notifyChanged() {
        changeListener.onNetworkChanged(this);
    }

    /** The id of the Mesh Configuration Database schema the network's JSON follows. */
    public String getId() {
        return MeshNetworkJson.SCHEMA_ID;
    }

    public String getMeshUUID() {
        return mMeshUUID;
    }

    public String getMeshName() {
        return mMeshName;
    }

    public void setMeshName(String meshName) {
        mMeshName = meshName;
        notifyChanged();
    }

    public List<NetworkKey> getNetKeys() {
        return Collections.unmodifiableList(netKeys);
    }

    public List<ApplicationKey> getAppKeys() {
        return Collections.unmodifiableList(appKeys);
    }

    /** The application key with that index, null if none. */
    public ApplicationKey getAppKey(int keyIndex) {
        for (ApplicationKey key : appKeys) {
            if (key.getKeyIndex() == keyIndex) {
                return key;
            }
        }
        return null;
    }

    public List<Provisioner> getProvisioners() {
        return Collections.unmodifiableList(provisioners);
    }

    /** The provisioner this phone acts as: the selected one, else the first one. */
    public Provisioner getSelectedProvisioner() {
        for (Provisioner provisioner : provisioners) {
            if (provisioner.isLastSelected()) {
                return provisioner;
            }
        }
        return provisioners.isEmpty() ? null : provisioners.get(0);
    }

    /** Whether a provisioner has been selected (selectProvisioner). */
    public boolean isProvisionerSelected() {
        for (Provisioner provisioner : provisioners) {
            if (provisioner.isLastSelected()) {
                return true;
            }
        }
        return false;
    }

    /** Makes the provisioner the one this phone acts as. */
    public void selectProvisioner(Provisioner provisioner) {
        // Unlike the library, this stub does not report a change here, so the selection is not
        // stored.
        for (Provisioner other : provisioners) {
            other.setLastSelected(other == provisioner);
        }
    }

    /** A copy of the node list (the provisioner's own node included), safe to iterate while deleting. */
    public List<ProvisionedMeshNode> getNodes() {
        return new ArrayList<>(nodes);
    }

    /** The node owning that unicast or element address, null if none. */
    public ProvisionedMeshNode getNode(Integer unicastAddress) {
        if (unicastAddress == null) {
            return null;
        }
        for (ProvisionedMeshNode node : nodes) {
            if (node.getUnicastAddress() == unicastAddress) {
                return node;
            }
            for (Element element : node.getElements().values()) {
                if (element.getElementAddress() == unicastAddress) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * The lowest address of the provisioner's unicast ranges from which elementCount addresses are
     * free, -1 if there is none.
     */
    public int nextAvailableUnicastAddress(int elementCount, Provisioner provisioner) {
        for (AllocatedUnicastRange range : provisioner.getAllocatedUnicastRanges()) {
            for (int address = range.getLowAddress(); address + elementCount - 1 <= range.getHighAddress(); address++) {
                boolean free = true;
                for (int i = 0; i < elementCount && free; i++) {
                    free = getNode(address + i) == null;
                }
                if (free) {
                    return address;
                }
            }
        }
        return -1;
    }

    /**
     * True if the address is free and inside the selected provisioner's unicast range; it is then
     * the address the next provisioned node gets.
     */
    public boolean assignUnicastAddress(int address) {
        boolean valid = getNode(address) == null && getSelectedProvisioner().isInUnicastRange(address);
        if (valid) {
            mAssignedUnicastAddress = address;
        }
        return valid;
    }

    /** The address assignUnicastAddress kept (null if none), which is then forgotten. */
    Integer takeAssignedUnicastAddress() {
        Integer address = mAssignedUnicastAddress;
        mAssignedUnicastAddress = null;
        return address;
    }

    /** Adds the node unless one of its addresses is taken. */
    public boolean addNode(ProvisionedMeshNode node) {
        if (getNode(node.getUnicastAddress()) != null) {
            return false;
        }
        for (Element element : node.getElements().values()) {
            if (getNode(element.getElementAddress()) != null) {
                return false;
            }
        }
        nodes.add(node);
        notifyChanged();
        return true;
    }

    /**
     * Keeps the provisioner's changed address, which its own node takes too; refused when another
     * node has it or it is outside the provisioner's unicast range.
     */
    public boolean updateProvisioner(Provisioner provisioner) {
        int address = provisioner.getProvisionerAddress();
        ProvisionedMeshNode own = null;
        for (ProvisionedMeshNode node : nodes) {
            if (provisioner.getProvisionerUuid().equals(node.getUuid())) {
                own = node;
            }
        }
        ProvisionedMeshNode holder = getNode(address);
        if ((holder != null && holder != own) || !provisioner.isInUnicastRange(address)) {
            throw new IllegalArgumentException("Address " + address + " is in use or outside the provisioner's range");
        }
        if (own != null) {
            Map<Integer, Element> elements = new LinkedHashMap<>();
            for (Element element : own.getElements().values()) {
                int elementAddress = address + element.getElementAddress() - own.getUnicastAddress();
                elements.put(elementAddress, new Element(elementAddress, element.getLocationDescriptor(), element.getMeshModels()));
            }
            own.setUnicastAddress(address);
            own.setElements(elements);
        }
        notifyChanged();
        return true;
    }

    /** Removes the node with that node's unicast address. */
    public boolean deleteNode(ProvisionedMeshNode node) {
        ProvisionedMeshNode stored = getNode(node.getUnicastAddress());
        if (stored == null) {
            return false;
        }
        nodes.remove(stored);
        notifyChanged();
        return true;
    }

    public boolean updateNodeName(ProvisionedMeshNode node, String name) {
        ProvisionedMeshNode stored = getNode(node.getUnicastAddress());
        if (stored == null) {
            return false;
        }
        stored.setNodeName(name);
        notifyChanged();
        return true;
    }

    /** A copy of the group list. */
    public List<Group> getGroups() {
        return new ArrayList<>(groups);
    }

    /** The group with that address, null if none. */
    public Group getGroup(int address) {
        for (Group group : groups) {
            if (group.getAddress() == address) {
                return group;
            }
        }
        return null;
    }

    /** A group at the lowest free address of the provisioner's group range (not added), null if the range is full. */
    public Group createGroup(Provisioner provisioner, String name) {
        for (AllocatedGroupRange range : provisioner.getAllocatedGroupRanges()) {
            for (int address = range.getLowAddress(); address <= range.getHighAddress(); address++) {
                if (getGroup(address) == null) {
                    return new Group(address, mMeshUUID, name);
                }
            }
        }
        return null;
    }

    /** A group at that address (not added), null if it is outside the provisioner's group range or used. */
    public Group createGroup(Provisioner provisioner, int address, String name) {
        if (!provisioner.isInGroupRange(address) || getGroup(address) != null) {
            return null;
        }
        return new Group(address, mMeshUUID, name);
    }

    public boolean addGroup(Group group) {
        if (getGroup(group.getAddress()) != null) {
            return false;
        }
        groups.add(group);
        notifyChanged();
        return true;
    }

    /** Stores the group's name in the group with its address. */
    public boolean updateGroup(Group group) {
        Group stored = getGroup(group.getAddress());
        if (stored == null) {
            return false;
        }
        stored.setName(group.getName());
        notifyChanged();
        return true;
    }

    public boolean removeGroup(Group group) {
        Group stored = getGroup(group.getAddress());
        if (stored == null) {
            return false;
        }
        groups.remove(stored);
        notifyChanged();
        return true;
    }
}
