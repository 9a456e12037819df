/*
 * Wraps the loaded mesh network and the Bluetooth proxy link in one object and routes traffic both
 * ways. The mesh API turns an outgoing message into PDUs and hands them back through
 * onMeshPduCreated, which writes them to the link. Bytes arriving on the link go back into the
 * mesh API, which decodes them and calls onMeshMessageReceived. Configuration requests are
 * remembered by destination address, so the matching status can be reported with the name of the
 * request it answers. Only received messages, link ready and link lost reach the listener; the
 * other library callbacks do nothing.
 */
package com.brinovia.fscmeshlib.sdk.repository;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.Group;
import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.mesh.MeshManagerCallbacks;
import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.MeshStatusCallbacks;
import no.nordicsemi.android.mesh.Provisioner;
import no.nordicsemi.android.mesh.fsdk.BleMeshManager;
import no.nordicsemi.android.mesh.fsdk.BleMeshManagerCallbacks;
import no.nordicsemi.android.mesh.transport.ConfigMessage;
import no.nordicsemi.android.mesh.transport.ConfigNodeReset;
import no.nordicsemi.android.mesh.transport.ControlMessage;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ProxyConfigAddAddressToFilter;

/**
 * Mesh repository: the current mesh network (MeshManagerApi) and the GATT proxy link to it
 * (BleMeshManager). Messages from nodes and the link state go to one MeshRepositoryListener.
 */
public class MeshRepository implements MeshManagerCallbacks, MeshStatusCallbacks, BleMeshManagerCallbacks {
    /** The first group of a family, the one every node reports to. */
    public static final int DEFAULT_GROUP_ADDRESS = 0xD100;

    final Context context;
    private final MeshManagerApi meshManagerApi;
    private final BleMeshManager bleMeshManager;
    /**
     * Maps a destination address to the simple class name of the last configuration message sent
     * there. A second request to the same address replaces the first, and an entry is cleared only
     * when a configuration message arrives from that address.
     */
    private final Map<Integer, String> pendingConfigRequests = new HashMap<>();
    private MeshRepositoryListener listener;
    private boolean setupProvisionedNode;

    /**
     * Callbacks are registered before loadMeshNetwork so the load results have somewhere to go,
     * though they are ignored here. The GATT callbacks are set before any connect.
     */
    MeshRepository(Context context) {
        this.context = context;
        meshManagerApi = new MeshManagerApi(context);
        meshManagerApi.setMeshManagerCallbacks(this);
        meshManagerApi.setMeshStatusCallbacks(this);
        meshManagerApi.loadMeshNetwork();
        bleMeshManager = new BleMeshManager(context);
        bleMeshManager.setGattCallbacks(this);
    }

    public void setListener(MeshRepositoryListener listener) {
        this.listener = listener;
    }

    /** The current network. */
    public MeshNetwork getMeshNetwork() {
        return meshManagerApi.getMeshNetwork();
    }

    public MeshManagerApi getMeshManagerApi() {
        return meshManagerApi;
    }

    /** Connects to the device as the proxy of the current network. */
    public void connect(FMUnprovisionedDevice device) {
        // Uses the Android device inside the scan result. The request is retried up to three
        // times, 200 ms apart, and runs asynchronously; success is reported through onDeviceReady.
        bleMeshManager.connect(device.getScanResult().getDevice()).retry(3, 200).enqueue();
    }

    public boolean isConnected() {
        return bleMeshManager.isReady();
    }

    public void disconnect() {
        bleMeshManager.disconnect().enqueue();
    }

    /** Sends a message to a unicast or group address through the proxy. */
    public void sendMessage(int dst, MeshMessage meshMessage) {
        if (meshMessage instanceof ConfigMessage) {
            // Example: resetNode(5) stores 5 with "ConfigNodeReset", and a configuration message
            // later arriving from address 5 removes that entry.
            pendingConfigRequests.put(dst, meshMessage.getClass().getSimpleName());
        }
        // This only starts the encoding; the bytes go out later through onMeshPduCreated.
        meshManagerApi.createMeshPdu(dst, meshMessage);
    }

    /** Lets messages sent to the group reach this phone through the proxy. */
    public void addGroupToProxyFilter(Integer groupAddress) {
        if (isConnected()) {
            // Proxy configuration is addressed to 0, the proxy itself. Without a ready link the
            // call does nothing, so it has no effect before onDeviceReady.
            meshManagerApi.createMeshPdu(0, new ProxyConfigAddAddressToFilter(Collections.singletonList(groupAddress)));
        }
    }

    /** Set while a newly provisioned node is being configured; the SDK clears it before it configures a node's subscriptions. */
    public void setSetupProvisionedNode(boolean setupProvisionedNode) {
        this.setupProvisionedNode = setupProvisionedNode;
    }

    public ApplicationKey getAppKey(int keyIndex) {
        return getMeshNetwork().getAppKey(keyIndex);
    }

    public ProvisionedMeshNode getNode(int unicastAddress) {
        return getMeshNetwork().getNode(unicastAddress);
    }

    public List<ProvisionedMeshNode> getNodes() {
        return getMeshNetwork().getNodes();
    }

    public boolean deleteNode(ProvisionedMeshNode node) {
        return getMeshNetwork().deleteNode(node);
    }

    public boolean updateNodeName(ProvisionedMeshNode node, String name) {
        return getMeshNetwork().updateNodeName(node, name);
    }

    /** Resets the node at that address. */
    public void resetNode(int unicastAddress) {
        sendMessage(unicastAddress, new ConfigNodeReset());
    }

    /** Starts a brand-new network and makes it current. */
    public void resetMeshNetwork() {
        meshManagerApi.resetMeshNetwork();
    }

    public void setMeshName(String meshName) {
        getMeshNetwork().setMeshName(meshName);
    }

    /** The current network as JSON. */
    public String exportMeshNetwork() {
        return meshManagerApi.exportMeshNetwork();
    }

    /** The name the current network's file is stored under. */
    public String getMeshName() {
        return getMeshNetwork().getMeshName();
    }

    public String getMeshUuid() {
        // Upper-cased so it matches the mesh_uuid values FMFamily stores, which the LitePal
        // queries compare exactly.
        return getMeshNetwork().getMeshUUID().toUpperCase();
    }

    public Provisioner getSelectedProvisioner() {
        return getMeshNetwork().getSelectedProvisioner();
    }

    /**
     * The group of that name in the current network, or a new one: the first group of a network
     * takes the default group address, later ones the next free address of the provisioner.
     */
    public Group findOrCreateGroup(Context context, Provisioner provisioner, String name) {
        MeshNetwork network = getMeshNetwork();
        // A group whose name equals this one exactly, case included, is returned unchanged.
        for (Group group : network.getGroups()) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        // The choice depends only on whether the network has any group at all, not on whether
        // 0xD100 is already taken.
        return network.getGroups().isEmpty()
                ? network.createGroup(provisioner, DEFAULT_GROUP_ADDRESS, name)
                : network.createGroup(provisioner, name);
    }

    public boolean addGroup(Group group) {
        return getMeshNetwork().addGroup(group);
    }

    public Group getGroup(Integer address) {
        return getMeshNetwork().getGroup(address);
    }

    public boolean updateGroup(Group group) {
        return getMeshNetwork().updateGroup(group);
    }

    // MeshManagerCallbacks

    @Override
    public void onNetworkLoaded(MeshNetwork meshNetwork) {
    }

    /**
     * Network load, update and import results are not passed on; the state is read through
     * getMeshNetwork instead.
     */
    @Override
    public void onNetworkUpdated(MeshNetwork meshNetwork) {
    }

    @Override
    public void onNetworkLoadFailed(String error) {
    }

    @Override
    public void onNetworkImported(MeshNetwork meshNetwork) {
    }

    @Override
    public void onNetworkImportFailed(String error) {
    }

    @Override
    public void onMeshPduCreated(byte[] pdu) {
        // Each PDU produced by createMeshPdu is written to the proxy link.
        bleMeshManager.sendPdu(pdu);
    }

    @Override
    public int getMtu() {
        // The mesh API asks for this size when it splits PDUs, so it follows the link's current
        // maximum packet size.
        return bleMeshManager.getMaximumPacketSize();
    }

    // MeshStatusCallbacks

    @Override
    public void onTransactionFailed(int dst, boolean hasIncompleteTimerExpired) {
    }

    @Override
    public void onUnknownPduReceived(int src, byte[] accessPayload) {
    }

    @Override
    public void onBlockAcknowledgementProcessed(int dst, ControlMessage message) {
    }

    @Override
    public void onBlockAcknowledgementReceived(int src, ControlMessage message) {
    }

    @Override
    public void onMeshMessageProcessed(int dst, MeshMessage meshMessage) {
    }

    /**
     * Decryption failures are dropped like the other status events above, so the listener never
     * hears of them.
     */
    @Override
    public void onMessageDecryptionFailed(String meshLayer, String errorMessage) {
    }

    @Override
    public void onMeshMessageReceived(int src, MeshMessage meshMessage) {
        // With no listener the message is dropped, and any pending request for src stays in the
        // map.
        if (listener == null) {
            return;
        }
        // Every message goes to the listener first, whether it is a configuration status or not.
        listener.onMeshMessageReceived(src, meshMessage.getDst(), meshMessage);
        // Only configuration messages consume a pending entry. The lookup key is the sender, which
        // equals the request's destination when that was a unicast address.
        String request = meshMessage instanceof ConfigMessage ? pendingConfigRequests.remove(src) : null;
        if (request != null) {
            listener.onConfigStatusReceived(src, meshMessage.getDst(), meshMessage, request);
        }
    }

    // BleMeshManagerCallbacks

    @Override
    public void onDataReceived(BluetoothDevice bluetoothDevice, int mtu, byte[] pdu) {
        // Incoming link data goes to the mesh API, which decodes it and calls
        // onMeshMessageReceived once a message is complete.
        meshManagerApi.handleNotifications(mtu, pdu);
    }

    @Override
    public void onDataSent(BluetoothDevice device, int mtu, byte[] pdu) {
        // Reports each written PDU back to the mesh API.
        meshManagerApi.handleWriteCallbacks(mtu, pdu);
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        // This is the same readiness that isConnected checks, so addGroupToProxyFilter starts
        // working from here.
        if (listener != null) {
            listener.onDeviceReady();
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        if (listener != null) {
            listener.onDeviceDisconnected();
        }
    }

    /**
     * Intermediate connection, bonding and error events are not forwarded.
     */
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
    }

    @Override
    public void onBonded(BluetoothDevice device) {
    }

    @Override
    public void onBondingFailed(BluetoothDevice device) {
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
    }
}
