/*
 * Provides one process-wide entry point for Bluetooth Mesh "families". Each family is a mesh
 * network exported as JSON to a file and mirrored by LitePal rows for the family, its nodes, its
 * groups and MAC-to-unicast records. Devices join in two steps. checkValidDevices connects to the
 * first chosen device and swaps AT commands that hand over the network keys and a MAC-to-address
 * list. beginProvisioningCheckedValidDevices then builds the node entries locally and connects to
 * the strongest device as the mesh proxy. Group, reset and light commands go through the mesh
 * repository, and their status messages are routed to the most recently registered callback, so
 * getInstance and init must run before any other call.
 */
package com.brinovia.fscmeshlib.sdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;

import com.brinovia.fscmeshlib.R;
import com.brinovia.fscmeshlib.blue.ble.controler.FscBleCentralApi;
import com.brinovia.fscmeshlib.blue.ble.controler.FscBleCentralApiImp;
import com.brinovia.fscmeshlib.blue.ble.controler.FscBleCentralCallbacksImp;
import com.brinovia.fscmeshlib.blue.common.bean.ConnectType;
import com.brinovia.fscmeshlib.blue.common.utils.MsgLogger;
import no.nordicsemi.android.mesh.transport.ConfigModelSubscriptionAdd;
import no.nordicsemi.android.mesh.transport.ConfigModelSubscriptionDelete;
import no.nordicsemi.android.mesh.transport.ConfigModelSubscriptionVirtualAddressAdd;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.GenericOnOffGet;
import no.nordicsemi.android.mesh.transport.GenericOnOffSet;
import no.nordicsemi.android.mesh.transport.GenericOnOffStatus;
import no.nordicsemi.android.mesh.transport.LightCtlGet;
import no.nordicsemi.android.mesh.transport.LightCtlSet;
import no.nordicsemi.android.mesh.transport.LightCtlSetUnacknowledged;
import no.nordicsemi.android.mesh.transport.LightCtlStatus;
import no.nordicsemi.android.mesh.transport.LightLightnessGet;
import no.nordicsemi.android.mesh.transport.LightLightnessSet;
import no.nordicsemi.android.mesh.transport.LightLightnessStatus;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.transport.VendorModelMessageUnacked;
import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice;
import com.brinovia.fscmeshlib.sdk.interfaces.CreateFamilyCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.CreateGroupCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.DeleteFamilyCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.DetectedCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.ExitGroupCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.JoinGroupCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.LightBrightnessCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.LightStateCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.LightTemperatureCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.ProvisionCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.RestoreDeviceCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.ScanResultCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.SwitchFamilyCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.UpdateFamilyNameCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.UpdateGroupNameCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.UpdateNodeNameCallback;
import com.brinovia.fscmeshlib.sdk.repository.MeshRepository;
import com.brinovia.fscmeshlib.sdk.repository.MeshRepositoryListener;
import com.brinovia.fscmeshlib.sdk.repository.MeshRepositoryProvider;
import com.brinovia.fscmeshlib.sdk.repository.MeshServiceUuids;
import com.brinovia.fscmeshlib.sdk.repository.ScannerListener;
import com.brinovia.fscmeshlib.sdk.repository.ScannerRepository;
import com.brinovia.fscmeshlib.sdk.repository.ScannerUtils;
import com.brinovia.fscmeshlib.sdk.utils.FamilyFileStore;
import com.brinovia.fscmeshlib.sdk.utils.ScanDataUtils;
import com.brinovia.fscmeshlib.sdk.utils.SdkPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.Group;
import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.NetworkKey;
import no.nordicsemi.android.mesh.models.VendorModel;
import no.nordicsemi.android.mesh.transport.ConfigMessage;

import no.nordicsemi.android.mesh.utils.MeshAddress;
import no.nordicsemi.android.mesh.utils.MeshParserUtils;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/*
 *  单例模式，在使用前需要 getInstance();
 * */

public class FMeshSDK {
    /**
     * Context from init, used for resources, preferences and the family files; methods that read
     * it need init to have run first.
     */
    private Context mContext;
    /**
     * Bluetooth Brinovia Api
     */
    private FscBleCentralApi mFscBleCentralApi;
    /**
     * Mesh Repository
     */
    private MeshRepository mFscMeshRepository;
    /**
     * Scanner Repository
     */
    private ScannerRepository mFscScannerRepository;
    /**
     * Stays true until the first plain OK reply of a check session triggers the AT+PRLIST command;
     * checkValidDevices sets it back to true, so each session sends the address list once.
     */
    private boolean provisionListPending = true;
    /**
     * MAC of the first device passed to checkValidDevices. Every AT command in both provisioning
     * steps goes to this one peer, so beginProvisioningCheckedValidDevices depends on
     * checkValidDevices having set it.
     */
    private String selectedDevice = null;
    /**
     * Devices confirmed during a check session, in the order they were confirmed; handed to
     * DetectedCallback and later to onProvisionSuccess.
     */
    private List<FMUnprovisionedDevice> mDetectedDevices = new ArrayList<>();
    private List<ExtendedNode> extendedNodeList = new ArrayList<>();
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * created the singleton; the timeouts, proxy connection and group edits posted below all run
     * there.
     */
    private Handler mHandler = new Handler();
    /**
     * Unicast addresses already reported through onProvisionSuccess in the current session, so
     * repeated status messages from one node do not save duplicate rows.
     */
    private List<Integer> srcNode = new ArrayList<>();
    /**
     * MAC string to the unicast address assigned in the PRLIST step;
     * beginProvisioningCheckedValidDevices reads it back and needs an entry for each device it
     * provisions.
     */
    private HashMap<String, Integer> matchGetNodeAddress = new HashMap<>();
    /**
     * Family whose mesh uuid is used to match scanned proxies against saved device addresses; set
     * by the switch, connect, scan and provisioning calls.
     */
    private FMFamily mCurrentFamily;
    /**
     * Unicast address of the node chosen as proxy, or -1 before any has been matched;
     * restoreDevice refuses to reset this node while other nodes remain.
     */
    private int proxyNodeAddress = -1;
    /**
     * Set by the 0x0E status branch when a new node reports; the 10-second timer in
     * beginProvisioningCheckedValidDevices reports failure only while this is still false.
     */
    private boolean isProvisionSuccess = false;
    /**
     * Each callback field holds only the most recently registered listener of its kind, so a newer
     * request takes over the replies to an older one.
     */
    private ScanResultCallback mScanResultCallback;
    private SwitchFamilyCallback mSwitchFamilyCallback;
    private LightStateCallback mLightStateCallback;
    private LightBrightnessCallback mLightBrightnessCallback;
    private LightTemperatureCallback mLightTemperatureCallback;
    private JoinGroupCallback mJoinGroupCallback;
    private ExitGroupCallback mExitGroupCallback;
    private ProvisionCallback mProvisionCallback;

    /**
     * 扫描回调接口
     */
    public ScannerListener mFscScannerCallback = new ScannerListener() {
        // Forwards to the scan callback only devices whose type is 7. mScanResultCallback must
        // already have been set by beginScanUnprovisionedDevice, because it is called without a
        // null check.
        @Override
        public void onUnprovisionedDeviceFound(FMUnprovisionedDevice device) {
            ScannerListener.super.onUnprovisionedDeviceFound(device);
            if (device.getDeviceType() == 7) {
                mScanResultCallback.scannerResult(device);
            }
        }

        // Proxy matching: each result's MAC is compared with the DeviceAddress rows saved for the
        // current family. On a match, scanning stops, the row's unicast address becomes the proxy
        // address and the repository connects to that device.
        @Override
        public void onScanResult(ScanResult result) {
            // Any exception, such as one from a null current family, is swallowed, so a failed
            // result simply leaves the scan running.
            try {
                FMUnprovisionedDevice scannerUnprovisionedDevice = new FMUnprovisionedDevice(result, 1);
                List<DeviceAddress> deviceAddresses = LitePalRepository.getInstance().findDeviceAddressByMeshUuid(mCurrentFamily.getMesh_uuid());
                MsgLogger.d("deviceProxyFounds","mCurrentFamily.getMesh_uuid() => " + mCurrentFamily.getMesh_uuid());
                for (int i = 0; i < deviceAddresses.size(); i++) {
                    if (scannerUnprovisionedDevice.getAddress().equals(deviceAddresses.get(i).getDevice_address())) {
                        // Removing the listener and stopping the scan before connecting keeps
                        // later results from starting another connection.
                        stopScanUnprovisionedDevice();
                        proxyNodeAddress = deviceAddresses.get(i).getUnicastAddress();
                        FMUnprovisionedDevice fmUnprovisionedDevice = new FMUnprovisionedDevice(result,1);
                        mFscMeshRepository.connect(fmUnprovisionedDevice);
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
    };

    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static FMeshSDK instance;

    /**
     * after getInstance
     * use FMessSDK need to init();
     */
    public static FMeshSDK getInstance() {
        if (instance == null) {
            instance = new FMeshSDK();
        }
        return instance;
    }

    /**
     * init
     */
    public void init(Context context) {
        // Order matters here. LitePal must be initialised before any row is read or saved, and
        // both repositories must exist before the first-run family creation posted below runs.
        mContext = context;
        LitePal.initialize(context);
        // F-BLE-Central Api
        mFscBleCentralApi = FscBleCentralApiImp.getInstance(context);
        // In this class the BLE central API serves only the AT-command phase of provisioning; all
        // mesh traffic goes through the mesh repository.
        mFscBleCentralApi.initialize();
        // Mesh Repository
        mFscMeshRepository = MeshRepositoryProvider.getMeshRepository(context);
        // Scanner Repository
        mFscScannerRepository = ScannerUtils.getScannerRepository(context);
        // 首次启动 初始创建Family
        if (!SdkPreferences.from(context).get("firstCreate", false)){
            initCreateFamily();
        }

        // All mesh and configuration status messages handled by the SDK arrive through this single
        // listener.
        mFscMeshRepository.setListener(new MeshRepositoryListener() {
            @Override
            public void onMeshMessageReceived(int src, int dst, MeshMessage meshMessage) {
                MsgLogger.d("onReceiveMessage opCode => "+meshMessage.getOpCode());
                // 获取设备状态信息(有 开关 亮度 色温)
                switch (meshMessage.getOpCode()){
                    // Handled only when addressed to the default group. The network is exported to
                    // the family file first, then the same parameters are echoed to the sender as
                    // an unacknowledged vendor message with opcode 0xCF on the first app key.
                    case 0x0E: // AppKeyStatus  所有的手机返回的状态都能回调到这里
                        if (dst == MeshRepository.DEFAULT_GROUP_ADDRESS) {
                            MeshNetwork meshNetwork = mFscMeshRepository.getMeshNetwork();
                            String json = mFscMeshRepository.exportMeshNetwork();
                            FamilyFileStore.write(context, meshNetwork.getMeshName(),json.getBytes());
                            List<ApplicationKey> appKeys = meshNetwork.getAppKeys();
                            if (meshNetwork.getNode(Integer.valueOf(src)) != null) {
                                VendorModelMessageUnacked vendorModelMessageUnacked = new VendorModelMessageUnacked(appKeys.get(0), 0x11111111, 0x11111111, Integer.parseInt("CF", 16), meshMessage.mParameters);
                                mFscMeshRepository.sendMessage(src, vendorModelMessageUnacked);
                            }
                            // A node counts as newly provisioned the first time it reports here.
                            // It gets an ExtendedNode row with zero brightness and temperature,
                            // the success flag is set so the timeout stays quiet, and
                            // onProvisionSuccess receives the row and the detected list.
                            ProvisionedMeshNode provisionedMeshNode = meshNetwork.getNode(Integer.valueOf(src));
                            if (provisionedMeshNode != null && !srcNode.contains(src)) {
                                srcNode.add(src);
                                ExtendedNode extendedNode = new ExtendedNode();
                                extendedNode.setId(provisionedMeshNode.getUnicastAddress());
                                // Node and mesh uuids are upper-cased to match the upper-case mesh
                                // uuid stored on family and group rows.
                                extendedNode.setNode_uuid(provisionedMeshNode.getUuid().toUpperCase());
                                extendedNode.setNode_name(provisionedMeshNode.getNodeName());
                                extendedNode.setNode_address(provisionedMeshNode.getUnicastAddress());
                                extendedNode.setNode_type(1);
                                extendedNode.setMesh_uuid(provisionedMeshNode.getMeshUuid().toUpperCase());
                                extendedNode.setNode_brightness(0);
                                extendedNode.setNode_color_temperature(0);
                                extendedNode.save();
                                isProvisionSuccess = true;
                                // Expects mProvisionCallback to have been set by
                                // beginProvisioningCheckedValidDevices, since it is called without
                                // a null check.
                                mProvisionCallback.onProvisionSuccess(extendedNode,mDetectedDevices);
                            }
                        }
                        break;
                    case 0x8204: // Generic OnOff Status
                        if(meshMessage instanceof GenericOnOffStatus){
                            Boolean onOffSp = ((GenericOnOffStatus) meshMessage).getPresentState();
                            if (mLightStateCallback != null){
                                mLightStateCallback.lightState(src,onOffSp);
                            }
                        }

                        break;
                    case 0x824E: // Light Lightness Status
                        if (meshMessage instanceof LightLightnessStatus) {
                            // Scales the 0..65520 lightness to a percentage with integer division;
                            // for example 32760*100/65520 = 50, the inverse of the scaling in
                            // controlDeviceLightLevel.
                            int brightness = (((LightLightnessStatus) meshMessage).getPresentLightness()*100)/65520;
                            if (mLightBrightnessCallback != null){
                                mLightBrightnessCallback.lightBrightnessLevel(src,brightness);
                            }

                        }
                        break;
                    case 0x8260: // Light ctl status
                        if (meshMessage instanceof LightCtlStatus) {
                            // Inverts the 800 + 192*level formula used by the CTL set methods: a
                            // present temperature of 2720 gives (2720-800)/192 = 10, and values
                            // between steps round down.
                            int temperature = (((LightCtlStatus) meshMessage).getPresentTemperature()-800)/192;
                            if (mLightTemperatureCallback != null){
                                mLightTemperatureCallback.lightTemperatureLevel(src,temperature);
                            }
                        }

                        break;

                }
            }

            @Override
            public void onConfigStatusReceived(int src, int dst, MeshMessage meshMessage, String requestName) {
                // Only the model subscription status opcode 0x801F is handled, and requestName
                // tells which request it answers. Only the plain add and delete requests reach a
                // callback; virtual, overwrite and delete-all replies are ignored.
                if (meshMessage.getOpCode() == 0x801F) {
                    if (requestName.equals("ConfigModelSubscriptionAdd")) {
                        // Expects deviceJoinGroup or groupAddDevice to have set
                        // mJoinGroupCallback, as it is not null-checked.
                        mJoinGroupCallback.joinGroupSuccess();
                    } else if (requestName.equals("ConfigModelSubscriptionVirtualAddressAdd")) {

                    } else if (requestName.equals("ConfigModelSubscriptionOverwrite")) {

                    } else if (requestName.equals("ConfigModelSubscriptionVirtualAddressOverwrite")) {

                    } else if (requestName.equals("ConfigModelSubscriptionDelete")) {
                        // Expects deviceExitGroup or groupRemoveDevice to have set
                        // mExitGroupCallback, as it is not null-checked.
                        mExitGroupCallback.exitGroupSuccess();
                    } else if (requestName.equals("ConfigModelSubscriptionVirtualAddressDelete")) {

                    } else if (requestName.equals("ConfigModelSubscriptionDeleteAll")) {

                    }
                }
            }

            @Override
            public void onDeviceDisconnected() {
                // In this class a dropped mesh link is only logged; no callback is notified.
                MsgLogger.d("FMeshSDK 蓝牙断开连接");
            }

            @Override
            public void onDeviceReady() {
                MsgLogger.d("FMeshSDK 蓝牙连接成功");
                // Waits 3 seconds after the link is ready. It then adds the default group to the
                // proxy filter so messages sent to that group, which the 0x0E branch expects, are
                // forwarded to the phone. Finally it stops the proxy scan and reports
                // switchFamilySuccess.
                mHandler.postDelayed(() -> {
                    Group defaultGroup = mFscMeshRepository.findOrCreateGroup(context, mFscMeshRepository.getSelectedProvisioner(), context.getString(R.string.default_group_name));
                    mFscMeshRepository.addGroupToProxyFilter(Integer.valueOf(defaultGroup.getAddress()));
                    stopScanUnprovisionedDevice();
                    if (mSwitchFamilyCallback != null)
                    mSwitchFamilyCallback.switchFamilySuccess();
                }, 3000);
            }
        });
    }

    /**
     * connect proxy node of the family by scanner; with that family's proxy link up, link and
     * proxy record stay as they are
     */
    public void connectProxyNode(FMFamily family) {
        // Evaluated before mCurrentFamily is overwritten: the live link is reused only when it was
        // made for a family with the same mesh uuid. Passing the same family again keeps the link,
        // while a different family or a dropped link starts a new proxy scan.
        boolean linked = mCurrentFamily != null && family != null && mFscMeshRepository.isConnected()
                && family.getMesh_uuid().equals(mCurrentFamily.getMesh_uuid());
        mCurrentFamily = family;
        if (!linked) {
            connectProxyNode();
        }
    }

    /**
     * connect proxy node by scanner
     * current family mesh devices need.
     */
    private void connectProxyNode() {
        // Removing the listener before adding it again keeps the scanner from holding it twice,
        // which would run onScanResult twice for each result.
        MsgLogger.d("connectProxyNode...");
        if (mFscScannerCallback != null && mFscScannerRepository != null) {
            mFscScannerRepository.removeListener(mFscScannerCallback);
        }
        try {
            if (mFscScannerRepository != null) {
                mFscScannerRepository.addListener(mFscScannerCallback);
                // Scans for the proxy service, so results reach onScanResult, which connects to
                // the first device of the current family whose MAC it recognises.
                mFscScannerRepository.startScan(MeshServiceUuids.MESH_PROXY_UUID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 默认创建的 Family
     */
    private void initCreateFamily(){
        // Deferred by one second on mHandler; because createFamily resets the repository's
        // network, any network edits made during that second are replaced.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String familyName = mContext.getResources().getString(R.string.default_family);
                createFamily(familyName, new CreateFamilyCallback() {
                    @Override
                    public void createFamilySuccess(FMFamily family) {
                        // The first-run flag is stored only when the family saves, so a failed
                        // save leaves the next init to try again.
                        SdkPreferences.from(mContext).put("firstCreate",true);
                    }

                    @Override
                    public void createGroupFail(String error) {
                    }
                });
            }
        },1000);
    }

    /**
     * provision devices which check valid or not.
     * List<FMUnprovisionedDevice>
     */
    public void beginProvisioningCheckedValidDevices(FMFamily family,List<FMUnprovisionedDevice> devices, ProvisionCallback callback) {
        // Second step of adding devices, to be called after checkValidDevices has confirmed the
        // devices and sent the address list. A 10-second timer reports onProvisionFail unless a
        // new node has reported through the 0x0E branch by then.
        mProvisionCallback = callback;
        isProvisionSuccess = false;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isProvisionSuccess) {
                    mProvisionCallback.onProvisionFail();
                }
            }
        }, 10000);
        mCurrentFamily = family;
        // Sent to the peer chosen in checkValidDevices; the node building below runs only when the
        // BLE API reports that the AT command finished.
        byte[] data = "AT+PRCFM=1\r\n".getBytes();
        mFscBleCentralApi.sendATCommand(selectedDevice, data);
        // Replaces the callbacks installed by checkValidDevices, so later packets from that
        // session no longer update the detected list.
        mFscBleCentralApi.setCallbacks(new FscBleCentralCallbacksImp() {
            @Override
            public void endATCommand() {
                super.endATCommand();
                // The AT-command peer is disconnected before the local node entries are built and
                // the mesh connection is made.
                quitProvisioningCheckedValidDevices(selectedDevice);
                List<Integer> nodeList = new ArrayList<>();
                for (int i = 0; i < devices.size(); i++) {
                    String unProvisionDeviceAddress = devices.get(i).getAddress();
                    // Each device must have an entry from the PRLIST step of checkValidDevices; a
                    // missing entry makes this unboxing throw.
                    int nodeAddress = matchGetNodeAddress.get(unProvisionDeviceAddress);
                    nodeList.add(nodeAddress);

                    mFscMeshRepository.getMeshNetwork().assignUnicastAddress(nodeAddress);
                    FMUnprovisionedDevice unprovisionedDevice = devices.get(i);
                    // The first 16 bytes of the provisioning service data, as 32 hex characters,
                    // become the node uuid. Underscores inserted at 8, 13, 18 and 23 split it into
                    // groups of 8-4-4-4-12 characters, so "A1B2C3D4E5F6..." becomes
                    // "A1B2C3D4_E5F6_...".
                    byte[] serviceData = ScanDataUtils.getServiceData(unprovisionedDevice.getScanResult(),MeshServiceUuids.MESH_PROVISIONING_UUID);
                    String serviceUuid = ScannerUtils.bytesToHex(serviceData).substring(0,32);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.delete(0,stringBuilder.length());
                    stringBuilder.append(serviceUuid);
                    stringBuilder.insert(8, "_");
                    stringBuilder.insert(13, "_");
                    stringBuilder.insert(18, "_");
                    stringBuilder.insert(23, "_");
                    // The node is assembled locally from the network's own net keys, app keys and
                    // selected provisioner, not read back from the device.
                    List<NetworkKey> network_netKeys = mFscMeshRepository.getMeshNetwork().getNetKeys(); // 获取 NetKeys
                    List<ApplicationKey> network_appKeys = mFscMeshRepository.getMeshNetwork().getAppKeys(); // 获取 AppKeys
                    ProvisionedMeshNode provisionedMeshNode = new ProvisionedMeshNode(mFscMeshRepository.getMeshNetwork().getSelectedProvisioner(), network_netKeys, network_appKeys);
                    // The default name is the device string resource followed by the unicast
                    // address in the hex form produced by nodeMeshAddress.
                    provisionedMeshNode.setNodeName(mContext.getString(R.string.device)+nodeMeshAddress(nodeAddress));
                    provisionedMeshNode.setUnicastAddress(nodeAddress);
                    provisionedMeshNode.setUuid(stringBuilder.toString());
                    provisionedMeshNode.setMeshUuid(mFscMeshRepository.getMeshNetwork().getMeshUUID());
                    // Takes the first 12 hex characters of the uuid, which the code treats as the
                    // MAC, and reverses their byte order; "A1B2C3D4E5F6" becomes "F6E5D4C3B2A1".
                    String temp = MeshParserUtils.bytesToHex(ScanDataUtils.reverse(MeshParserUtils.toByteArray(serviceUuid.substring(0, 12))), false); // device mac address
                    // Those 12 hex characters plus 20 fixed ones give 32 hex characters, a 16-byte
                    // device key that depends only on the uuid prefix.
                    byte[] deviceKey = MeshParserUtils.toByteArray(temp + "B729DA6AA0516EF1DE29");
                    provisionedMeshNode.setDeviceKey(deviceKey); // 设置 Device Key
                    // Each node gets a single element at its own unicast address holding only the
                    // vendor model 0x11111111; deviceJoinGroup and groupAddDevice look for exactly
                    // this model id.
                    Map<Integer, Element> elements = new HashMap<>();
                    Map<Integer, MeshModel> models = new LinkedHashMap<>();
                    VendorModel meshModel = new VendorModel(MeshParserUtils.hexToInt("11111111"));
                    models.put(MeshParserUtils.hexToInt("11111111"), meshModel);
                    Element element = new Element(nodeAddress, 0, models);
                    elements.put(nodeAddress, element);
                    provisionedMeshNode.setElements(elements);
                    // Added to the in-memory network; the family file is next rewritten when the
                    // node's 0x0E status arrives or another edit saves it.
                    mFscMeshRepository.getMeshNetwork().addNode(provisionedMeshNode);
                    MeshNetwork meshNetwork = mFscMeshRepository.getMeshNetwork();

                    // Records the MAC-to-unicast pairing so proxy scans and proxy selection can
                    // map a scanned MAC back to its node.
                    DeviceAddress deviceAddress = new DeviceAddress();
                    deviceAddress.setUnicastAddress(nodeAddress);
                    deviceAddress.setMesh_uuid(meshNetwork.getMeshUUID());
                    deviceAddress.setDevice_address(devices.get(i).getAddress());
                    deviceAddress.save();
                }
                // Storing the highest assigned address lets the next check session continue above
                // it; addresses 9, 7 and 11 sort to 7, 9, 11, and 11 is stored.
                Collections.sort(nodeList);
                int lastNodeAddress = nodeList.get(nodeList.size() - 1);
                SdkPreferences.from(mContext).put("node_address",lastNodeAddress);
                // After 5 seconds the strongest device becomes the proxy. RSSI values are sorted
                // and the largest is taken, so among -80, -55 and -70 the device at -55 is
                // connected. Devices with equal RSSI share a map key, and the last one in the list
                // wins.
                mHandler.postDelayed(() -> {
                    try {
                        Map<Integer, FMUnprovisionedDevice> deviceRssi = new HashMap<>();
                        List<Integer> rssiList = new ArrayList<>();
                        for (int i = 0; i < devices.size(); i++) {
                            deviceRssi.put(devices.get(i).getRssi(), devices.get(i));
                            rssiList.add(devices.get(i).getRssi());
                            MsgLogger.d("RSSI","rssi => "+devices.get(i).getRssi());
                        }
                        Collections.sort(rssiList);
                        int rssiData = rssiList.get(rssiList.size() - 1);
                        MsgLogger.d("RSSI","rssiData => "+rssiData);
                        FMUnprovisionedDevice nowDevice = deviceRssi.get(rssiData);
                        // The chosen device's saved unicast address is recorded as the proxy so
                        // restoreDevice can refuse to reset it.
                        List<DeviceAddress> deviceAddresses = LitePalRepository.getInstance().findDeviceAddressByMeshUuid(family.getMesh_uuid());
                        for (int j = 0; j < deviceAddresses.size(); j++) {
                            if (nowDevice.getAddress().equals(deviceAddresses.get(j).getDevice_address())) {
                                proxyNodeAddress = deviceAddresses.get(j).getUnicastAddress();
                            }
                        }
                        mFscMeshRepository.connect(nowDevice);
                    } catch (Exception e) {
                        // Any exception while choosing or connecting the proxy is reported as a
                        // provisioning failure.
                        mProvisionCallback.onProvisionFail();
                    }
                }, 5000);
            }
        });
    }

    /**
     * start scan unprovisioned devices by push button after.
     */
    public void beginScanUnprovisionedDevice(FMFamily family,ScanResultCallback callback) {
        // Listens on the provisioning service UUID, with results passing through
        // mFscScannerCallback; the family is recorded first so later steps use its mesh uuid.
        try {
            mCurrentFamily = family; // 当前的family
            if (mFscScannerRepository != null) {
                this.mScanResultCallback = callback;
                mFscScannerRepository.addListener(mFscScannerCallback);
                mFscScannerRepository.startScan(MeshServiceUuids.MESH_PROVISIONING_UUID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first 16 bytes of the provisioning service data as 32 hex characters, the same
     * value that beginProvisioningCheckedValidDevices formats into the node uuid.
     */
    public String getUnProvisionDeviceUuid(ScanResult result) {
        byte[] serviceData = ScanDataUtils.getServiceData(result, MeshServiceUuids.MESH_PROVISIONING_UUID);
        return ScannerUtils.bytesToHex(serviceData).substring(0, 32);
    }

    /**
     * connect and request devices mac_address
     */
    public void checkValidDevices(List<FMUnprovisionedDevice> unProvisionDevice, DetectedCallback callback) {
        // First step of adding devices. It clears the previous session's state, then accepts 1 to
        // 20 devices. The upper bound keeps the PRLIST payload, 10 bytes per device, inside the
        // 256-byte buffer.
        extendedNodeList.clear();
        mDetectedDevices.clear();
        srcNode.clear();
        provisionListPending = true;
        if (unProvisionDevice == null) {
            callback.onDetectedFail("unProvisionDevice == null");
            return;
        }
        if (unProvisionDevice.size() < 1) {
            callback.onDetectedFail("unProvisionDevice.size() < 1");
            return;
        }
        if (unProvisionDevice.size() > 20) {
            callback.onDetectedFail("unProvisionDevice.size() > 20");
            return;
        }
        // Only the first device is connected; it receives the keys and the full address list and
        // reports provisioning state for the others.
        selectedDevice = unProvisionDevice.get(0).getAddress();
        mFscBleCentralApi.setCallbacks(new FscBleCentralCallbacksImp() {
            // These two overrides only call through to the base class.
            @Override
            public void blePeripheralConnected(BluetoothGatt gatt, String address, ConnectType type) {
                super.blePeripheralConnected(gatt, address, type);
            }

            @Override
            public void blePeripheralDisconnected(BluetoothGatt gatt, String address, int status) {
                super.blePeripheralDisconnected(gatt, address, status);
            }

            @Override
            public void packetReceived(String address, String text, String characteristic, byte[] data) {
                super.packetReceived(address, text, characteristic, data);
                // Once the link is open, AT+NDINFO carries the network's first net key and first
                // app key, followed by zero bytes in runs of 16, 4, 4, 1 and 2. With 16-byte keys
                // the bytes after the comma total 16+16+16+4+4+1+2 = 59, the count in the prefix.
                if (text.contains("OK,Opened$")) {
                    byte[] nodeInfoCommand = "AT+NDINFO=59,".getBytes();
                    nodeInfoCommand = MeshParserUtils.concat(nodeInfoCommand, mFscMeshRepository.getMeshNetwork().getNetKeys().get(0).getKey());
                    nodeInfoCommand = MeshParserUtils.concat(nodeInfoCommand, mFscMeshRepository.getMeshNetwork().getAppKeys().get(0).getKey());
                    nodeInfoCommand = MeshParserUtils.concat(nodeInfoCommand, new byte[16]);
                    nodeInfoCommand = MeshParserUtils.concat(nodeInfoCommand, new byte[4]);
                    nodeInfoCommand = MeshParserUtils.concat(nodeInfoCommand, new byte[4]);
                    nodeInfoCommand = MeshParserUtils.concat(nodeInfoCommand, new byte[1]);
                    nodeInfoCommand = MeshParserUtils.concat(nodeInfoCommand, new byte[2]);
                    nodeInfoCommand = MeshParserUtils.concat(nodeInfoCommand, "\r\n".getBytes());
                    mFscBleCentralApi.sendATCommand(selectedDevice, nodeInfoCommand);
                    // Adds the connected device itself to the detected list once the link opens,
                    // at most once per session.
                    for (int i = 0; i < unProvisionDevice.size(); i++) {
                        if (unProvisionDevice.get(i).getAddress() == selectedDevice) {
                            if (!mDetectedDevices.contains(unProvisionDevice.get(i))) {
                                mDetectedDevices.add(unProvisionDevice.get(i));
                                callback.onDetectedDevice(selectedDevice, mDetectedDevices);
                            }
                        }
                    }
                }
                // Any OK reply other than the open confirmation, such as the answer to AT+NDINFO,
                // triggers the address list, but only once per session.
                if (text.indexOf("OK,Opened") == -1 && text.indexOf("OK") != -1) {
                    if (provisionListPending) {
                        provisionListPending = false;
                        // Starts from the highest address saved by the last provisioning. If that
                        // node still exists, 2 is added here, and 2 more per device: a saved 7
                        // gives 11, 13 and so on, while a fresh 0 with no node gives 2, 4 and so
                        // on.
                        int nodeAddress = SdkPreferences.from(mContext).get("node_address", 0);
                        if (mFscMeshRepository.getNode(nodeAddress) != null) {
                            nodeAddress = nodeAddress + 2;
                        }

                        // 256 bytes are reserved; at most 20 devices of 10 bytes each use 200.
                        byte[] commands = new byte[256];
                        int index = 0, length = 0;
                        for (int i = 0; i < unProvisionDevice.size(); i++) {
                            String macAddress = unProvisionDevice.get(i).getAddress();
                            // The MAC "AA:BB:CC:DD:EE:FF" is parsed into six bytes and reversed to
                            // FF EE DD CC BB AA.
                            String[] hex = macAddress.split(":");
                            byte[] bytes = new byte[6];
                            for (int j = 0; j < 6; j++) {
                                bytes[j] = (byte) Integer.parseInt(hex[j], 16);
                            }
                            byte[] macAddressBytes = ScanDataUtils.reverse(bytes);
                            nodeAddress = nodeAddress + 2;
                            int assignedAddress = nodeAddress;
                            // The assigned address is remembered by MAC for
                            // beginProvisioningCheckedValidDevices.
                            matchGetNodeAddress.put(macAddress, assignedAddress);
                            byte[] assignedAddressBytes = MeshAddress.addressIntToBytes(assignedAddress);
                            MsgLogger.d("节点地址 => " + MeshParserUtils.bytesToHex(assignedAddressBytes,false) + "\r\n" + "mac地址 => " + macAddress);
                            // Each 10-byte entry is the reversed MAC, the 2-byte address in
                            // reversed order (0x0009 is sent as 09 00), then two zero bytes.
                            byte[] assignedMac = MeshParserUtils.concat(macAddressBytes, ScanDataUtils.reverse(assignedAddressBytes));
                            byte[] macRange = new byte[2];
                            assignedMac = MeshParserUtils.concat(assignedMac, macRange);
                            // index is the entry length, 10, so entry i is copied to offset 10*i.
                            index = assignedMac.length;
                            System.arraycopy(assignedMac, 0, commands, index * i, assignedMac.length);
                            length++;
                        }

                        // The number after AT+PRLIST= is the payload length, 10 per device, and
                        // the buffer is trimmed to that many bytes; 3 devices give AT+PRLIST=30
                        // and 30 bytes.
                        String spellMac = "AT+PRLIST=" + unProvisionDevice.size() * 10 + ",";
                        commands = Arrays.copyOfRange(commands, 0, length * index);
                        byte[] command = spellMac.getBytes();
                        command = MeshParserUtils.concat(command, commands);
                        command = MeshParserUtils.concat(command, "\r\n".getBytes());
                        mFscBleCentralApi.sendATCommand(selectedDevice, command);
                    }
                }
                // A provisioning state report carries a device MAC without colons as its second
                // comma-separated field. A matching device is added to the detected list once, and
                // the callback receives the updated list.
                if (text.indexOf("+PRSTATE=1") != -1) {
                    String value = text.split(",")[1];
                    for (int i = 0; i < unProvisionDevice.size(); i++) {
                        if (unProvisionDevice.get(i).getAddress().replace(":", "").equals(value)) {
                            if (!mDetectedDevices.contains(unProvisionDevice.get(i))) {
                                mDetectedDevices.add(unProvisionDevice.get(i));
                                callback.onDetectedDevice(selectedDevice, mDetectedDevices);
                            }
                        }
                    }
                }
            }
        });
        // Starts the exchange; replies arrive in packetReceived above.
        mFscBleCentralApi.connectToModify(selectedDevice);
    }

    /**
     * disconnect provision ble device
     */
    public void quitProvisioningCheckedValidDevices(String selectedDeviceAddress) {
        // Disconnects the given address, but only after checkValidDevices has set a selected
        // device.
        if (selectedDevice != null) {
            mFscBleCentralApi.disconnect(selectedDeviceAddress);
        }
    }

    /**
     * stop scanner devices
     */
    public void stopScanUnprovisionedDevice() {
        // Removes the listener as well as stopping the scan, so a later scan starts with no
        // listener left over.
        if (mFscScannerRepository != null) {
            mFscScannerRepository.removeListener(mFscScannerCallback);
            mFscScannerRepository.stopScan();
        }
    }

    /**
     * nodeMacAddress
     *
     * @param uuid node uuid to mac address
     */
    public String nodeMacAddress(String uuid) {
        // Takes the first 13 uuid characters, drops the underscore and puts a colon after every
        // pair except the last; "A1B2C3D4_E5F6_..." becomes "A1:B2:C3:D4:E5:F6".
        return uuid.substring(0, 13).replace("_", "").replaceAll("(..)(?!$)", "$1:");
    }

    /**
     * nodeMeshAddress
     *
     * @param address node address to String format
     */
    public String nodeMeshAddress(int address) {
        // Two address bytes as hex with the prefix flag set, so address 9 becomes "0x0009" in
        // default node names.
        byte[] value = MeshAddress.addressIntToBytes(address);
        return MeshParserUtils.bytesToHex(value, true);
    }

    /**
     * groupMeshAddress
     *
     * @param address group address to String format
     */
    public String groupMeshAddress(int address) {
        // Widens the address to 4 bytes, hex-encodes it without a prefix, removes every "0000" run
        // and then adds "0x"; 0xC000 gives "0000C000", then "C000", then "0xC000".
        byte[] value = MeshParserUtils.intToBytes(address);
        return "0x" + MeshParserUtils.bytesToHex(value, false).replace("0000", "");
    }

    /**
     * 切换当前的 Family
     */
    public void switchCurrentFamily(FMFamily family, SwitchFamilyCallback callback) {
        // 释放其他Family 的扫描接口
        if (mFscScannerCallback != null && mFscScannerRepository != null) {
            mFscScannerRepository.removeListener(mFscScannerCallback);
        }

        // The callback is kept for onDeviceReady, which reports success only after a proxy link is
        // up and 3 seconds have passed.
        mSwitchFamilyCallback = callback;
        mCurrentFamily = family;
        try {
            // The family file is found by name: the mesh name upper-cased plus ".json", so "Home"
            // looks for "HOME.json". On a match, its JSON replaces the repository's network and
            // the family id becomes the current one in preferences.
            File files[] = FamilyFileStore.listFiles(mContext);
            String familyJson = "";
            for (File file : files) {
                if (file.getName().equals(family != null ? (family.getMesh_name()).toUpperCase() + ".json" : "")) {
                    try {
                        familyJson = FamilyFileStore.read(mContext, new FileInputStream(file));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();                    }
                    if (familyJson != null) {
                        mFscMeshRepository.getMeshManagerApi().importMeshNetworkJson(familyJson);
                        SdkPreferences.from(mContext).put("family_id", family.getId());
                    }
                }
            }
            // The JSON's nodes array decides the path. With more than one entry, any link is
            // dropped and a proxy of the new family is scanned for, and success comes later from
            // onDeviceReady. Otherwise success is reported at once without connecting.
            if (family != null) {
                JSONObject jsonObject = null;
                // If no file matched, the empty string fails to parse, and the null object makes
                // the next lookup throw; the outer catch turns that into switchFamilyFail.
                try {
                    jsonObject = new JSONObject(familyJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray nodes = null;
                try {
                    nodes = jsonObject.getJSONArray("nodes");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (nodes.length() > 1) { // 数组等于一 直连, 大于1, proxy连接
                    if (mFscMeshRepository.isConnected()){
                        mFscMeshRepository.disconnect();
                    }
                        connectProxyNode();
                }else {
                    // Callers may pass a null callback, as createFamily does, in which case both
                    // outcomes are silent.
                    if (mSwitchFamilyCallback != null){
                        mSwitchFamilyCallback.switchFamilySuccess();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            if (mSwitchFamilyCallback != null){
                mSwitchFamilyCallback.switchFamilyFail(e.getMessage());
            }
        }
    }

    /**
     * 查询所有Family -> List<FamilyBean>
     */
    public List<FMFamily> queryAllFamilys() {
        return LitePalRepository.getInstance().findAllFamily(true);
    }

    /**
     * 获取当前使用的Family
     */
    public FMFamily queryCurrentFamily() {
        // Reads the id saved by the switch or create calls; it is -1 when none has been saved, and
        // that value is passed to the lookup unchanged.
        long family_id = SdkPreferences.from(mContext).get("family_id", -1L);
        return LitePalRepository.getInstance().findFamily(family_id, true);
    }

    /**
     * 创建Family
     */
    public void createFamily(String familyName,CreateFamilyCallback callback) {
        // Starts a fresh network in the repository, names it, writes its JSON to the family file
        // and imports that JSON back, so the repository holds the same network that was saved.
        mFscMeshRepository.resetMeshNetwork();
        mFscMeshRepository.setMeshName(familyName);
        MeshNetwork meshNetwork = mFscMeshRepository.getMeshNetwork();
        String json = mFscMeshRepository.exportMeshNetwork();
        FamilyFileStore.write(mContext,mFscMeshRepository.getMeshName(),json.getBytes());
        mFscMeshRepository.getMeshManagerApi().importMeshNetworkJson(json);
        FMFamily family = new FMFamily();
        family.setMesh_uuid(meshNetwork.getMeshUUID().toUpperCase());
        family.setMesh_name(meshNetwork.getMeshName());
        // Only after the row saves is the family made current, its id stored and the callback
        // told; the default group is added after the callback returns.
        if (family.save()) {
            switchCurrentFamily(family, null);
            SdkPreferences.from(mContext).put("family_id", family.getId());
            callback.createFamilySuccess(family);
            createDefaultGroup(family);
        } else {
            // A failed save is reported through createGroupFail with the family-creation message.
            callback.createGroupFail(mContext.getString(R.string.family_create_fail));
        }
    }

    /**
     * 创建 Family 时创建的默认 group
     */
    private void createDefaultGroup(FMFamily family) {
        // The default group is found or created under its resource name and added to the proxy
        // filter. It is recorded as an ExtendedGroup row with no group type, so the type-1 query
        // in createGroupToCurrentFamily does not count it. It is then added to the network and the
        // family file is rewritten.
        Group group = mFscMeshRepository.findOrCreateGroup(mContext, mFscMeshRepository.getSelectedProvisioner(), mContext.getString(R.string.default_group_name));
        mFscMeshRepository.addGroupToProxyFilter(Integer.valueOf(group.getAddress()));
        ExtendedGroup extendedGroup = new ExtendedGroup();
        extendedGroup.setMesh_uuid(family.getMesh_uuid().toUpperCase());
        extendedGroup.setGroup_name(mContext.getString(R.string.default_group_name));
        extendedGroup.setGroup_address(group.getAddress());
        extendedGroup.save();
        mFscMeshRepository.addGroup(group);
        FamilyFileStore.write(mContext, mFscMeshRepository.getMeshName(), mFscMeshRepository.exportMeshNetwork().getBytes());
    }

    /**
     * 修改当前的Family Name
     */
    public void modifyCurrentFamilyName(FMFamily family, String newFamilyName, UpdateFamilyNameCallback callback) {
        /**
         *  1、从当前的使用的 Family 修改
         *  2、保存成功, 需要把当前的家的修改一下
         */
        long currentFamilyId = SdkPreferences.from(mContext).get("family_id", -1L);
        // Only the family whose id matches the stored current id can be renamed, because the
        // rename acts on the network loaded in the repository.
        if (family.getId() == currentFamilyId) { // 可以修改 根据名字
            MeshNetwork meshNetwork = mFscMeshRepository.getMeshNetwork();
            String meshOldJsonName = meshNetwork.getMeshName();
            // The old file is renamed before the name changes, then the network is exported under
            // the new name and written over it, so the file name and its JSON stay in step.
            FamilyFileStore.rename(mContext, meshOldJsonName, newFamilyName);
            meshNetwork.setMeshName(newFamilyName);
            String familyNewJsonName = meshNetwork.getMeshName();
            String newFamilyJson = mFscMeshRepository.exportMeshNetwork();
            MsgLogger.d("onNetworkLoaded--modifyCurrentFamilyName--");
            FamilyFileStore.write(mContext, familyNewJsonName, newFamilyJson.getBytes());
            FMFamily fmFamily = LitePalRepository.getInstance().findFamily(family.getId(), true);
            // If no row is found for the id, neither callback is called.
            if (fmFamily != null) {
                fmFamily.setMesh_name(newFamilyName);
                if (fmFamily.save()) { // 保存成功就回调成功
                    callback.updateFamilyNameSuccess();
                } else {
                    callback.updateFamilyNameFail(mContext.getString(R.string.family_modify_failed));
                }
            }
        } else {
            callback.updateFamilyNameFail(mContext.getString(R.string.only_current_family));
        }
    }

    /**
     * 删除Family
     */
    public void deleteFamily(FMFamily family, DeleteFamilyCallback callback) {
        // Refused for the family loaded in the repository (compared by mesh uuid) and for any
        // family that still has node rows. Otherwise its file and row are removed, and success is
        // confirmed by looking the row up again.
        String oldFamilyName = family.getMesh_name();
        String familyMeshUuid = family.getMesh_uuid();
        List<ExtendedNode> extendedNodes = LitePalRepository.getInstance().findExtendedNodeByMeshUuid(familyMeshUuid, true);
        if (!familyMeshUuid.equals(mFscMeshRepository.getMeshUuid())) { // 非当前Family
            if (extendedNodes == null || extendedNodes.size() <= 0) {
                FamilyFileStore.delete(mContext,oldFamilyName);
                LitePalRepository.getInstance().deleteFamily(family);
                FMFamily fmFamily = LitePalRepository.getInstance().findFamily(family.getId(), true);
                if (fmFamily == null) {
                    callback.deleteFamilySuccess();
                } else {
                    callback.deleteFamilyFail(mContext.getString(R.string.delete_family_failed));
                }
            } else {
                callback.deleteFamilyFail(mContext.getString(R.string.delete_family_before_remove_nodes));
            }
        } else {
            callback.deleteFamilyFail(mContext.getString(R.string.using_family_cannot_delete));
        }
    }

    /**
     * 查询当前的 Family 下的所有设备 Node Extender
     */
    public List<ExtendedNode> getAllDeviceForCurrentFamily(FMFamily currentFamily) {
        return LitePalRepository.getInstance().findExtendedNodeByMeshUuid(currentFamily.getMesh_uuid(), true);
    }

    /**
     * 删除当前Family下面的设备
     */
    public boolean deleteDeviceForCurrentFamily(FMFamily family, ExtendedNode extendedNode) {
        // Finds the network node with the row's unicast address and deletes it from the network.
        // Returns true only when such a node exists and the delete succeeds; the row is then
        // removed if a family is given, and the family file is rewritten.
        List<ProvisionedMeshNode> provisionedMeshNodes = mFscMeshRepository.getNodes();
        for (ProvisionedMeshNode node : provisionedMeshNodes) {
            if (node != null && node.getUnicastAddress() == extendedNode.getNode_address()) { // 判断要删除的地址跟节点里面的地址是否一致
                if (mFscMeshRepository.deleteNode(node)) {
                    if (family != null) {
                        LitePalRepository.getInstance().deleteExtendedNode(extendedNode.getId());
                    }
                    MeshNetwork meshNetwork = mFscMeshRepository.getMeshNetwork();
                    String json = mFscMeshRepository.exportMeshNetwork();
            MsgLogger.d("onNetworkLoaded--deleteDeviceForCurrentFamily--");
            FamilyFileStore.write(mContext, meshNetwork.getMeshName(), json.getBytes());
                } else {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 修改点亮的名字
     */
    public void updateDeviceName(String deviceName,ExtendedNode extendedNode,UpdateNodeNameCallback callback) {
        // The node is looked up by unicast address and its rows by node uuid; if no row exists, a
        // new row holding only the name is saved. Success needs both the row save and the network
        // rename to succeed.
        ProvisionedMeshNode node = mFscMeshRepository.getNode(extendedNode.getNode_address());
        List<ExtendedNode> beans = LitePalRepository.getInstance().findExtendedNodeByNodeUuid(node.getUuid(), true);
        if (beans == null || beans.isEmpty()) {
            ExtendedNode bean = new ExtendedNode();
            bean.setNode_name(deviceName);
            boolean saveSuccess = bean.save();
            boolean saveSuccessToNetwork = mFscMeshRepository.updateNodeName(node, deviceName);
            if (saveSuccess && saveSuccessToNetwork) {
                callback.updateNodeNameSuccess();
            } else {
                callback.updateNodeNameFail();
            }
        } else {
            beans.get(0).setNode_name(deviceName);
            boolean saveSuccess = beans.get(0).save();
            boolean saveSuccessToNetwork = mFscMeshRepository.updateNodeName(node, deviceName);
            if (saveSuccess && saveSuccessToNetwork) {
                callback.updateNodeNameSuccess();
            } else {
                callback.updateNodeNameFail();
            }
        }
    }

    /**
     * 修改组别名
     */
    public void modifyGroupName(String groupNewName, ExtendedGroup extendedGroup,UpdateGroupNameCallback callback) {
        /**
         * 先修改Mesh里面的Group名字
         * 再修改Extened里面的Group名字
         */
        Group groupValue = mFscMeshRepository.getGroup(extendedGroup.getGroup_address());
        // The network group is renamed in memory before any save, so the group object keeps the
        // new name even if a later save fails.
        groupValue.setName(groupNewName);
        List<ExtendedGroup> extendedGroups = LitePalRepository.getInstance().findExtendedGroupByMeshUuid(groupValue.getMeshUuid(), true);
        // With no rows for the mesh uuid, a new row with only the name is saved. Otherwise each
        // row with a matching address is renamed and the callback runs once per match, so with no
        // match it never runs.
        if (extendedGroups.isEmpty()) {
            ExtendedGroup newExtendedGroup = new ExtendedGroup();
            newExtendedGroup.setGroup_name(groupNewName);
            boolean extendedGroupSaved = newExtendedGroup.save();
            boolean meshGroupUpdated = mFscMeshRepository.updateGroup(groupValue);
            if (extendedGroupSaved && meshGroupUpdated) {
                callback.updateGroupNameSuccess(groupNewName);
            } else {
                callback.updateGroupNameFail();
            }
        } else {
            for (ExtendedGroup storedGroup : extendedGroups) {
                if (extendedGroup.getGroup_address().intValue() == storedGroup.getGroup_address().intValue()) {
                    storedGroup.setGroup_name(groupNewName);
                    boolean extendedGroupSaved = storedGroup.save();
                    boolean meshGroupUpdated = mFscMeshRepository.updateGroup(groupValue);
                    if (extendedGroupSaved && meshGroupUpdated) {
                        callback.updateGroupNameSuccess(groupNewName);
                    } else {
                        callback.updateGroupNameFail();
                    }
                }
            }
        }
    }

    /**
     * 把设备加入到组别, 该设备可以加入到多个组
     */
    public void deviceJoinGroup(ExtendedNode extendedNode, ExtendedGroup extendedGroup,JoinGroupCallback callback) {
        // Needs a live proxy link; the result arrives later through onConfigStatusReceived as
        // joinGroupSuccess.
        if (!mFscMeshRepository.isConnected()){
            callback.joinGroupFail(mContext.getString(R.string.un_connect_device));
            return;
        }
        mJoinGroupCallback = callback;
        mFscMeshRepository.setSetupProvisionedNode(false);
        // Posted with zero delay, so the work runs on the handler's looper after the current
        // message, and the 200 ms sleeps below hold up that looper.
        mHandler.postDelayed(() -> {
            Map<Integer, Integer> models = new HashMap<>();
            List<ProvisionedMeshNode> provisionedMeshNodeList = mFscMeshRepository.getNodes();
            for (ProvisionedMeshNode provisionedMeshNode : provisionedMeshNodeList) {
                if (provisionedMeshNode != null && provisionedMeshNode.getUnicastAddress() == extendedNode.getNode_address()) {
                    for (Element element : provisionedMeshNode.getElements().values()) {
                        for (MeshModel model : element.getMeshModels().values()) {
                            // The map is keyed by the vendor model id, so only the first element
                            // found hosting model 0x11111111 is used, and at most one subscription
                            // message is sent.
                            if (model.getModelId() == 0x11111111 && models.get(0x11111111) == null) {
                                models.put(0x11111111, element.getElementAddress());
                            }
                        }
                    }
                    // A node without that model gets nothing sent and no callback.
                    if (models.isEmpty()) return;
                    Group mGroup = mFscMeshRepository.getGroup(extendedGroup.getGroup_address());
                    for (Map.Entry<Integer, Integer> elements : models.entrySet()) {
                        Integer elementInteger = elements.getKey();
                        Integer eleAddress = elements.getValue();
                        ConfigMessage mMeshMessage;
                        // A group with a label UUID is joined through a virtual-address
                        // subscription; any other group is joined through its plain group address.
                        if (mGroup != null && mGroup.getAddressLabel() != null) {
                            mMeshMessage = new ConfigModelSubscriptionVirtualAddressAdd(eleAddress, mGroup.getAddressLabel(), elementInteger);
                        } else {
                            mMeshMessage = new ConfigModelSubscriptionAdd(eleAddress, mGroup != null ? mGroup.getAddress() : null, elementInteger);
                        }
                        mFscMeshRepository.sendMessage(extendedNode.getNode_address(), mMeshMessage);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 0);
    }

    /**
     * 已经添加进组内的设备
     */
    public List<ExtendedNode> getHaveAddedDevicesForGroup(FMFamily mCurrentFamily, ExtendedGroup extendedGroup) {
        // Membership is read from the subscriptions stored in the loaded network, not queried from
        // the devices, and the list is empty whenever no proxy is connected.
        List<ExtendedNode> fmExtendedNodes = new ArrayList<>();
        if (!mFscMeshRepository.isConnected()){
            return fmExtendedNodes;
        }
        List<ExtendedNode> extendedNodes = getAllDeviceForCurrentFamily(mCurrentFamily);
        // A LinkedHashSet keeps node addresses unique and in network order, so a node is listed
        // once even when several of its models subscribe.
        Set<Integer> addresses = new LinkedHashSet<>();
        List<ProvisionedMeshNode> meshNodes = mFscMeshRepository.getNodes();
        for (ProvisionedMeshNode meshNode : meshNodes) {
            for (Element ele : meshNode.getElements().values()) {
                for (MeshModel model : ele.getMeshModels().values()) {
                    if (model.getSubscribedAddresses().contains(extendedGroup.getGroup_address())) {
                        addresses.add(meshNode.getUnicastAddress());
                    }
                }
            }
        }
        if (addresses.size() > 0) {
            for (Integer address : addresses) {
                // Subscribed addresses are matched to family rows, so a subscribed node with no
                // row is left out.
                for (ExtendedNode extendedNode : extendedNodes) {
                    if (address == extendedNode.getNode_address()) {
                        fmExtendedNodes.add(extendedNode);
                    }
                }
            }
        }
        return fmExtendedNodes;
    }

    /**
     * 可以添加的设备
     */
    public List<ExtendedNode> getCanBeAddDevicesForGroup(FMFamily family, ExtendedGroup extendedGroup) {
        // Returns each family node row not already in the group, using ExtendedNode equality for
        // the contains test; empty when no proxy is connected.
        List<ExtendedNode> extendedNodes = new ArrayList<>();
        if (!mFscMeshRepository.isConnected()){
            return extendedNodes;
        }
        List<ExtendedNode> allExtendedNodes = queryAllNodesFromCurrentFamily(family);
        List<ExtendedNode> fmExtendedNodes = getHaveAddedDevicesForGroup(family, extendedGroup);
        if (allExtendedNodes != null && allExtendedNodes.size() > 0) {
            for (int i = 0; i < allExtendedNodes.size(); i++) {
                if (fmExtendedNodes != null && fmExtendedNodes.size() > 0) {
                    if (fmExtendedNodes.contains(allExtendedNodes.get(i))) {
                    } else {
                        extendedNodes.add(allExtendedNodes.get(i));
                    }
                } else {
                    extendedNodes.add(allExtendedNodes.get(i));
                }
            }
        }
        return extendedNodes;
    }

    /**
     * 查询当前Family下面的所有的Node
     */
    private List<ExtendedNode> queryAllNodesFromCurrentFamily(FMFamily currentFamily) {
        return LitePalRepository.getInstance().findExtendedNodeByMeshUuid(currentFamily.getMesh_uuid(), true);
    }

    /**
     * 创建组
     */
    public void createGroupToCurrentFamily(FMFamily currentFamily, String groupName,CreateGroupCallback callback) {
        /**
         * 先保存到线程里面, 如果保存成功, 那么继续执行保存到数据库里面
         * 这里具体的修改操作, 需要查看具体的流程
         */
        List<ExtendedGroup> fmExtendedGroups = new ArrayList<>();
        // Type 1 marks groups created here; the default group has no type and is not counted by
        // the query below.
        ExtendedGroup extendedGroup = new ExtendedGroup();
        if (currentFamily != null) {
            extendedGroup.setMesh_uuid(currentFamily.getMesh_uuid().toUpperCase());
            extendedGroup.setGroup_name(groupName);
            extendedGroup.setGroup_type(1);
        }

        // The branch depends on whether the repository's loaded mesh already has any type-1 group,
        // not on the family passed in.
        fmExtendedGroups.addAll(LitePalRepository.getInstance()
                .findExtendedGroupByMeshUuidAndGroupType(mFscMeshRepository.getMeshUuid(), 1));
        // For the first such group, the row is saved and the group is added directly to the
        // network; the row save alone decides which callback runs.
        if (fmExtendedGroups.isEmpty()) {
            Group mMeshGroup = mFscMeshRepository.findOrCreateGroup(mContext,mFscMeshRepository.getSelectedProvisioner(), extendedGroup.getGroup_name());
            if (mMeshGroup != null) {

                extendedGroup.setGroup_address(mMeshGroup.getAddress());
                boolean isSaveSuccess = extendedGroup.save();
                mFscMeshRepository.getMeshNetwork().addGroup(mMeshGroup);
                if (!isSaveSuccess) {
                    callback.createGroupFail(mContext.getString(R.string.group_create_failed));
                }else {
                    callback.createGroupSuccess(extendedGroup);
                }
            }
        } else {
           // Later groups are added through the repository, and the row is saved only if that add
           // succeeds; if it fails, no callback is called.
           Group mMeshGroup = mFscMeshRepository.findOrCreateGroup(mContext,mFscMeshRepository.getSelectedProvisioner(), extendedGroup.getGroup_name());
            if (mMeshGroup != null && mFscMeshRepository.addGroup(mMeshGroup)) { // 保存在线程中,如果保存成功把保存
                extendedGroup.setGroup_address(mMeshGroup.getAddress());
                boolean isSaveSuccess = extendedGroup.save();
                if (!isSaveSuccess) { // 保存异常,那么线程中不保存
                    callback.createGroupFail(mContext.getString(R.string.group_create_failed));
                }else {
                    callback.createGroupSuccess(extendedGroup);
                }
            }
        }
        // In both branches the network is then written to the family file, and the new address is
        // added to the proxy filter so messages sent to that group are forwarded to the phone.
        MeshNetwork meshNetwork = mFscMeshRepository.getMeshNetwork();
        String json = mFscMeshRepository.exportMeshNetwork();
        MsgLogger.d("onNetworkLoaded--createGroupToCurrentFamily--");
        FamilyFileStore.write(mContext, meshNetwork.getMeshName(), json.getBytes());
        mFscMeshRepository.addGroupToProxyFilter(extendedGroup.getGroup_address());
    }

    /**
     * 当前的Family 所有组
     */
    public List<ExtendedGroup> getGroupsForCurrentFamily(FMFamily family) {
        return LitePalRepository.getInstance().findExtendedGroupByMeshUuid(family.getMesh_uuid(),true);
    }

    /**
     * 获取该设备已经用的组列表
     */
    public List<ExtendedGroup> getHaveJoinedGroupsForDevice(FMFamily currentFamily, ExtendedNode extendedNode) {
        // Builds fresh ExtendedGroup objects, without row ids, from the network's group records
        // for the node's subscriptions. It returns after the first non-null model it visits, so
        // only that model's subscriptions are listed; nodes built by provisioning here have only
        // the vendor model.
        List<ExtendedGroup> fmExtendedGroups = new ArrayList<>();
        List<ProvisionedMeshNode> provisionedMeshNodeList = mFscMeshRepository.getNodes();
        for (ProvisionedMeshNode provisionedMeshNode : provisionedMeshNodeList) {
            if (provisionedMeshNode != null && extendedNode.getNode_address() == provisionedMeshNode.getUnicastAddress()) {
                for (Map.Entry<Integer, Element> integerElementEntry : provisionedMeshNode.getElements().entrySet()) {
                    for (Map.Entry<Integer, MeshModel> integerMeshModelEntry : integerElementEntry.getValue().getMeshModels().entrySet()) {
                        MeshModel meshModel = integerMeshModelEntry.getValue();
                        if (meshModel != null) {
                            List<Integer> groupAddressList = meshModel.getSubscribedAddresses();
                            for (int j = 0; j < groupAddressList.size(); j++) {
                                Group mMeshGroup = mFscMeshRepository.getGroup(groupAddressList.get(j));
                                String mMeshGroupName = mMeshGroup.getName();
                                ExtendedGroup extendedGroup = new ExtendedGroup();
                                if (currentFamily != null) {
                                    extendedGroup.setGroup_address(mMeshGroup.getAddress());
                                    extendedGroup.setMesh_uuid(currentFamily.getMesh_uuid().toUpperCase());
                                    extendedGroup.setGroup_name(mMeshGroupName);
                                    extendedGroup.setGroup_type(1);
                                }
                                // Duplicates are skipped using ExtendedGroup equality.
                                if (!fmExtendedGroups.contains(extendedGroup)) { // 如果当前数组没有包含当前元素, 就添加
                                    fmExtendedGroups.add(extendedGroup);
                                }
                            }
                            return fmExtendedGroups;
                        }
                    }
                }
            }
        }
        return fmExtendedGroups;
    }

    /**
     * 可以加入的组列表
     */
    public List<ExtendedGroup> getCanBeJoinGroupsForDevice(FMFamily currentFamily, ExtendedNode extendedNode) {
        // Groups are excluded by name rather than address, so any group sharing a name with a
        // joined group is also left out.
        List<ExtendedGroup> allExtendedGroups = queryAllGroupsForCurrentFamily(currentFamily);
        List<ExtendedGroup> extendedGroups = getHaveJoinedGroupsForDevice(currentFamily, extendedNode);
        List<String> allExtendedGroupsNames = new ArrayList<>();
        List<ExtendedGroup> canBeJoinGroups = new ArrayList<>();
        for (ExtendedGroup extendedGroup : extendedGroups) {
            allExtendedGroupsNames.add(extendedGroup.getGroup_name());
        }
        for (int i = 0; i < allExtendedGroups.size(); i++) {
            if (allExtendedGroupsNames.contains(allExtendedGroups.get(i).getGroup_name())) { // 如果包含, 那么不在添加, 如果不包含的添加
            } else { // 如果不包含, 那么就是可以加入的组别
                canBeJoinGroups.add(allExtendedGroups.get(i));
            }
        }
        return canBeJoinGroups;
    }

    /**
     * 查询当前Family下面的所有的Group
     */
    private List<ExtendedGroup> queryAllGroupsForCurrentFamily(FMFamily currentFamily) {
        return LitePalRepository.getInstance().findExtendedGroupByMeshUuid(currentFamily.getMesh_uuid(), true);
    }

    /**
     * 删除组
     */
    public boolean removeGroupToCurrentFamily(FMFamily currentFamily, ExtendedGroup extendedGroup) {
        // A group with members is not removed. Membership is known only while connected, so
        // without a link the member check finds nobody and removal goes ahead.
        List<ExtendedNode> fmExtendedNodes = getHaveAddedDevicesForGroup(currentFamily, extendedGroup);
        if (fmExtendedNodes.size() > 0) {
            return false;
        } else {
            if (extendedGroup.getGroup_address() != null) {
                int group_address = extendedGroup.getGroup_address();
                MeshNetwork meshNetwork = mFscMeshRepository.getMeshNetwork();
                if (meshNetwork != null) {
                    Group mMeshGroup = meshNetwork.getGroup(group_address);
                    // The row and the file change only when the network has the group and removes
                    // it.
                    if (mMeshGroup != null && meshNetwork.removeGroup(mMeshGroup)) {
                        LitePalRepository.getInstance().deleteGroup(extendedGroup.getId());
                        String json = mFscMeshRepository.exportMeshNetwork();
                        MsgLogger.d("onNetworkLoaded--removeGroupToCurrentFamily--");
                        FamilyFileStore.write(mContext, meshNetwork.getMeshName(), json.getBytes());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 从组内移除设备
     */
    public void groupRemoveDevice(ExtendedNode extendedNode, ExtendedGroup extendedGroup,ExitGroupCallback callback) {
        // Returns silently without a link, unlike deviceExitGroup, which reports failure.
        if (!mFscMeshRepository.isConnected()) return;
        // One delete message is queued for each model subscribed to the group, but only the head
        // of the queue is sent; the confirmation reaches onConfigStatusReceived as
        // exitGroupSuccess.
        Deque<MeshMessage> requestQueue = new LinkedList<>();
        mExitGroupCallback = callback;
        if (mFscMeshRepository.isConnected()) {
            List<ProvisionedMeshNode> provisionedMeshNodeList = mFscMeshRepository.getNodes();
            for (ProvisionedMeshNode provisionedMeshNode : provisionedMeshNodeList) {
                if (provisionedMeshNode != null && provisionedMeshNode.getUnicastAddress() == extendedNode.getNode_address()) {
                    for (Element element : provisionedMeshNode.getElements().values()) {
                        for (MeshModel model : element.getMeshModels().values()) {
                            List<Integer> meshModelGroups = model.getSubscribedAddresses();
                            for (Integer meshModelGroup : meshModelGroups) {
                                if (meshModelGroup.intValue() == extendedGroup.getGroup_address().intValue()) {
                                    ConfigModelSubscriptionDelete modelSubscriptionDelete =
                                            new ConfigModelSubscriptionDelete(element.getElementAddress(), extendedGroup.getGroup_address(), model.getModelId());
                                    requestQueue.add(modelSubscriptionDelete);
                                }
                            }
                        }
                    }
                    if (!requestQueue.isEmpty()) {
                        MeshMessage req = requestQueue.remove();
                        mFscMeshRepository.sendMessage(provisionedMeshNode.getUnicastAddress(), req);
                    }
                }
            }
        }
    }

    /**
     * Restore All Devices For Group
     */
    public void restoreAllDevicesForGroup(FMFamily currentFamily, ExtendedGroup fmGroup) {
        if (!mFscMeshRepository.isConnected()) return;
        // The ASCII text "resetnode" is hex-encoded, converted back to bytes and sent
        // unacknowledged with vendor opcode 0xC1 to the group address, so every member receives
        // one message.
        byte[] data = MeshParserUtils.toByteArray(MeshParserUtils.asciiToHex("resetnode"));
        mFscMeshRepository.sendMessage(fmGroup.getGroup_address(), new VendorModelMessageUnacked(mFscMeshRepository.getAppKey(0), 0x11111111, 0x11111111, Integer.parseInt("C1", 16), data));
        // For the default group, every node, node row and MAC record of the family is removed
        // locally, and the saved address counter returns to 0, so the next check session assigns
        // addresses from 2 again.
        if (fmGroup.getGroup_address() == MeshRepository.DEFAULT_GROUP_ADDRESS) { // 全组
            List<ProvisionedMeshNode> nodes = mFscMeshRepository.getNodes();
            for (ProvisionedMeshNode node : nodes) {
                if (node != null) {
                    mFscMeshRepository.deleteNode(node);
                }
            }
            List<ExtendedNode> extendedNodes = LitePalRepository.getInstance().findExtendedNodeByMeshUuid(currentFamily.getMesh_uuid(), true);
            if (extendedNodes != null) {
                for (int i = 0; i < extendedNodes.size(); i++) {
                    LitePalRepository.getInstance().deleteExtendedNode(extendedNodes.get(i).getId());
                }
            }
            deleteAllDeviceAddress(currentFamily);
            SdkPreferences.from(mContext).put("node_address", 0);
        } else {
            // For other groups, only the members found by subscription are removed, each matched
            // by unicast address and removed together with its MAC record.
            List<ExtendedNode> fmExtendedNodes = getHaveAddedDevicesForGroup(currentFamily, fmGroup);
            List<ProvisionedMeshNode> nodes = mFscMeshRepository.getNodes();
            for (ProvisionedMeshNode node : nodes) {
                for (ExtendedNode extendedNode : fmExtendedNodes) {
                    LitePalRepository.getInstance().deleteExtendedNode(extendedNode.getId());
                    if (node.getUnicastAddress() == extendedNode.getNode_address()) {
                        mFscMeshRepository.deleteNode(node);
                        deleteDeviceAddressBasedId(currentFamily, extendedNode);
                    }
                }
            }
        }
        // In both cases the local changes are then written to the family file; the devices are not
        // asked to confirm.
        MeshNetwork meshNetwork = mFscMeshRepository.getMeshNetwork();
        String json = mFscMeshRepository.exportMeshNetwork();
        MsgLogger.d("onNetworkLoaded--restoreAllDevicesForGroup--");
        FamilyFileStore.write(mContext, meshNetwork.getMeshName(), json.getBytes());
    }

    /**
     * Mesh Reset, No Restore Unicast Address
     */
    public void restoreDevice(FMFamily currentFamily, ExtendedNode extendedNode,RestoreDeviceCallback callback) {
        if (!mFscMeshRepository.isConnected()) {
            callback.onRestoreDeviceFail(mContext.getString(R.string.un_connect_device));
            return;
        }
        ProvisionedMeshNode mMeshNode = mFscMeshRepository.getNode(extendedNode.getNode_address());

        // Guards the proxy node. If the node is missing, mismatched or is the recorded proxy, the
        // method continues only when the family has a single row and that row is the proxy. With
        // proxy 0x0005 and three rows, restoring 0x0005 fails with the agent message; other cases
        // inside the guard return with no callback.
        if (mMeshNode == null || (mMeshNode.getUnicastAddress() != extendedNode.getNode_address() || mMeshNode.getUnicastAddress() == proxyNodeAddress)) { // 如果当前的node为空, 或者自身等于自身的当前Node,返回错误
            List<ExtendedNode> extendedNodes = LitePalRepository.getInstance().findExtendedNodeByMeshUuid(currentFamily.getMesh_uuid(), true);
            if (extendedNodes.size() != 1) { // 当前删除的地址是Agent
                callback.onRestoreDeviceFail(mContext.getString(R.string.device_is_agent));
                return;
            } else {
                if (extendedNodes.get(0).getNode_address() != proxyNodeAddress) {
                    return;
                }
            }
        }
        // 删除该设备网络配置信息
        deleteDeviceInformation(currentFamily, extendedNode, mMeshNode, callback);
    }

    private void deleteDeviceInformation(FMFamily family, ExtendedNode extendedNode, ProvisionedMeshNode mMeshNode,RestoreDeviceCallback callback) {
        // A reset request goes to the node before it is deleted locally. Success is reported as
        // soon as the local delete succeeds, before the row, the MAC record and the family file
        // are updated.
        mFscMeshRepository.resetNode(extendedNode.getNode_address());
        if (mFscMeshRepository.deleteNode(mMeshNode)) {
            callback.onRestoreDeviceSuccess();
            LitePalRepository.getInstance().deleteExtendedNode(extendedNode.getId());
            deleteDeviceAddressBasedId(family, extendedNode);
            MeshNetwork meshNetwork = mFscMeshRepository.getMeshNetwork();
            String json = mFscMeshRepository.exportMeshNetwork();
            MsgLogger.d("onNetworkLoaded--deleteDeviceInformation--");
            FamilyFileStore.write(mContext, meshNetwork.getMeshName(), json.getBytes());
        }else {
            callback.onRestoreDeviceFail(mContext.getString(R.string.restore_device_fail));
        }
    }

    /**
     * Delete All Family Belongs To DeviceAddress
     */
    private void deleteAllDeviceAddress(FMFamily currentFamily) {
        // Removes every MAC record saved for the family; used when the whole default group is
        // reset.
        List<DeviceAddress> deviceAddresses = LitePalRepository.getInstance().findDeviceAddressByMeshUuid(currentFamily.getMesh_uuid());
        if (deviceAddresses != null) {
            for (int i = 0; i < deviceAddresses.size(); i++) {
                LitePalRepository.getInstance().deleteDeviceAddress(deviceAddresses.get(i).getId());
            }
        }
    }

    /**
     * delete Device Address Based On ExtendedNode Information
     */
    private void deleteDeviceAddressBasedId(FMFamily currentFamily, ExtendedNode extendedNode) {
        // Removes only the MAC records whose unicast address equals the node's address.
        List<DeviceAddress> deviceAddresses = LitePalRepository.getInstance().findDeviceAddressByMeshUuid(currentFamily.getMesh_uuid());
        if (deviceAddresses != null) {
            for (int i = 0; i < deviceAddresses.size(); i++) {
                if (extendedNode.getNode_address() == deviceAddresses.get(i).getUnicastAddress()) {
                    LitePalRepository.getInstance().deleteDeviceAddress(deviceAddresses.get(i).getId());
                }
            }
        }
    }

    /**
     * 设备退出组
     */
    public void deviceExitGroup(ExtendedNode extendedNode, ExtendedGroup extendedGroup,ExitGroupCallback callback) {
        // Reports failure without a link, then posts the work to the handler. As in
        // groupRemoveDevice, one delete per subscribed model is queued, only the first is sent,
        // and success arrives through onConfigStatusReceived.
        if (!mFscMeshRepository.isConnected()){
            callback.exitGroupFail(mContext.getString(R.string.un_connect_device));
            return;
        }
        mExitGroupCallback = callback;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Deque<MeshMessage> requestQueue = new LinkedList<>();
                Group mMeshGroup = mFscMeshRepository.getGroup(extendedGroup.getGroup_address());
                if (mMeshGroup != null) {
                    ProvisionedMeshNode mProvisionedMeshNode = mFscMeshRepository.getNode(extendedNode.getNode_address());
                    for (Element element : mProvisionedMeshNode.getElements().values()) {
                        for (MeshModel model : element.getMeshModels().values()) {
                            List<Integer> meshModelGroups = model.getSubscribedAddresses();
                            for (Integer meshModelGroup : meshModelGroups) {
                                if (meshModelGroup == mMeshGroup.getAddress()) {
                                    ConfigModelSubscriptionDelete modelSubscriptionDelete =
                                            new ConfigModelSubscriptionDelete(element.getElementAddress(), mMeshGroup.getAddress(), model.getModelId());
                                    requestQueue.add(modelSubscriptionDelete);
                                }
                            }
                        }
                    }
                    if (!requestQueue.isEmpty()) {
                        MeshMessage req = requestQueue.remove();
                        mFscMeshRepository.sendMessage(mProvisionedMeshNode.getUnicastAddress(), req);
                    }
                }
            }
        }, 0);
    }

    /**
     * 加入全组
     */
    public void groupAddDevice(ExtendedNode extendedNode, ExtendedGroup extendedGroup,JoinGroupCallback callback) {
        // Uses the same subscription logic as deviceJoinGroup but runs directly on the calling
        // thread, with no posting and no sleep.
        if (!mFscMeshRepository.isConnected()){
            callback.joinGroupFail(mContext.getString(R.string.un_connect_device));
            return;
        }
        mJoinGroupCallback = callback;
        Map<Integer, Integer> models = new HashMap<>();
        List<ProvisionedMeshNode> provisionedMeshNodes = mFscMeshRepository.getNodes();
        for (ProvisionedMeshNode provisionedMeshNode : provisionedMeshNodes) {
            if (provisionedMeshNode != null && provisionedMeshNode.getUnicastAddress() == extendedNode.getNode_address()) {
                for (Element element : provisionedMeshNode.getElements().values()) {
                    for (MeshModel model : element.getMeshModels().values()) {
                        if (model.getModelId() == 0x11111111 && models.get(0x11111111) == null) {
                            models.put(0x11111111, element.getElementAddress());
                        }
                    }
                }
                if (models.isEmpty()) return;
                Group mGroup = mFscMeshRepository.getGroup(extendedGroup.getGroup_address());
                for (Map.Entry<Integer, Integer> elements : models.entrySet()) {
                    Integer elementInteger = elements.getKey();
                    Integer eleAddress = elements.getValue();
                    ConfigMessage mMeshMessage;
                    if (mGroup != null && mGroup.getAddressLabel() != null) {
                        mMeshMessage = new ConfigModelSubscriptionVirtualAddressAdd(eleAddress, mGroup.getAddressLabel(), elementInteger);
                    } else {
                        mMeshMessage = new ConfigModelSubscriptionAdd(eleAddress, mGroup != null ? mGroup.getAddress() : null, elementInteger);
                    }
                    mFscMeshRepository.sendMessage(extendedNode.getNode_address(), mMeshMessage);
                }
            }
        }
    }

    /**
     * 请求所选择的设备亮度等级
     */
    public void accessDeviceLightLevel(ExtendedNode extendedNode,LightBrightnessCallback callback) {
        // The reply comes back through the 0x824E branch as a percentage; clearing the temperature
        // callback means a CTL status reply is not delivered meanwhile.
        if (!mFscMeshRepository.isConnected()){
            callback.lightBrightnessLevelFail(mContext.getString(R.string.un_connect_device));
            return;
        }
        mLightBrightnessCallback = callback;
        mLightTemperatureCallback = null;
        int dest = extendedNode.getNode_address();
        ApplicationKey appKey = mFscMeshRepository.getMeshNetwork().getAppKey(0);
        LightLightnessGet lightLightnessGet = new LightLightnessGet(appKey);
        mFscMeshRepository.sendMessage(dest, lightLightnessGet);
    }

    /**
     * 请求所选择的设备色温等级
     */
    public void accessDeviceLightTemperature(ExtendedNode extendedNode,LightTemperatureCallback callback) {
        // The reply comes back through the 0x8260 branch as a step level; clearing the brightness
        // callback means a lightness status reply is not delivered meanwhile.
        if (!mFscMeshRepository.isConnected()){
            callback.lightTemperatureLevelFail(mContext.getString(R.string.un_connect_device));
            return;
        }
        mLightBrightnessCallback = null;
        mLightTemperatureCallback = callback;
        int dest = extendedNode.getNode_address();
        ApplicationKey appKey = mFscMeshRepository.getMeshNetwork().getAppKey(0);
        LightCtlGet lightCtlGet = new LightCtlGet(appKey);
        mFscMeshRepository.sendMessage(dest, lightCtlGet);
    }

    /**
     * 请求所选择的设备开关状态
     */
    public void accessDeviceLightOnOffStatus(ExtendedNode extendedNode,LightStateCallback callback) {
        // The Get is sent three times, and each status reply calls lightState again, so one
        // request can produce up to three callbacks.
        if (!mFscMeshRepository.isConnected()){
            callback.lightStateFail(mContext.getString(R.string.un_connect_device));
            return;
        }
        mLightStateCallback = callback;
        int dest = extendedNode.getNode_address();
        ApplicationKey appKey = mFscMeshRepository.getMeshNetwork().getAppKey(0);
        GenericOnOffGet genericOnOffGet = new GenericOnOffGet(appKey);
        for (int i = 0; i < 3; i++) {
            mFscMeshRepository.sendMessage(dest, genericOnOffGet);
        }
    }

    /**
     * 控制单个设备亮度等级
     */
    public void controlDeviceLightLevel(ExtendedNode extendedNode, int lightLevel) {
        if (!mFscMeshRepository.isConnected()) return;
        int dest = extendedNode.getNode_address();
        // Converts a 0..100 percentage to the 0..65520 lightness used here: 50 gives 50*65520/100
        // = 32760, which the status branch turns back into 50.
        int mainLightLevel = (lightLevel * 65520) / 100;
        ApplicationKey appKey = mFscMeshRepository.getAppKey(0);
        // Each call draws a random transaction id, so every set is a new transaction for the node.
        int tId = new Random().nextInt();
        LightLightnessSet lightLightnessSet = new LightLightnessSet(appKey, mainLightLevel, tId);
        mFscMeshRepository.sendMessage(dest, lightLightnessSet);
    }

    /**
     * 控制单个设备色温等级
     */
    public void controlDeviceLightTemperature(ExtendedNode extendedNode, int lightLevel, int colorTemperature) {
        if (!mFscMeshRepository.isConnected()) return;
        int dest = extendedNode.getNode_address();
        int mainLightLevel = (lightLevel * 65520) / 100;
        ApplicationKey appKey = mFscMeshRepository.getAppKey(0);
        int tId = new Random().nextInt();
        // Temperature is 800 + 192*colorTemperature, so 0 gives 800 and 100 gives 20000, the ends
        // of the Light CTL temperature range; the delta UV is 0.
        LightCtlSet lightCtlSet = new LightCtlSet(appKey, mainLightLevel, 800 + 192 * colorTemperature, 0, tId);
        mFscMeshRepository.sendMessage(dest, lightCtlSet);
    }

    /**
     * 控制单个设备开关状态
     */
    public void controlDeviceLightOnOff(ExtendedNode extendedNode, boolean lightState,LightStateCallback callback) {
        // The callbacks are replaced before the link check, so a missing link is reported through
        // the new callback, and the brightness and temperature callbacks are cleared.
        mLightStateCallback = callback;
        mLightBrightnessCallback = null;
        mLightTemperatureCallback = null;
        if (!mFscMeshRepository.isConnected()) {
            mLightStateCallback.lightStateFail(mContext.getString(R.string.un_connect_device));
            return;
        }
        if (lightState) {
            mFscMeshRepository.sendMessage(extendedNode.getNode_address(), new GenericOnOffSet(mFscMeshRepository.getMeshNetwork().getAppKey(0), true, new Random().nextInt()));
        } else {
            mFscMeshRepository.sendMessage(extendedNode.getNode_address(), new GenericOnOffSet(mFscMeshRepository.getMeshNetwork().getAppKey(0), false, new Random().nextInt()));
        }
    }

    /**
     * 控制组内设备的状态
     */
    public void controlGroupLightOnOff(ExtendedGroup extendedGroup, boolean lightState) {
        // The same message and transaction id are sent four times (i from 0 to 3), each after a 50
        // ms sleep, so nodes can treat the repeats as one transaction; the calling thread is held
        // for about 200 ms.
        if (!mFscMeshRepository.isConnected()) return;
        ApplicationKey appKey = mFscMeshRepository.getMeshNetwork().getAppKey(0);
        int tId = new Random().nextInt();
        GenericOnOffSet onOffSet = new GenericOnOffSet(appKey, lightState, tId);
        for (int i = 0; i <= 3; i++) {
            try {
                Thread.sleep(50);
                int mDestination = extendedGroup.getGroup_address();
                mFscMeshRepository.sendMessage(mDestination, onOffSet);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 控制组内设备的色温状态
     */
    public void controlGroupLightTemperature(ExtendedGroup extendedGroup, int lightLevel, int colorTemperature) {
        if (!mFscMeshRepository.isConnected()) return;
        mLightBrightnessCallback = null;
        mLightTemperatureCallback = null;
        int dest = extendedGroup.getGroup_address();
        int mainLightLevel = (lightLevel * 65520) / 100;
        ApplicationKey appKey = mFscMeshRepository.getAppKey(0);
        int tId = new Random().nextInt();
        LightCtlSet lightCtlSet = new LightCtlSet(appKey, mainLightLevel, 800 + 192 * colorTemperature, 0, tId);
        // Sent four times to the group with one transaction id and no pause; the status callbacks
        // were cleared, so replies are not delivered.
        for (int i = 0; i <= 3; i++) {
            mFscMeshRepository.sendMessage(dest, lightCtlSet);
        }
    }

    /**
     * 控制组内设备的亮度状态 LightCtlSetUnacknowledged
     */
    public void controlGroupLightLevel(ExtendedGroup extendedGroup, int lightLevel, int colorTemperature) {
        // Same as controlGroupLightTemperature but unacknowledged, so members send no status
        // reply; the colorTemperature argument still sets the CTL temperature.
        if (!mFscMeshRepository.isConnected()) return;
        mLightBrightnessCallback = null;
        mLightTemperatureCallback = null;
        int dest = extendedGroup.getGroup_address();
        int mainLightLevel = (lightLevel * 65520) / 100;
        ApplicationKey appKey = mFscMeshRepository.getAppKey(0);
        int tId = new Random().nextInt();
        LightCtlSetUnacknowledged lightCtlSetUnacknowledged = new LightCtlSetUnacknowledged(appKey, mainLightLevel, 800 + 192 * colorTemperature, 0, tId);
        for (int i = 0; i <= 3; i++) {
            mFscMeshRepository.sendMessage(dest, lightCtlSetUnacknowledged);
        }
    }
}
