/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ProvisionedMeshNode, a node of the
 * network with its addresses, keys and elements.
 */
package no.nordicsemi.android.mesh.transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.NetworkKey;
import no.nordicsemi.android.mesh.Provisioner;

public class ProvisionedMeshNode {
    private final List<NetworkKey> mAddedNetKeys;
    private final List<ApplicationKey> mAddedAppKeys;
    private String mNodeName;
    private int mUnicastAddress;
    private String mUuid;
    private String mMeshUuid;
    private byte[] mDeviceKey;
    private Map<Integer, Element> mElements = new LinkedHashMap<>();

    /**
     * A node added by the provisioner (not kept), holding the given keys as its added keys.
     */
    public ProvisionedMeshNode(Provisioner provisioner, List<NetworkKey> netKeys, List<ApplicationKey> appKeys) {
        // This stub ignores the provisioner, while the library class takes the node's name, UUIDs
        // and unicast address from it.
        mAddedNetKeys = new ArrayList<>(netKeys);
        mAddedAppKeys = new ArrayList<>(appKeys);
    }

    public List<NetworkKey> getAddedNetKeys() {
        return Collections.unmodifiableList(mAddedNetKeys);
    }

    public List<ApplicationKey> getAddedAppKeys() {
        return Collections.unmodifiableList(mAddedAppKeys);
    }

    public String getNodeName() {
        return mNodeName;
    }

    public void setNodeName(String nodeName) {
        mNodeName = nodeName;
    }

    public int getUnicastAddress() {
        return mUnicastAddress;
    }

    public void setUnicastAddress(int unicastAddress) {
        mUnicastAddress = unicastAddress;
    }

    /** The device UUID, kept exactly as given. */
    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getMeshUuid() {
        return mMeshUuid;
    }

    public void setMeshUuid(String meshUuid) {
        mMeshUuid = meshUuid;
    }

    public byte[] getDeviceKey() {
        return mDeviceKey;
    }

    public void setDeviceKey(byte[] deviceKey) {
        mDeviceKey = deviceKey;
    }

    /** Elements by element address. */
    public Map<Integer, Element> getElements() {
        return Collections.unmodifiableMap(mElements);
    }

    public void setElements(Map<Integer, Element> elements) {
        mElements = new LinkedHashMap<>(elements);
    }
}
