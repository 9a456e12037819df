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
 */
package no.nordicsemi.android.mesh;

import android.content.Context;

import org.json.JSONException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.mesh.models.SigModel;
import no.nordicsemi.android.mesh.transport.ConfigMessage;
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

public class MeshManagerApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final MeshNetworkStore mStore;
    /** The last configuration message sent to each destination, to know what a status answers. */
    private final Map<Integer, ConfigMessage> mLastConfigMessages = new HashMap<>();
    private MeshManagerCallbacks mMeshManagerCallbacks;
    private MeshStatusCallbacks mMeshStatusCallbacks;
    private MeshNetwork mMeshNetwork;

    public MeshManagerApi(Context context) {
        mStore = new MeshNetworkStore(context);
    }

    public void setMeshManagerCallbacks(MeshManagerCallbacks callbacks) {
        mMeshManagerCallbacks = callbacks;
    }

    public void setMeshStatusCallbacks(MeshStatusCallbacks callbacks) {
        mMeshStatusCallbacks = callbacks;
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

    /** Makes the network of the JSON the current one, at once; then onNetworkImported (or onNetworkImportFailed). */
    public void importMeshNetworkJson(String json) {
        MeshNetwork network;
        try {
            network = MeshNetworkJson.fromJson(json);
        } catch (JSONException e) {
            mMeshManagerCallbacks.onNetworkImportFailed(e.getMessage());
            return;
        }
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

    /** A frame written by the proxy node: the status it carries is applied to the network, then reported. */
    public void handleNotifications(int mtu, byte[] pdu) {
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

    private void setCurrent(MeshNetwork network) {
        if (mMeshNetwork != null) {
            mMeshNetwork.changeListener = changed -> { };
        }
        network.changeListener = this::onNetworkChanged;
        mMeshNetwork = network;
        mLastConfigMessages.clear();
        mStore.writeCurrent(MeshNetworkJson.toJson(network));
    }

    private void onNetworkChanged(MeshNetwork network) {
        mStore.writeCurrent(MeshNetworkJson.toJson(network));
        mMeshManagerCallbacks.onNetworkUpdated(network);
    }

    /**
     * A new network as the configuration database starts one: primary net key and app key (index 0),
     * one provisioner (unicast 0x0001-0x7FFF, groups 0xC000-0xFEFF) and its own node at 0x0001.
     */
    private static MeshNetwork newNetwork() {
        MeshNetwork network = new MeshNetwork(randomUuid(), "Mesh Network");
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
