package no.nordicsemi.android.mesh.fsdk;

import android.content.Context;

import java.util.UUID;

import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/**
 * The SDK the Java screens drive devices through (FscMeshSdk.getApi2()): mesh networks, scanning,
 * provisioning, the proxy connection, and the vendor commands to lights, curtains, panels and
 * voice boxes. A group is given as its high address byte in hex ("05" is group 0x05C0); commands
 * to a group go to all nodes with the group inside the payload.
 */
public interface Api2 {
    /** Sets up the mesh and Bluetooth objects; call once before anything else. */
    void Init(Context context);

    String getSdkVer();

    /** Creates, stores and loads a network of that name. */
    void CreateMeshNetwork(String networkName, FscMeshNetworkCallback callback);

    void deleteMeshNetworkFromDb(MeshNetwork meshNetwork);

    /** The network with that mesh UUID, or null. */
    void QueryMeshNetwork(String meshUuid, FscMeshNetworkCallback callback);

    /** All stored networks. */
    void QueryMeshNetworks(FscMeshNetworksCallback callback);

    void SwitchMeshNetwork(MeshNetwork meshNetwork);

    /** The loaded network as JSON. */
    String exportMeshNetwork();

    String exportMeshNetwork(MeshNetwork meshNetwork);

    /** Stores the changes made to the network. */
    void UpMeshnetwork(MeshNetwork meshNetwork);

    /** Loads the network of the JSON. */
    void importMeshNetworkJson(String meshJson);

    void loadMeshNetwork();

    /** The loaded network, null before one is loaded. */
    MeshNetwork getMeshNetwork();

    /** The nodes of the network with that mesh UUID, delivered on the main thread. */
    void getNodes(String meshUuid, QuerNodesCallback callback);

    ProvisionedMeshNode getNode(Integer unicastAddress);

    /** Removes the node from the loaded network in the background; returns at once. */
    boolean deleteNode(ProvisionedMeshNode meshNode);

    void OpenIndicatorByAdv(boolean state);

    void CloseAdv();

    /**
     * BleMeshManager.setClearCacheRequired keeps such a request for the next disconnection only.
     */
    void setClearCacheRequired();

    /**
     * Scans for stoptime ms for the service: unprovisioned devices of that product id and
     * sub-type (MESH_PROVISIONING_UUID) or a proxy of the loaded network (MESH_PROXY_UUID).
     */
    void StartScan(long stoptime, UUID filterUuid, byte devPid, byte devSecondType, FscScancallback callback);

    void StopScan();

    void OpenSearchAdv(String mac);

    void Disconnect();

    boolean isConnect();

    /** Finds a proxy of the loaded network and connects to it. */
    void ConnectNetWork(String networkId, FscConnectCallback callback);

    /** Provisions the device, then configures it through its proxy. */
    void StartProvisionedNode(ExtendedBluetoothDevice device, ProvisioningCallback callback);

    /** Tells the node to join the group (data: group address, 2 bytes big-endian). */
    void AddNodeToGroup(ProvisionedMeshNode meshNode, byte[] data, byte sub, SubscribeGroupCallback callback);

    /**
     * groupAddress is the group's high address byte in hex, so "01" reaches group 0x01C0, the
     * address the devices tab shows as "01C0".
     */
    void ControlLightALL(String groupAddress, byte lightness, byte cct);

    void ControlLightness(String groupAddress, byte lightness);

    void ControlLightct(String groupAddress, byte cct);

    void ControlCurtainOpenPercent(String groupAddress, byte percent);

    void ControlCurtainCleanMil(String groupAddress);

    void ControlCurtainDirection(String groupAddress, byte direction);

    void ControlDevOnOff(String groupAddress, byte onOff);

    void DeleteGroup(String groupAddress);

    /**
     * The reply comes through the callback as the whole vendor access payload, with lightness at
     * byte 6 and colour temperature at byte 7.
     */
    void GetGroupData(String groupAddress, GroupDataCallback callback);

    void AT_SceneBindPanelBen(int meshAddress, int scene, String btnId, String type);

    void SceneBindLightGroup(int scene, String groupAddress, byte lightness, byte ct);

    void SceneBindCurtainGroup(int scene, String groupAddress, byte percent);

    void SceneUnbindGroup(int scene, String groupAddress);

    void DelScene(int scene);

    void ControlSceneOnOff(int scene, byte onOff);

    void SetPanelBtnLight(int meshAddress, byte level);

    void AT_GroupBindPanelBtn(int meshAddress, String groupAddress, String btnId, String type);

    void AT_GroupBindColorBtn(int meshAddress, String btnId, String type);

    void SetAssignRoom(int meshAddress, byte room);

    void SyncVoice(int meshAddress, byte[] data);

    void SynconeB(int meshAddress, int appAddress, byte b);

    /** Config Node Reset to the node. */
    void ResetNode(int meshAddress);

    /** The vendor reset to all nodes. */
    void ResetAllNode();

    void ResetNodeAT(int meshAddress);

    /** Config Node Reset to all nodes. */
    void ResetAllNode2();

    /** The MAC of the node the phone is connected to. */
    String getConnectedAdr();
}
