/*
 * Stand-in for Nordic's nRF Mesh library (not served here): MeshManagerApi, which holds the
 * current network, loads, creates, imports and exports it, turns messages into frames for the
 * proxy node and frames from it into status messages, and applies those statuses to the network.
 *
 * The frames are a plain stand-in for the mesh PDUs: no encryption, no segmentation, no network
 * or transport layer. A proxy PDU here is
 *   byte 0: 0x00 for a mesh message, 0x02 for a proxy configuration message;
 *   mesh message: src (2, big-endian), dst (2, big-endian), then the access payload: the opcode
 *   (1 byte below 0x7F, 2 bytes big-endian for 0x8000-0xBFFF, 3 bytes for vendor opcodes:
 *   0xC0 | op6 then the company id little-endian) followed by the parameters as the Bluetooth Mesh
 *   Model / Profile specifications lay them out (multi-byte fields little-endian);
 *   proxy configuration message: opcode (1; 0x01 = add addresses to filter), then the addresses,
 *   2 bytes big-endian each.
 * The src of the frames sent is the selected provisioner's address. See transport.PlainFrame.
 *
 * Provisioning (PB-GATT over the Mesh Provisioning Service 0x1827) is a plain exchange as well: a
 * proxy PDU of type 0x03 carries one provisioning PDU (type(1), then its parameters as the Mesh
 * Profile lays them out, multi-byte fields big-endian). The phone sends Invite (0x00, attention
 * duration), the device answers Capabilities (0x01); the phone then sends Start (0x02, all zero:
 * no OOB) and, with no public key exchange, confirmation or random, at once Data (0x07: network
 * key(16), key index(2), flags(1), IV index(4), unicast address(2)) unencrypted; the device
 * answers Complete (0x08) or Failed (0x09, error code). The device key is made by the phone.
 *
 * Proxy advertising (service data of 0x1828) is read as the Mesh Profile lays it out: type 0x00 +
 * network id(8), or type 0x01 + hash(8) + random(8). The ids are plain derivations in place of
 * k3 and the identity key's AES: network id = SHA-256(network key), first 8 bytes; node hash =
 * SHA-256(network key || random || unicast address (2, big-endian)), first 8 bytes.
 *
 * Networks: the current one (loaded, imported, created or switched to) and the stored ones by
 * mesh UUID (CreateMeshNetwork, importMeshNetworkJson and UpMeshnetwork store one; a stored network
 * that is current is stored again with each change; deleteMeshNetworkFromDb removes it; a network
 * made by resetMeshNetwork or loadMeshNetwork is not stored). See MeshNetworkStore.
 */
package no.nordicsemi.android.mesh;

import android.content.Context;

import org.json.JSONException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.mesh.fsdk.FscMeshNetworkCallback;
import no.nordicsemi.android.mesh.fsdk.FscMeshNetworksCallback;
import no.nordicsemi.android.mesh.models.SigModel;
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ConfigCompositionDataStatus;
import no.nordicsemi.android.mesh.transport.ConfigMessage;
import no.nordicsemi.android.mesh.transport.ConfigModelAppStatus;
import no.nordicsemi.android.mesh.transport.ConfigModelSubscriptionAdd;
import no.nordicsemi.android.mesh.transport.ConfigModelSubscriptionDelete;
import no.nordicsemi.android.mesh.transport.ConfigModelSubscriptionStatus;
import no.nordicsemi.android.mesh.transport.ConfigModelSubscriptionVirtualAddressAdd;
import no.nordicsemi.android.mesh.transport.ConfigNodeResetStatus;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.PlainFrame;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.utils.MeshParserUtils;

public class MeshManagerApi {
    public static final UUID MESH_PROVISIONING_UUID = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    public static final UUID MESH_PROXY_UUID = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int TYPE_PROVISIONING_PDU = 0x03;

    private final MeshNetworkStore mStore;
    /** The last configuration message sent to each destination, to know what a status answers. */
    private final Map<Integer, ConfigMessage> mLastConfigMessages = new HashMap<>();
    private MeshManagerCallbacks mMeshManagerCallbacks;
    private MeshStatusCallbacks mMeshStatusCallbacks;
    private MeshProvisioningStatusCallbacks mProvisioningStatusCallbacks;
    private MeshNetwork mMeshNetwork;
    private UnprovisionedMeshNode mUnprovisionedNode;
    private int mProvisioningAddress;

    public MeshManagerApi(Context context) {
        mStore = new MeshNetworkStore(context);
    }

    public void setMeshManagerCallbacks(MeshManagerCallbacks callbacks) {
        mMeshManagerCallbacks = callbacks;
    }

    public void setMeshStatusCallbacks(MeshStatusCallbacks callbacks) {
        mMeshStatusCallbacks = callbacks;
    }

    public void setProvisioningStatusCallbacks(MeshProvisioningStatusCallbacks callbacks) {
        mProvisioningStatusCallbacks = callbacks;
    }

    /** Loads the stored current network, or creates a new one if none is stored; then onNetworkLoaded. */
    public void loadMeshNetwork() {
        MeshNetwork network;
        try {
            String json = mStore.readCurrent();
            network = json == null ? newNetwork() : MeshNetworkJson.fromJson(json);
        } catch (IOException | JSONException e) {
            mMeshManagerCallbacks.onNetworkLoadFailed(e.getMessage());
            return;
        }
        setCurrent(network);
        mMeshManagerCallbacks.onNetworkLoaded(network);
    }

    /** Makes a brand-new network the current one; then onNetworkLoaded. */
    public void resetMeshNetwork() {
        MeshNetwork network = newNetwork();
        setCurrent(network);
        mMeshManagerCallbacks.onNetworkLoaded(network);
    }

    public MeshNetwork getMeshNetwork() {
        return mMeshNetwork;
    }

    /** The current network as JSON. */
    public String exportMeshNetwork() {
        return MeshNetworkJson.toJson(mMeshNetwork);
    }

    /** The network as JSON. */
    public String exportMeshNetwork(MeshNetwork network) {
        return MeshNetworkJson.toJson(network);
    }

    /** A new network of that name, stored and made the current one; then onNetworkLoaded and the callback. */
    public void CreateMeshNetwork(String meshName, FscMeshNetworkCallback callback) {
        MeshNetwork network = newNetwork(meshName);
        mStore.write(network.getMeshUUID(), MeshNetworkJson.toJson(network));
        setCurrent(network);
        mMeshManagerCallbacks.onNetworkLoaded(network);
        callback.onMeshNetwork(network);
    }

    /** Delivers the network with that mesh UUID (the current one, else a stored one), null if there is none. */
    public void QueryMeshNetwork(String meshUuid, FscMeshNetworkCallback callback) {
        callback.onMeshNetwork(findNetwork(meshUuid));
    }

    /** Delivers the stored networks. */
    public void GetMeshNetworks(FscMeshNetworksCallback callback) {
        List<MeshNetwork> networks = new ArrayList<>();
        List<String> uuids = mStore.storedUuids();
        Collections.sort(uuids);
        for (String uuid : uuids) {
            MeshNetwork network = findNetwork(uuid);
            if (network != null) {
                networks.add(network);
            }
        }
        callback.onMeshNetworks(networks);
    }

    /** Makes the network the current one; then onNetworkLoaded. */
    public void SwitchMeshNetwork(MeshNetwork network) {
        setCurrent(network);
        mMeshManagerCallbacks.onNetworkLoaded(network);
    }

    /** Stores the network as it is now (name, provisioners, nodes); the current one also as current. */
    public void UpMeshnetwork(MeshNetwork network) {
        mStore.write(network.getMeshUUID(), MeshNetworkJson.toJson(network));
        if (network == mMeshNetwork) {
            onNetworkChanged(network);
        }
    }

    /** The nodes of the network with that mesh UUID, null if there is none; it reads files, so call it off the main thread. */
    public List<ProvisionedMeshNode> getNodes(String meshUuid) {
        MeshNetwork network = findNetwork(meshUuid);
        return network == null ? null : network.getNodes();
    }

    /** Removes the stored copy of the network; a current network stays loaded. */
    public void deleteMeshNetworkFromDb(MeshNetwork network) {
        mStore.delete(network.getMeshUUID());
    }

    private MeshNetwork findNetwork(String meshUuid) {
        if (mMeshNetwork != null && mMeshNetwork.getMeshUUID().equalsIgnoreCase(meshUuid)) {
            return mMeshNetwork;
        }
        try {
            String json = mStore.read(meshUuid);
            if (json == null) {
                return null;
            }
            MeshNetwork network = MeshNetworkJson.fromJson(json);
            network.changeListener = changed -> mStore.write(changed.getMeshUUID(), MeshNetworkJson.toJson(changed));
            return network;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The device UUID, the first 16 bytes of the provisioning service data. */
    public UUID getDeviceUuid(byte[] serviceData) {
        ByteBuffer buffer = ByteBuffer.wrap(serviceData);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /** Sends Provisioning Invite to the device on the provisioning link. */
    public void identifyNode(UUID deviceUuid) {
        mUnprovisionedNode = new UnprovisionedMeshNode(deviceUuid);
        sendProvisioningPdu(ProvisioningState.States.PROVISIONING_INVITE, new byte[]{0x00, 0x05});
    }

    /**
     * Sends Provisioning Start and Data: the primary network key, IV index 0 and the address that
     * assignUnicastAddress kept (else the next free one for the device's elements).
     */
    public void startProvisioning(UnprovisionedMeshNode meshNode) {
        mUnprovisionedNode = meshNode;
        Integer assigned = mMeshNetwork.takeAssignedUnicastAddress();
        mProvisioningAddress = assigned != null ? assigned : mMeshNetwork.nextAvailableUnicastAddress(
                meshNode.getProvisioningCapabilities().getNumberOfElements(), mMeshNetwork.getSelectedProvisioner());
        sendProvisioningPdu(ProvisioningState.States.PROVISIONING_START, new byte[]{0x02, 0x00, 0x00, 0x00, 0x00, 0x00});
        NetworkKey key = mMeshNetwork.netKeys.get(0);
        ByteBuffer data = ByteBuffer.allocate(26).put((byte) 0x07).put(key.getKey())
                .putShort((short) key.getKeyIndex()).put((byte) 0x00).putInt(0).putShort((short) mProvisioningAddress);
        sendProvisioningPdu(ProvisioningState.States.PROVISIONING_DATA_SENT, data.array());
    }

    private void sendProvisioningPdu(ProvisioningState.States state, byte[] provisioningPdu) {
        byte[] pdu = MeshParserUtils.concat(new byte[]{TYPE_PROVISIONING_PDU}, provisioningPdu);
        mMeshManagerCallbacks.sendProvisioningPdu(mUnprovisionedNode, pdu);
        mProvisioningStatusCallbacks.onProvisioningStateChanged(mUnprovisionedNode, state, pdu);
    }

    private void handleProvisioningPdu(byte[] pdu) {
        UnprovisionedMeshNode meshNode = mUnprovisionedNode;
        if (meshNode == null || pdu.length < 2) {
            return;
        }
        switch (pdu[1]) {
            case 0x01:
                meshNode.setProvisioningCapabilities(Arrays.copyOfRange(pdu, 2, pdu.length));
                mProvisioningStatusCallbacks.onProvisioningStateChanged(meshNode, ProvisioningState.States.PROVISIONING_CAPABILITIES, pdu);
                break;
            case 0x08:
                mUnprovisionedNode = null;
                ProvisionedMeshNode node = newNode(meshNode);
                mMeshNetwork.addNode(node);
                mProvisioningStatusCallbacks.onProvisioningCompleted(node, ProvisioningState.States.PROVISIONING_COMPLETE, pdu);
                break;
            case 0x09:
                mUnprovisionedNode = null;
                mProvisioningStatusCallbacks.onProvisioningFailed(meshNode, ProvisioningState.States.PROVISIONING_FAILED, pdu);
                break;
            default:
                break;
        }
    }

    /** The node the device became: its elements are known by number only until its composition data comes. */
    private ProvisionedMeshNode newNode(UnprovisionedMeshNode meshNode) {
        ProvisionedMeshNode node = new ProvisionedMeshNode(null,
                Collections.singletonList(mMeshNetwork.netKeys.get(0)), Collections.emptyList());
        node.setNodeName("Mesh Node");
        node.setUuid(meshNode.getDeviceUuid().toString().toUpperCase(Locale.US));
        node.setUnicastAddress(mProvisioningAddress);
        node.setMeshUuid(mMeshNetwork.getMeshUUID());
        node.setDeviceKey(randomKey());
        Map<Integer, Element> elements = new LinkedHashMap<>();
        for (int i = 0; i < meshNode.getProvisioningCapabilities().getNumberOfElements(); i++) {
            elements.put(mProvisioningAddress + i, new Element(mProvisioningAddress + i, 0, Collections.emptyMap()));
        }
        node.setElements(elements);
        return node;
    }

    /** Whether the proxy service data carries a network id. */
    public boolean isAdvertisingWithNetworkIdentity(byte[] serviceData) {
        return serviceData != null && serviceData.length == 9 && serviceData[0] == 0x00;
    }

    /** Whether the proxy service data carries a node identity. */
    public boolean isAdvertisedWithNodeIdentity(byte[] serviceData) {
        return serviceData != null && serviceData.length == 17 && serviceData[0] == 0x01;
    }

    /** Whether the network id advertised is that of a network key of the current network. */
    public boolean networkIdMatches(byte[] serviceData) {
        byte[] advertised = Arrays.copyOfRange(serviceData, 1, 9);
        for (NetworkKey key : mMeshNetwork.netKeys) {
            if (Arrays.equals(advertised, Arrays.copyOf(sha256(key.getKey()), 8))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the node identity advertised is that of the node, under a network key of the current network. */
    public boolean nodeIdentityMatches(ProvisionedMeshNode node, byte[] serviceData) {
        byte[] hash = Arrays.copyOfRange(serviceData, 1, 9);
        byte[] random = Arrays.copyOfRange(serviceData, 9, 17);
        byte[] address = {(byte) (node.getUnicastAddress() >> 8), (byte) node.getUnicastAddress()};
        for (NetworkKey key : mMeshNetwork.netKeys) {
            byte[] input = MeshParserUtils.concat(MeshParserUtils.concat(key.getKey(), random), address);
            if (Arrays.equals(hash, Arrays.copyOf(sha256(input), 8))) {
                return true;
            }
        }
        return false;
    }

    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the network of the JSON and makes it the current one, at once; then onNetworkImported (or onNetworkImportFailed). */
    public void importMeshNetworkJson(String json) {
        MeshNetwork network;
        try {
            network = MeshNetworkJson.fromJson(json);
        } catch (JSONException e) {
            mMeshManagerCallbacks.onNetworkImportFailed(e.getMessage());
            return;
        }
        mStore.write(network.getMeshUUID(), json);
        setCurrent(network);
        mMeshManagerCallbacks.onNetworkImported(network);
    }

    /** Frames the message for dst and hands the frame to onMeshPduCreated; then onMeshMessageProcessed. */
    public void createMeshPdu(int dst, MeshMessage meshMessage) {
        int src = mMeshNetwork.getSelectedProvisioner().getProvisionerAddress();
        byte[] pdu = PlainFrame.create(src, dst, meshMessage);
        if (meshMessage instanceof ConfigMessage) {
            mLastConfigMessages.put(dst, (ConfigMessage) meshMessage);
        }
        mMeshManagerCallbacks.onMeshPduCreated(pdu);
        mMeshStatusCallbacks.onMeshMessageProcessed(dst, meshMessage);
    }

    /**
     * A frame written by the device: a provisioning PDU goes on with the provisioning; the status a
     * mesh message carries is applied to the network, then reported.
     */
    public void handleNotifications(int mtu, byte[] pdu) {
        if (pdu.length > 0 && pdu[0] == TYPE_PROVISIONING_PDU) {
            handleProvisioningPdu(pdu);
            return;
        }
        if (!PlainFrame.isMeshMessage(pdu)) {
            return;
        }
        int src = PlainFrame.getSrc(pdu);
        MeshMessage message = PlainFrame.parse(pdu);
        if (message == null) {
            mMeshStatusCallbacks.onUnknownPduReceived(src, PlainFrame.getAccessPayload(pdu));
            return;
        }
        if (message instanceof ConfigModelSubscriptionStatus) {
            applySubscriptionStatus(src, (ConfigModelSubscriptionStatus) message);
        } else if (message instanceof ConfigCompositionDataStatus) {
            ProvisionedMeshNode node = mMeshNetwork.getNode(src);
            if (node != null) {
                node.setElements(((ConfigCompositionDataStatus) message).getElements(node.getUnicastAddress()));
                mMeshNetwork.notifyChanged();
            }
        } else if (message instanceof ConfigModelAppStatus) {
            applyModelAppStatus(src, (ConfigModelAppStatus) message);
        } else if (message instanceof ConfigNodeResetStatus) {
            ProvisionedMeshNode node = mMeshNetwork.getNode(src);
            if (node != null) {
                mMeshNetwork.deleteNode(node);
            }
        }
        mMeshStatusCallbacks.onMeshMessageReceived(src, message);
    }

    /** A frame was written to the proxy node; createMeshPdu has reported all there is. */
    public void handleWriteCallbacks(int mtu, byte[] pdu) {
    }

    private void applySubscriptionStatus(int src, ConfigModelSubscriptionStatus status) {
        ConfigMessage request = mLastConfigMessages.get(src);
        ProvisionedMeshNode node = mMeshNetwork.getNode(src);
        if (!status.isSuccessful() || node == null) {
            return;
        }
        Element element = node.getElements().get(status.getElementAddress());
        MeshModel model = element == null ? null : element.getMeshModels().get(status.getModelIdentifier());
        if (model == null) {
            return;
        }
        if (request instanceof ConfigModelSubscriptionAdd || request instanceof ConfigModelSubscriptionVirtualAddressAdd) {
            model.addSubscriptionAddress(status.getSubscriptionAddress());
        } else if (request instanceof ConfigModelSubscriptionDelete) {
            model.removeSubscriptionAddress(status.getSubscriptionAddress());
        } else {
            return;
        }
        mMeshNetwork.notifyChanged();
    }

    private void applyModelAppStatus(int src, ConfigModelAppStatus status) {
        ProvisionedMeshNode node = mMeshNetwork.getNode(src);
        Element element = node == null ? null : node.getElements().get(status.getElementAddress());
        MeshModel model = element == null ? null : element.getMeshModels().get(status.getModelIdentifier());
        if (status.isSuccessful() && model != null) {
            model.setBoundAppKeyIndex(status.getAppKeyIndex());
            mMeshNetwork.notifyChanged();
        }
    }

    private void setCurrent(MeshNetwork network) {
        if (mMeshNetwork != null) {
            mMeshNetwork.changeListener = changed -> { };
        }
        network.changeListener = this::onNetworkChanged;
        mMeshNetwork = network;
        mLastConfigMessages.clear();
        store(network);
    }

    private void onNetworkChanged(MeshNetwork network) {
        store(network);
        mMeshManagerCallbacks.onNetworkUpdated(network);
    }

    /** Writes the current network, and its stored copy if it has one. */
    private void store(MeshNetwork network) {
        String json = MeshNetworkJson.toJson(network);
        mStore.writeCurrent(json);
        if (mStore.contains(network.getMeshUUID())) {
            mStore.write(network.getMeshUUID(), json);
        }
    }

    /**
     * A new network as the configuration database starts one: primary net key and app key (index 0),
     * one provisioner (unicast 0x0001-0x7FFF, groups 0xC000-0xFEFF) and its own node at 0x0001.
     */
    private static MeshNetwork newNetwork() {
        return newNetwork("Mesh Network");
    }

    private static MeshNetwork newNetwork(String meshName) {
        MeshNetwork network = new MeshNetwork(randomUuid(), meshName);
        network.netKeys.add(new NetworkKey(0, "Network Key 1", randomKey()));
        network.appKeys.add(new ApplicationKey(0, 0, "Application Key 1", randomKey()));
        Provisioner provisioner = new Provisioner("Mesh Provisioner", randomUuid(),
                Collections.singletonList(new AllocatedUnicastRange(0x0001, 0x7FFF)),
                Collections.singletonList(new AllocatedGroupRange(0xC000, 0xFEFF)), 0x0001);
        network.provisioners.add(provisioner);

        ProvisionedMeshNode node = new ProvisionedMeshNode(provisioner, network.netKeys, network.appKeys);
        node.setNodeName(provisioner.getProvisionerName());
        node.setUuid(provisioner.getProvisionerUuid());
        node.setUnicastAddress(0x0001);
        node.setMeshUuid(network.getMeshUUID());
        node.setDeviceKey(randomKey());
        Map<Integer, MeshModel> models = new LinkedHashMap<>();
        models.put(0x0000, new SigModel(0x0000)); // Configuration Server
        models.put(0x0001, new SigModel(0x0001)); // Configuration Client
        node.setElements(Collections.singletonMap(0x0001, new Element(0x0001, 0, models)));
        network.nodes.add(node);
        return network;
    }

    private static String randomUuid() {
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    private static byte[] randomKey() {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return key;
    }
}
