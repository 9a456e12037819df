/*
 * Drives a Bluetooth mesh provisioner on Android by pairing a MeshManagerApi, which builds and
 * parses mesh PDUs, with a BleMeshManager, which carries them over GATT. Bytes the link receives
 * or confirms are fed to the mesh layer, and every PDU the mesh layer creates is written out
 * through the link. Provisioning is a chain of callbacks: connect, identify, assign a unicast
 * address when capabilities arrive, provision, then disconnect and reconnect to fetch composition
 * data and bind the application key to a vendor model, with completion reported on the model-app
 * status. The shared flags misProvisioning and mSetupProvisionedNode decide which phase a connect,
 * disconnect, error or status belongs to. The control methods build short byte payloads sent as
 * unacknowledged vendor messages under the network's first application key, replies are matched by
 * their leading bytes in Analysis, and Init must run before anything else.
 */
package no.nordicsemi.android.mesh.fsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.nordicsemi.android.mesh.ApplicationKey;
import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.mesh.MeshManagerCallbacks;
import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.MeshProvisioningStatusCallbacks;
import no.nordicsemi.android.mesh.MeshStatusCallbacks;
import no.nordicsemi.android.mesh.NetworkKey;
import no.nordicsemi.android.mesh.Provisioner;
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningCapabilities;
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.mesh.transport.ConfigCompositionDataGet;
import no.nordicsemi.android.mesh.transport.ConfigCompositionDataStatus;
import no.nordicsemi.android.mesh.transport.ConfigDefaultTtlStatus;
import no.nordicsemi.android.mesh.transport.ConfigModelAppBind;
import no.nordicsemi.android.mesh.transport.ConfigModelAppStatus;
import no.nordicsemi.android.mesh.transport.ConfigNetworkTransmitStatus;
import no.nordicsemi.android.mesh.transport.ConfigNodeReset;
import no.nordicsemi.android.mesh.transport.ControlMessage;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.transport.VendorModelMessageStatus;
import no.nordicsemi.android.mesh.transport.VendorModelMessageUnacked;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Keeps a single connection, scan and advertisement in instance fields, so a later request
 * replaces the callbacks stored by an earlier one.
 */
public class Api2Impl implements Api2 {
    private Context context;
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    private BluetoothAdapter bluetoothAdapter;
    private FscScancallback fscScancallback;
    private BleMeshManager bleMeshManager;
    private MeshManagerApi meshManagerApi;
    private ProvisioningCallback provisioningCallback;
    private FscConnectCallback fscConnectCallback;
    private String connectedAdr;
    /**
     * Holds the node being configured or last reported by a mesh callback. postValue hands the
     * value to the main thread, so getValue can briefly return an older node after a post made
     * from another thread.
     */
    private MutableLiveData<ProvisionedMeshNode> mProvisionedMeshNodeLiveData = new MutableLiveData<>();

    /**
     * True from StartProvisionedNode until PROVISIONING_COMPLETE or a link error. It gates address
     * assignment on capabilities and the provisioning failure reports in the GATT callbacks.
     */
    private boolean misProvisioning = false;
    /**
     * True only during the reconnect that follows provisioning, until the first model-app status
     * arrives. While it is set, a disconnect or failed transaction deletes the node from the
     * network, and onDeviceReady starts node configuration instead of notifying the connect
     * callback.
     */
    private boolean mSetupProvisionedNode = false;
    private int seqNumber = 1000;//广播值的序列
    /**
     * Lets a new advertisement stop the one this class started, since both advertising methods
     * share one callback.
     */
    private boolean isAdving = false;
    /**
     * Set once ConnectNetWork's scan finds a proxy, so the onScanStop that follows does not report
     * a failure.
     */
    private boolean connecting = false;

    private String sdk_ver = "2.0.0.5";

    /**
     * Creates both managers and registers all four callback sets, so GATT events and mesh events
     * reach the anonymous handlers below; every other method relies on these fields. The
     * advertiser comes back null while Bluetooth is off, and takeAdvertiser fetches it later.
     */
    @Override
    public void Init(Context mcontext) {
        context = mcontext;

        meshManagerApi = new MeshManagerApi(context);
        bleMeshManager = new BleMeshManager(context);

        bleMeshManager.setGattCallbacks(bleMeshManagerCallbacks);
        meshManagerApi.setProvisioningStatusCallbacks(meshProvisioningStatusCallbacks);
        meshManagerApi.setMeshStatusCallbacks(meshStatusCallbacks);
        meshManagerApi.setMeshManagerCallbacks(meshManagerCallbacks);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

        FscStatistics.getInstance().Post(context,getSdkVer());
    }

    /**
     * Logs the version on each call and returns it; Init also passes it to the statistics post.
     */
    @Override
    public String getSdkVer() {
        Log.e("SDK_"+sdk_ver, "SDK_VER: " + sdk_ver);
        return sdk_ver;
    }

    @Override
    public void CreateMeshNetwork(String networkName,FscMeshNetworkCallback fscMeshNetworkCallback) {
        meshManagerApi.CreateMeshNetwork(networkName,fscMeshNetworkCallback);
    }

    @Override
    public void deleteMeshNetworkFromDb(MeshNetwork meshNetwork) {
        meshManagerApi.deleteMeshNetworkFromDb(meshNetwork);
    }

    @Override
    public void QueryMeshNetwork(String meshuuid, FscMeshNetworkCallback fscMeshNetworkCallback) {
        meshManagerApi.QueryMeshNetwork(meshuuid,fscMeshNetworkCallback);
    }

    @Override
    public void QueryMeshNetworks(FscMeshNetworksCallback fscMeshNetworksCallback) {
        meshManagerApi.GetMeshNetworks(fscMeshNetworksCallback);
    }

    @Override
    public void SwitchMeshNetwork(MeshNetwork meshNetwork) {
        meshManagerApi.SwitchMeshNetwork(meshNetwork);
    }

    @Override
    public String exportMeshNetwork() {
        return meshManagerApi.exportMeshNetwork();
    }

    @Override
    public String exportMeshNetwork(MeshNetwork meshNetwork) {
        return meshManagerApi.exportMeshNetwork(meshNetwork);
    }

    @Override
    public void UpMeshnetwork(MeshNetwork meshNetwork) {
        meshManagerApi.UpMeshnetwork(meshNetwork);
    }

    @Override
    public void importMeshNetworkJson(String meshJson) {
        meshManagerApi.importMeshNetworkJson(meshJson);
    }

    @Override
    public void loadMeshNetwork() {
        meshManagerApi.loadMeshNetwork();
    }

    /**
     * Returns whichever network meshManagerApi has loaded or switched to; the methods below
     * dereference it directly, so they need a loaded network.
     */
    @Override
    public MeshNetwork getMeshNetwork() {
        return meshManagerApi.getMeshNetwork();
    }

    /**
     * Nodes are read on a background thread and the callback runs on the main thread from
     * onPostExecute, so the result never arrives before this method returns.
     */
    @Override
    public void getNodes(String meshuuid, QuerNodesCallback querNodesCallback) {
        AsyncTask<Void,Void,List<ProvisionedMeshNode>> task=new AsyncTask<Void,Void,List<ProvisionedMeshNode>>() {
            @Override
            protected List<ProvisionedMeshNode> doInBackground(Void... params) {
                return meshManagerApi.getNodes(meshuuid);
            }

            @Override
            protected void onPostExecute(List<ProvisionedMeshNode> provisionedMeshNodes) {
                super.onPostExecute(provisionedMeshNodes);
                querNodesCallback.onNodesback(provisionedMeshNodes);
            }
        };
        task.execute();
    }

    /**
     * Synchronous lookup in the current network. The mesh callbacks below check the same lookup
     * for null when no node has the address.
     */
    @Override
    public ProvisionedMeshNode getNode(Integer unicastAddress) {
        return meshManagerApi.getMeshNetwork().getNode(unicastAddress);
    }

    /**
     * Removal runs on a background AsyncTask and the method returns true at once, so the result
     * says only that the task was started, not that the node is gone.
     */
    @Override
    public boolean deleteNode(ProvisionedMeshNode meshNode) {
        AsyncTask<Void,Void,Boolean> task=new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                meshManagerApi.getMeshNetwork().deleteNode(meshNode);
                return true;
            }
        };
        task.execute();

        return true;
    }

    /**
     * The advertiser exists only while Bluetooth is on: one that Init could not take is taken now.
     * Answers false while Bluetooth is still off, and then nothing is advertised.
     */
    private boolean takeAdvertiser() {
        if (bluetoothLeAdvertiser == null) {
            bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        }
        return bluetoothLeAdvertiser != null;
    }

    /**
     * Advertises a connectable service UUID whose fourth group is seqNumber and whose last group
     * starts with 01 for true or 00 for false. For example, seqNumber 1000 and true give
     * 00000000-0000-0000-1000-01ffff0211a0. The counter then moves on, so consecutive
     * advertisements carry different UUIDs.
     */
    @Override
    public void OpenIndicatorByAdv(boolean state) {
        // Android rejects a start with a callback that is already advertising, so the running
        // advertisement is stopped first.
        if(isAdving){
            CloseAdv();
        }
        if (!takeAdvertiser()) return;
        String isOk="00";
        if(state)isOk="01";
        UUID advData = UUID.fromString("00000000-0000-0000-"+seqNumber+"-"+isOk+"ffff0211a0");
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY) // 设置广播模式
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH) // 设置广播功率等级
                .setConnectable(true) // 设置是否可连接
                .build();

        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(advData))
                .build();
        bluetoothLeAdvertiser.startAdvertising(settings, data, advertiseCallback);// 开始发送广播
        isAdving=true;
        // The counter stays four decimal digits, which keeps the group valid hex: after the value
        // 9998 is used, the increment reaches 9999 and it resets to 1000, so 9999 itself never
        // appears.
        if(++seqNumber>=9999){
            seqNumber=1000;
        }
    }

    /**
     * stopAdvertising finds the advertisement by its callback, which is why every start uses the
     * same advertiseCallback instance. The flag is cleared even when no advertiser was ever
     * obtained.
     */
    @Override
    public void CloseAdv() {
        if (bluetoothLeAdvertiser != null) {
            bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);// 取消广播
            Log.e("SDK_"+sdk_ver, "=======停止广播===========");
        }
        isAdving=false;
    }

    /**
     * Shared by every start and stop; both handlers only call the base class, so start success or
     * failure is not passed on to any caller.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
        }
    };
    @Override
    public void setClearCacheRequired() {
        bleMeshManager.setClearCacheRequired();
    }

    /**
     * True from StartScan until StopScan; StartScan reads it to decide whether to stop instead of
     * start.
     */
    private boolean isScanner=false;
    /**
     * Obtained once when the object is built; StartScan only fetches a new one if this is null.
     */
    private BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
    private UUID mFilterUuid;
    /**
     * The raw scan record byte at index 49 must equal this value for a provisioning-UUID result to
     * count. devPid and devSecondtype below are matched at indexes 50 and 51 and are overwritten
     * by each StartScan.
     */
    private byte company = (byte) 0xa0;
    private byte devPid = 0x00;
    private byte devSecondtype = 0x00;
    /**
     * A call while a scan runs only stops that scan and returns, so two calls in a row toggle
     * instead of restarting. The new callback is stored first, so it receives that onScanStop.
     * Otherwise a low-latency scan filtered on filterUuid starts with immediate reports, and a
     * Timer stops it after stoptime milliseconds.
     */
    @Override
    public void StartScan(long stoptime, UUID filterUuid, byte devPid, byte devSecondType, FscScancallback callback) {
        this.fscScancallback = callback;
        if(isScanner){
            StopScan();
            return;
        }
        this.mFilterUuid = filterUuid;
        this.devPid = devPid;
        this.devSecondtype = devSecondType;

        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)// 高性能模式
                .setReportDelay(0)// 立即上报
                .build();
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter scanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(filterUuid))
                .build();
        filters.add(scanFilter);

        // The fallback retries only when scanner is null; any other exception is logged, and the
        // code below still marks the scan running and arms the timer.
        try {
            scanner.startScan(filters, scanSettings, scanCallback);
        } catch (Exception e) {
            if (scanner == null) {
                scanner = BluetoothLeScannerCompat.getScanner();
                scanner.startScan(filters, scanSettings, scanCallback);
            }
            Log.e("SDK_"+sdk_ver, "========扫描初始化异常=========");
        }

        isScanner=true;

        //设置延迟时间
        scanTimer=new Timer();
        // The TimerTask runs on the Timer's own thread, so when the timeout fires, StopScan and
        // the onScanStop callback run off the main thread.
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                StopScan();
            }
        },stoptime);
    }

    /**
     * Cancelled and cleared by StopScan, so a scan that ends early on a match leaves no pending
     * timeout behind.
     */
    private Timer scanTimer=null;
    //停止扫描
    @Override
    public void StopScan() {
        // Can run more than once for one scan, for example on a match and again from another
        // caller. Each call tells the stored callback onScanStop, whether or not a scan was
        // running.
        isScanner=false;
        if(scanTimer!=null){
            scanTimer.cancel();
            scanTimer=null;
        }
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }

        if(fscScancallback!=null){
            fscScancallback.onScanStop();
        }
        Log.e("SDK_"+sdk_ver, "====StopScan=======StopScan=====");
    }

    //根据mac地址生成广播
    @Override
    public void OpenSearchAdv(String mac) {
        // Builds the UUID from the address with colons removed: its twelve hex digits, split into
        // three groups of four, fill the third and fourth UUID groups and the start of the last,
        // which ends in fe0211a0. Unlike OpenIndicatorByAdv, seqNumber is neither used nor
        // advanced here.
        if(isAdving){
            CloseAdv();
        }
        if (!takeAdvertiser()) return;
        String target=formatMacAddress(mac);
        UUID advData = UUID.fromString("00000000-0000-" + target + "fe0211a0");

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY) // 设置广播模式
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH) // 设置广播功率等级
                .setConnectable(true) // 设置是否可连接
                .build();

        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(advData))
                .build();
        bluetoothLeAdvertiser.startAdvertising(settings, data, advertiseCallback);// 开始发送广播
        isAdving=true;
    }

    /**
     * Reports a matching result and then calls StopScan at once. Provisioning-UUID scans match raw
     * record bytes; proxy scans match either a node identity of a known node or this network's ID.
     */
    ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null) {
                return;
            }
            // A scan started with any filter UUID other than the two checked here never reports a
            // result.
            if (mFilterUuid.equals(MeshManagerApi.MESH_PROVISIONING_UUID)) {
                byte[] payload = scanRecord.getBytes();
                // The length check guarantees index 51 exists before the three byte comparisons; a
                // shorter record is ignored.
                if (payload != null && payload.length > 51
                        && payload[49] == company && payload[50]==devPid && payload[51]==devSecondtype ){
                    ExtendedBluetoothDevice device = new ExtendedBluetoothDevice(result);
                    fscScancallback.onFscScanResult(device);
                    StopScan();
                }
            } else if (mFilterUuid.equals(MeshManagerApi.MESH_PROXY_UUID)) {
                final byte[] serviceData = scanRecord.getServiceData(new ParcelUuid(MeshManagerApi.MESH_PROXY_UUID));
                final boolean connectableNetworkBeacon = meshManagerApi.isAdvertisingWithNetworkIdentity(serviceData);
                // Node identity is tested before network identity. A node-identity advertisement
                // is accepted only if some node in the current network matches it, through
                // checkIfNodeIdentityMatches.
                if (meshManagerApi.isAdvertisedWithNodeIdentity(serviceData)) {
                    if (checkIfNodeIdentityMatches(serviceData)) {
                        ExtendedBluetoothDevice device = new ExtendedBluetoothDevice(result);
                        fscScancallback.onFscScanResult(device);
                        StopScan();
                        Log.e("vvvv", "=======连接网络====1===="+result.getDevice().getAddress());
                    }
                }else if (connectableNetworkBeacon) {
                    // A network-identity advertisement counts only when its network ID matches the
                    // loaded network.
                    if (meshManagerApi.networkIdMatches(serviceData)) {
                        ExtendedBluetoothDevice device = new ExtendedBluetoothDevice(result);
                        fscScancallback.onFscScanResult(device);
                        StopScan();
                        Log.e("vvvv", "=======连接网络====2===="+result.getDevice().getAddress()+"      "+device.getDevice_ver());
                    }
                }
            }
        }
    };

    //终止当前连接
    @Override
    public void Disconnect(){
        // Does nothing when not connected. The disconnect is queued, so onDeviceDisconnected runs
        // later and performs the cleanup.
        if (bleMeshManager.isConnected()) {
            bleMeshManager.disconnect().enqueue();
            Log.e("SDK_"+sdk_ver, "========调用断开连接=========");
        }
    }
    /**
     * Cached link state, written by the GATT callbacks and refreshed from bleMeshManager by
     * isConnect().
     */
    private boolean isConnect=false;

    @Override
    public boolean isConnect() {
        isConnect = bleMeshManager.isConnected();
        return isConnect;
    }

    /**
     * A Handler built without a Looper uses the creating thread's looper; every delayed step in
     * this class runs there, in order of its due time. handleMessage adds nothing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Scans six seconds for a proxy of this network and connects 1.5 s after the first match,
     * without auto-connect. Both phase flags are cleared so that onDeviceReady passes readiness to
     * this callback instead of starting node configuration. Failure is reported when already
     * connected or when the scan ends with no match.
     */
    @Override
    public void ConnectNetWork(String networkId, FscConnectCallback callback) {
        connecting = false;
        fscConnectCallback = callback;
        if (bleMeshManager.isConnected()) {
            fscConnectCallback.onFail("已连接");
            return;
        }
        misProvisioning = false;
        mSetupProvisionedNode = false;
        StartScan(6000, MeshManagerApi.MESH_PROXY_UUID, (byte) 0x00, (byte) 0x00, new FscScancallback() {
            @Override
            public void onFscScanResult(ExtendedBluetoothDevice extendedBluetoothDevice) {
                // Must be set before StopScan runs; onScanResult calls StopScan right after this
                // method, and onScanStop would otherwise report failure on every successful scan.
                connecting = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bleMeshManager.connect(extendedBluetoothDevice.getDevice())
                                .useAutoConnect(false)
                                .enqueue();
                    }
                }, 1500);
            }

            @Override
            public void onScanStop() {
                if (!connecting) {
                    fscConnectCallback.onFail("扫描结束。。。");
                }
            }
        });
    }

    /**
     * Bridges the GATT link to the mesh layer and turns link events into phase-dependent
     * callbacks.
     */
    private BleMeshManagerCallbacks bleMeshManagerCallbacks = new BleMeshManagerCallbacks() {

        // Incoming notifications and confirmed writes go to meshManagerApi, which parses them and
        // fires the mesh status and provisioning callbacks below.
        @Override
        public void onDataReceived(BluetoothDevice bluetoothDevice, int mtu, byte[] data) {
            meshManagerApi.handleNotifications(mtu, data);
        }

        @Override
        public void onDataSent(BluetoothDevice bluetoothDevice, int mtu, byte[] data) {
            meshManagerApi.handleWriteCallbacks(mtu, data);
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            Log.e("SDK_"+sdk_ver, "=====onDeviceConnected=========" + device.getAddress());
        }

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {

        }

        // A drop during the reconnect phase deletes the partly configured node from the network
        // and reports failure. The connect callback is told once and then cleared, so a later
        // disconnect does not reach it.
        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            isConnect=false;
            Log.e("SDK_"+sdk_ver, "=====onDeviceDisconnected=========" + device.getAddress()+"   "+mSetupProvisionedNode);

            if(mSetupProvisionedNode  && mProvisionedMeshNodeLiveData.getValue() != null)
            {
                deleteNode(mProvisionedMeshNodeLiveData.getValue());
            }

            if (fscConnectCallback != null) {
                fscConnectCallback.onDisconnected(device);
                fscConnectCallback=null;
            }

            if (mSetupProvisionedNode && provisioningCallback != null) {
                provisioningCallback.onFailed("onDisconnected");
            }
            if (misProvisioning && provisioningCallback != null) {
                provisioningCallback.onFailed("onDisconnected");
            }
        }

        @Override
        public void onLinkLossOccurred(BluetoothDevice device) {
            Log.e("SDK_"+sdk_ver, "=====onLinkLossOccurred=========" + device.getAddress());
        }

        // In the reconnect phase, it waits 2 s and then asks the node for composition data, whose
        // status drives the key binding in onMeshMessageReceived. Otherwise readiness goes to the
        // current connect callback, which during provisioning starts node identification.
        @Override
        public void onDeviceReady(BluetoothDevice device) {
            isConnect=true;
            // Kept after disconnect as well, so getConnectedAdr returns the last device that
            // became ready.
            connectedAdr = device.getAddress();
            Log.e("SDK_"+sdk_ver, "=====onDeviceReady=========" + device.getAddress()+"   "+mSetupProvisionedNode);

            if (mSetupProvisionedNode) {
                if (meshManagerApi.getMeshNetwork().getSelectedProvisioner() != null) {
                    mHandler.postDelayed(() -> {
                        // 重连已配网节点后获取复合数据
                        ProvisionedMeshNode node=mProvisionedMeshNodeLiveData.getValue();
                        if(node != null) {
                            Log.e("SDK_" + sdk_ver, "========onDeviceReady====2========");
                            ConfigCompositionDataGet configCompositionDataGet = new ConfigCompositionDataGet();
                            meshManagerApi.createMeshPdu(node.getUnicastAddress(), configCompositionDataGet);
                        }
                    }, 2000);
                } else {
                    Log.e("SDK_" + sdk_ver, "=============onDeviceReady===========getProvisionerAddress() != null");
                }
            } else {
                if (fscConnectCallback != null) {
                    fscConnectCallback.onDeviceReady(device);
                }
            }

        }

        @Override
        public void onBondingRequired(BluetoothDevice device) {
            Log.e("SDK_"+sdk_ver, "=====onBondingRequired=========" + device.getAddress());
        }

        @Override
        public void onBonded(BluetoothDevice device) {
            Log.e("SDK_"+sdk_ver, "=====onBonded=========" + device.getAddress());
        }

        @Override
        public void onBondingFailed(BluetoothDevice device) {
            Log.e("SDK_"+sdk_ver, "=====onBondingFailed=========" + device.getAddress());
        }

        @Override
        public void onError(BluetoothDevice device, String message, int errorCode) {
            Log.e("SDK_"+sdk_ver, "=====onError=========" + device.getAddress() + "     " + message +"    "+errorCode);

            // Only an error that occurs during the provisioning phase is reported as a
            // provisioning failure, once: the disconnect that follows every error does not
            // report it again.
            if (misProvisioning) {
                misProvisioning = false;
                provisioningCallback.onFailed("onError");
            }

            Disconnect();
        }

        @Override
        public void onDeviceNotSupported(BluetoothDevice device) {
            Log.e("SDK_"+sdk_ver, "=====onDeviceNotSupported=========" + device.getAddress());
        }

        @Override
        public void onDeviceDisconnecting(BluetoothDevice device) {

        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {

        }
    };

    /**
     * Handles traffic from provisioned nodes; most branches only log, and the composition data and
     * model-app status branches advance the post-provisioning setup.
     */
    private MeshStatusCallbacks meshStatusCallbacks = new MeshStatusCallbacks() {
        // Reports failure only while connected and with a provisioning callback present; in the
        // reconnect phase the node is also removed from the network.
        @Override
        public void onTransactionFailed(int dst, boolean hasIncompleteTimerExpired) {
            Log.e("SDK_"+sdk_ver, "=====onTransactionFailed=========");
            if (bleMeshManager.isConnected()) {
                if (provisioningCallback != null) {
                    provisioningCallback.onFailed("onTransactionFailed");
                    if (mSetupProvisionedNode) {
                        deleteNode(mProvisionedMeshNodeLiveData.getValue());
                    }
                }
            }

        }

        // Payloads the mesh layer cannot decode are still checked by Analysis, the same path as
        // vendor model status messages.
        @Override
        public void onUnknownPduReceived(int src, byte[] accessPayload) {
            Log.e("SDK_"+sdk_ver, "=====onUnknownPduReceived=========" + bytesToHex(accessPayload));
            Analysis(accessPayload);
        }

        // Refreshes the node in LiveData only during the reconnect phase.
        @Override
        public void onBlockAcknowledgementProcessed(int src, ControlMessage message) {
            ProvisionedMeshNode provisionedNode = meshManagerApi.getMeshNetwork().getNode(src);
            if (provisionedNode != null && mSetupProvisionedNode) {
                mProvisionedMeshNodeLiveData.postValue(provisionedNode);
            }
        }

        @Override
        public void onBlockAcknowledgementReceived(int src, ControlMessage message) {

        }

        // After a message is sent, the destination node is posted to LiveData if it is in the
        // network.
        @Override
        public void onMeshMessageProcessed(int dst, MeshMessage meshMessage) {
            ProvisionedMeshNode node = getMeshNetwork().getNode(dst);
            if (node != null) {
                mProvisionedMeshNodeLiveData.postValue(node);
            }
        }

        @Override
        public void onMessageDecryptionFailed(String meshLayer, String errorMessage) {

        }

        // Dispatches on opcode for messages from nodes in the current network; messages from
        // unknown sources are only logged. Whichever branch runs, the source node is posted to
        // LiveData at the end.
        @Override
        public void onMeshMessageReceived(int src, MeshMessage meshMessage) {
            ProvisionedMeshNode node = meshManagerApi.getMeshNetwork().getNode(src);
            if (node != null) {
                // 0x02 is handled as composition data status, as the cast shows. In the reconnect
                // phase, 1 s later, each element is searched for model id 0x02110000 with no bound
                // key and the first application key is bound to it. The break leaves only the
                // inner loop, so each element gets at most one bind.
                if (meshMessage.getOpCode() == 0x02) {
                    ConfigCompositionDataStatus dataStatus = (ConfigCompositionDataStatus) meshMessage;
                    Log.e("SDK_"+sdk_ver, "=========CONFIG_COMPOSITION_DATA_STATUS===========" + dataStatus.getStatusCodeName() + "    " + dataStatus.getStatusCode());
                    if (mSetupProvisionedNode) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (Map.Entry<Integer, Element> entry : node.getElements().entrySet()) {
                                    Element element = entry.getValue();
                                    Log.e("SDK_"+sdk_ver, "==========Element=======" + element.getElementAddress() + "   " + element.getName() + "    " + element.getVendorModelCount());
                                    for (Map.Entry<Integer, MeshModel> entry1 : entry.getValue().getMeshModels().entrySet()) {
                                        MeshModel model = entry1.getValue();
                                        Log.e("SDK_"+sdk_ver, "========MeshModel=========" + model.getModelId() + "   " + model.getModelName());
                                        if (entry1.getValue().getModelId()==0x02110000 && model.getBoundAppKeyIndexes().isEmpty()) {
                                            int appkeyindex = getAppKey().getKeyIndex();
                                            Log.e("SDK_"+sdk_ver, "=========绑定模型应用密钥==============" + appkeyindex);
                                            ConfigModelAppBind configModelAppBind = new ConfigModelAppBind(element.getElementAddress(), model.getModelId(), appkeyindex);
                                            meshManagerApi.createMeshPdu(node.getUnicastAddress(), configModelAppBind);
                                            break;
                                        }
                                    }
                                }
                            }
                        }, 1000);
                    }

                } else if (meshMessage.getOpCode() == 0x8002) {
                    // 不处理

                } else if (meshMessage.getOpCode() == 0x800E) {
                    ConfigDefaultTtlStatus ttlStatus = (ConfigDefaultTtlStatus) meshMessage;
                    Log.e("vvvv", "=========CONFIG_DEFAULT_TTL_STATUS===========" + ttlStatus.getStatusCodeName() + "    " + ttlStatus.getStatusCode());

                } else if (meshMessage.getOpCode() == 0x8025) {
                    ConfigNetworkTransmitStatus status = (ConfigNetworkTransmitStatus) meshMessage;
                    Log.e("vvvv", "=========CONFIG_NETWORK_TRANSMIT_STATUS===========" + status.getStatusCodeName() + "    " + status.getStatusCode());

                } else if (meshMessage.getOpCode() == 0x8044) {
                    // 不处理

                } else if (meshMessage.getOpCode() == 0x8003) {
                    ConfigAppKeyStatus appKeyStatus = (ConfigAppKeyStatus) meshMessage;
                    Log.e("vvvv", "=========CONFIG_APPKEY_STATUS===========" + appKeyStatus.getStatusCodeName());

                } else if (meshMessage.getOpCode() == 0x803e) {
                    // The first model-app status in the reconnect phase ends it: the flag clears
                    // at once, and 1 s later onCompleted fires and the callback is dropped, so
                    // completion is reported once even if several binds answer.
                    ConfigModelAppStatus modelAppStatus = (ConfigModelAppStatus) meshMessage;
                    Log.e("SDK_"+sdk_ver, "=========CONFIG_MODEL_APP_STATUS===========" + modelAppStatus.getStatusCodeName());
                    if (mSetupProvisionedNode) {
                        mSetupProvisionedNode = false;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (provisioningCallback != null) {
                                    provisioningCallback.onCompleted(node);
                                    provisioningCallback=null;
                                }
                            }
                        }, 1000);
                    }
                } else if (meshMessage.getOpCode() == 0x8014) {
                    Log.e("vvvv", "========代理消息===========");
                } else if (meshMessage instanceof VendorModelMessageStatus) {
                    VendorModelMessageStatus response = (VendorModelMessageStatus) meshMessage;
                    byte[] payload =  response.getAccessPayload();
                    Analysis(payload);
                }

                mProvisionedMeshNodeLiveData.postValue(node);
            }else{
                Log.e("vvvv", "=========报null=============");
            }
        }
    };
    boolean needDel = false;

    /**
     * Matches replies by their first and fourth bytes and ignores payloads shorter than four
     * bytes. As signed bytes, -60 is 0xC4 and -0x0e is 0xF2: C4 with byte 3 equal to 2 completes
     * the pending subscription, and F2 with byte 3 equal to 0x20 delivers group data. The
     * callbacks stay registered, so later matches reach them again.
     */
    private void Analysis(byte[] payload) {
        if (payload == null || payload.length < 4) {
            return;
        }
        if (payload[0] == -60 && payload[3] == 2) {//群组消息返回
            if (msubscribeGroupCallback != null)
                msubscribeGroupCallback.onCompleted();
        } else if ((payload != null && payload[0] == -0x0e) && payload[3] == 0x20) {//查询群组返回
            if (mgroupDataCallback != null)
                mgroupDataCallback.databack(payload);
        }
    }

    /**
     * Carries mesh-layer output to the link and keeps a provisioner selected after network
     * updates.
     */
    private MeshManagerCallbacks meshManagerCallbacks = new MeshManagerCallbacks() {
        @Override
        public void onNetworkLoaded(MeshNetwork meshNetwork) {
            Log.e("SDK_"+sdk_ver,"==============onNetworkLoaded================"+meshNetwork.getMeshName()+"    "+meshNetwork.getMeshUUID());
        }

        // If no provisioner is selected, the first one in the list is marked and selected. This
        // needs at least one provisioner, because get(0) throws on an empty list.
        @Override
        public void onNetworkUpdated(MeshNetwork meshNetwork) {
            if (meshNetwork != null) {
                if (meshManagerApi.getMeshNetwork().isProvisionerSelected() == false) {
                    Provisioner provisioner = meshNetwork.getProvisioners().get(0);
                    provisioner.setLastSelected(true);
                    meshManagerApi.getMeshNetwork().selectProvisioner(provisioner);
                }
            }
        }

        @Override
        public void onNetworkLoadFailed(String error) {
            Log.e("SDK_"+sdk_ver,"==============onNetworkLoadFailed================"+error);
        }

        @Override
        public void onNetworkImported(MeshNetwork meshNetwork) {
            Log.e("SDK_"+sdk_ver,"==============onNetworkImported================"+meshNetwork.getMeshName());
        }

        @Override
        public void onNetworkImportFailed(String error) {
            Log.e("SDK_"+sdk_ver,"==============onNetworkImportFailed================"+error);
        }

        // Provisioning PDUs and ordinary mesh PDUs both go out through the same GATT write path.
        @Override
        public void sendProvisioningPdu(UnprovisionedMeshNode meshNode, byte[] pdu) {
            bleMeshManager.sendPdu(pdu);
        }

        @Override
        public void onMeshPduCreated(byte[] pdu) {
            bleMeshManager.sendPdu(pdu);
        }

        // Reports the link's maximum packet size to meshManagerApi as the MTU.
        @Override
        public int getMtu() {
            return bleMeshManager.getMaximumPacketSize();
        }
    };


    /**
     * Callback interface for Provisioned devices
     */
    private MeshProvisioningStatusCallbacks meshProvisioningStatusCallbacks = new MeshProvisioningStatusCallbacks() {
        // Only while provisioning, the node's element count picks the next free unicast address
        // for the selected provisioner, and that address is assigned before provisioning starts.
        // 500 ms later, identifyNodeCallback, stored by IdentifyNode, starts provisioning. Other
        // states are only logged.
        @Override
        public void onProvisioningStateChanged(UnprovisionedMeshNode meshNode, ProvisioningState.States state, byte[] data) {
            Log.e("SDK_"+sdk_ver, "=====onProvisioningStateChanged=========" + state.name());
            switch (state) {
                case PROVISIONING_CAPABILITIES:
                    ProvisioningCapabilities capabilities = meshNode.getProvisioningCapabilities();
                    if (capabilities != null && misProvisioning) {
                        //分配地址。
                        final byte elementCount = capabilities.getNumberOfElements();
                        Provisioner provisioner = meshManagerApi.getMeshNetwork().getSelectedProvisioner();
                        final int unicastAddress = meshManagerApi.getMeshNetwork().nextAvailableUnicastAddress(elementCount, provisioner);
                        meshManagerApi.getMeshNetwork().assignUnicastAddress(unicastAddress);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                identifyNodeCallback.onCapabilities(meshNode);
                            }
                        }, 500);
                    }
                    break;
                default:
                    break;
            }
        }

        // The failing state's numeric code is passed to the caller as decimal text.
        @Override
        public void onProvisioningFailed(UnprovisionedMeshNode meshNode, ProvisioningState.States state, byte[] data) {
            Log.e("SDK_"+sdk_ver, "=====onProvisioningFailed=========" + state.getState()+"    "+bytesToHex(data));
            if (provisioningCallback != null)
                provisioningCallback.onFailed(state.getState() + "");
        }

        // The node is named after the device address, the link drops after 500 ms, and at 3.5 s
        // the same device is reconnected with auto-connect, 4 retries 2 s apart and a 15 s
        // timeout. The reconnect-phase flag is raised only in that later runnable, so a disconnect
        // handled before then does not delete the new node, while onDeviceReady after the
        // reconnect starts the composition data request.
        @Override
        public void onProvisioningCompleted(ProvisionedMeshNode meshNode, ProvisioningState.States state, byte[] data) {
            Log.e("SDK_"+sdk_ver, "=====onProvisioningCompleted=========" + state.getState());
            if (state == ProvisioningState.States.PROVISIONING_COMPLETE) {
                mProvisionedMeshNodeLiveData.postValue(meshNode);
                misProvisioning = false;
                meshNode.setNodeName(mextendedBluetoothDevice.getAddress());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Disconnect();
                    }
                }, 500);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSetupProvisionedNode = true;
                        bleMeshManager.connect(mextendedBluetoothDevice.getDevice())
                                .useAutoConnect(true)
                                .retry(4, 2000)
                                .timeout(15000)
                                .enqueue();
                    }
                }, 3500);
            }
        }
    };

    /**
     * Installs the connect callback before connecting so onDeviceReady and onDeviceDisconnected
     * reach it; unlike ConnectNetWork, this connection uses auto-connect with retries and a
     * timeout.
     */
    private void ConnectUpProvisionedNode(ExtendedBluetoothDevice device,FscConnectCallback fscConnectCallback){
        this.fscConnectCallback=fscConnectCallback;

        bleMeshManager.connect(device.getDevice())
                .useAutoConnect(true)
                .retry(4, 2000)
                .timeout(15000)
                .enqueue();
    }

    /**
     * The callback is stored before identification starts, so the capabilities state in
     * onProvisioningStateChanged can find it.
     */
    private void IdentifyNode(UUID deviceUUID, IdentifyNodeCallback identifyNodeCallback) {
        this.identifyNodeCallback = identifyNodeCallback;
        meshManagerApi.identifyNode(deviceUUID);
    }

    /**
     * Set by IdentifyNode and read when capabilities arrive; it is replaced on every call.
     */
    private IdentifyNodeCallback identifyNodeCallback;

    /**
     * The device being provisioned; onProvisioningCompleted uses it to name the node and to
     * reconnect.
     */
    private ExtendedBluetoothDevice mextendedBluetoothDevice;

    /**
     * 开始配网操作
     */
    @Override
    public void StartProvisionedNode(final ExtendedBluetoothDevice extendedBluetoothDevice, final ProvisioningCallback provisioningCallback) {
        // Sets the phase flags, checks the device, then connects. 500 ms after the link is ready,
        // the node is identified by the UUID taken from the advertised service data, and
        // startProvisioning follows when capabilities arrive. The rest of the run is reported
        // through provisioningCallback by the callbacks above; the inner connect callback ignores
        // failure and disconnect.
        this.provisioningCallback = provisioningCallback;
        this.mextendedBluetoothDevice = extendedBluetoothDevice;
        misProvisioning = true;
        mSetupProvisionedNode = false;
        if (extendedBluetoothDevice == null || extendedBluetoothDevice.getDevice() == null) {
            provisioningCallback.onFailed("未找到设备，请重试!");
            return;
        }

        ConnectUpProvisionedNode(extendedBluetoothDevice, new FscConnectCallback() {
            @Override
            public void onDeviceReady(BluetoothDevice mDevice) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //开始配网操作
                        IdentifyNode(meshManagerApi.getDeviceUuid(extendedBluetoothDevice.getServerData()), new IdentifyNodeCallback() {
                            @Override
                            public void onCapabilities(UnprovisionedMeshNode unprovisionedMeshNode) {
                                meshManagerApi.startProvisioning(unprovisionedMeshNode);
                            }
                        });
                    }
                }, 500);
            }

            @Override
            public void onFail(String errormsg) {

            }

            @Override
            public void onDisconnected(BluetoothDevice mdevice) {

            }
        });
    }

    /**
     * 添加节点到组
     */
    private SubscribeGroupCallback msubscribeGroupCallback = null;
    /**
     * The payload is 0x02, then data, then sub; for example, data {0x01, 0xC0} and sub 0x01 give
     * {0x02, 0x01, 0xC0, 0x01}, sent to the node's own address. Any exception while building or
     * sending, such as an empty key list, goes to onFailed, and completion arrives later through
     * Analysis.
     */
    @Override
    public void AddNodeToGroup(ProvisionedMeshNode meshNode, byte[] data, byte sub, SubscribeGroupCallback subscribeGroupCallback) {
        msubscribeGroupCallback = subscribeGroupCallback;
        try {
            ApplicationKey appKey = getAppKey();
            byte[] groupaddress = prepend((byte) 2, data);
            byte[] finaldata = append(groupaddress, sub);
            VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, finaldata);
            meshManagerApi.createMeshPdu(meshNode.getUnicastAddress(), message);
        } catch (Exception e) {
            //失败回调
            msubscribeGroupCallback.onFailed();
        }
    }

    @Override
    public void ControlLightALL(String groupadr, byte lightness, byte cct) {
        byte[] da = new byte[]{lightness, cct};
        ApplicationKey appKey = getAppKey();
        // The group string is read as the high byte of the address, with 0xC0 as the low byte. For
        // example, "01" gives 0x01C0, so the payload is {0x05, 0x01, 0xC0, 0x01, lightness, cct}.
        // More than two hex digits overflow 65535 and throw. A non-hex string throws
        // NumberFormatException.
        byte[] ba = intToTwoByteArray(Integer.parseInt(groupadr + "C0", 16));
        byte[] temp = prepend((byte) 0x05, ba);
        byte[] temp2 = append(temp, (byte) 0x01);
        byte[] finaldata = concatenate(temp2, da);
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, finaldata);
        meshManagerApi.createMeshPdu(0xffff, message);
    }

    @Override
    public void ControlLightness(String groupadr, byte lightness) {
        ApplicationKey appKey = getAppKey();
        // The payload is {0x05, hi, 0xC0, 0x02, lightness}. It shares the 0x05 prefix with the
        // other group commands, and the fourth byte selects the field.
        byte[] ba = intToTwoByteArray(Integer.parseInt(groupadr + "C0", 16));
        byte[] temp = prepend((byte) 0x05, ba);
        byte[] temp2 = append(temp, (byte) 0x02);
        byte[] temp3 = append(temp2, lightness);
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, temp3);
        meshManagerApi.createMeshPdu(0xffff, message);
    }

    /**
     * Same group framing with field byte 0x03: "01" and cct 0x32 give {0x05, 0x01, 0xC0, 0x03,
     * 0x32}. Like the other group commands it goes to 0xffff, the mesh all-nodes address.
     */
    @Override
    public void ControlLightct(String groupadr, byte cct) {
        ApplicationKey appKey = getAppKey();
        byte[] ba = intToTwoByteArray(Integer.parseInt(groupadr + "C0", 16));
        byte[] temp = prepend((byte) 0x05, ba);
        byte[] temp2 = append(temp, (byte) 0x03);
        byte[] temp3 = append(temp2, cct);
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, temp3);
        meshManagerApi.createMeshPdu(0xffff, message);
    }

    /**
     * Bytes are the same as ControlLightness for the same address and value: {0x05, hi, 0xC0,
     * 0x02, percent}.
     */
    @Override
    public void ControlCurtainOpenPercent(String curtainadr, byte percent) {
        ApplicationKey appKey = getAppKey();
        byte[] ba = intToTwoByteArray(Integer.parseInt(curtainadr + "C0", 16));
        byte[] temp = prepend((byte) 0x05, ba);
        byte[] temp2 = append(temp, (byte) 0x02);
        byte[] temp3 = append(temp2, percent);
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, temp3);
        meshManagerApi.createMeshPdu(0xffff, message);
    }

    /**
     * Field byte 0x04 followed by a fixed 0x01, so the payload is always five bytes: {0x05, hi,
     * 0xC0, 0x04, 0x01}.
     */
    @Override
    public void ControlCurtainCleanMil(String curtainadr) {
        ApplicationKey appKey = getAppKey();
        byte[] ba = intToTwoByteArray(Integer.parseInt(curtainadr + "C0", 16));
        byte[] temp = prepend((byte) 0x05, ba);
        byte[] temp2 = append(temp, (byte) 0x04);
        byte[] temp3 = append(temp2, (byte) 0x01);
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, temp3);
        meshManagerApi.createMeshPdu(0xffff, message);
    }

    /**
     * Uses field byte 0x03, the same layout as ControlLightct: {0x05, hi, 0xC0, 0x03, direction}.
     */
    @Override
    public void ControlCurtainDirection(String curtainadr, byte direction) {
        ApplicationKey appKey = getAppKey();
        byte[] ba = intToTwoByteArray(Integer.parseInt(curtainadr + "C0", 16));
        byte[] temp = prepend((byte) 0x05, ba);
        byte[] temp2 = append(temp, (byte) 0x03);
        byte[] temp3 = append(temp2, direction);
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, temp3);
        meshManagerApi.createMeshPdu(0xffff, message);
    }

    /**
     * Prefix 0x0F with no field byte, so "01" and ct 0x01 give {0x0F, 0x01, 0xC0, 0x01}.
     */
    @Override
    public void ControlDevOnOff(String groupadr, byte ct) {
        ApplicationKey appKey = getAppKey();
        byte[] ba = intToTwoByteArray(Integer.parseInt(groupadr + "C0", 16));
        byte[] temp = prepend((byte) 0x0F, ba);
        byte[] temp3 = append(temp, ct);
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, temp3);
        meshManagerApi.createMeshPdu(0xffff, message);
    }

    /**
     * Sends {0x11, hi, 0xC0, 0x01} to all nodes; the address string is parsed as in the other
     * group commands.
     */
    @Override
    public void DeleteGroup(String groadr) {
        ApplicationKey appKey = getAppKey();
        byte[] ba = intToTwoByteArray(Integer.parseInt(groadr + "C0", 16));
        byte[] temp = prepend((byte) 0x11, ba);
        byte[] temp3 = append(temp, (byte) 0x01);
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, temp3);
        meshManagerApi.createMeshPdu(0xffff, message);
    }

    private GroupDataCallback mgroupDataCallback = null;
    /**
     * Sends {0x01, hi, 0xC0} to all nodes. The callback replaces any earlier one, and replies that
     * Analysis recognises as group data are passed to it.
     */
    @Override
    public void GetGroupData(String adr, GroupDataCallback groupDataCallback) {
        mgroupDataCallback = groupDataCallback;

        ApplicationKey appKey = getAppKey();
        byte[] ba = intToTwoByteArray(Integer.parseInt(adr + "C0", 16));
        byte[] temp = prepend((byte) 0x01, ba);
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, temp);
        meshManagerApi.createMeshPdu(0xffff, message);
    }

    /**
     * 面板按键绑定场景
     */
    @Override
    public void AT_SceneBindPanelBen(int mesh_adr, int scene, String btn_id, String type) {
        // btn_id and type are parsed as decimal and cast to byte, which keeps only the low 8 bits,
        // so "300" becomes 44; scene is truncated the same way. Unlike the group commands, this
        // goes to a single node.
        ApplicationKey appKey = getAppKey();
        byte[] data = {0x09, (byte) scene, (byte) Integer.parseInt(btn_id), (byte) Integer.parseInt(type)};
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, data);
        meshManagerApi.createMeshPdu(mesh_adr, message);
    }

    /**
     * Builds {0x0c, scene, hi, 0xC0, 0x03, light, ct}; for example, scene 5, "01", light 0x64 and
     * ct 0x32 give {0x0c, 0x05, 0x01, 0xC0, 0x03, 0x64, 0x32}.
     */
    @Override
    public void SceneBindLightGroup(int scene, String grno, byte light, byte ct) {
        ApplicationKey appKey = getAppKey();
        byte[] data = {0x0c, (byte) scene};

        byte[] ba = intToTwoByteArray(Integer.parseInt(grno + "C0", 16));
        byte[] temp = concatenate(data, ba);

        byte[] datas = new byte[]{0x03, light, ct};
        byte[] finaldata = concatenate(temp, datas);

        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, finaldata);
        meshManagerApi.createMeshPdu(0xffff, message);

    }

    /**
     * Builds {0x0c, scene, hi, 0xC0, 0x02, light}. It differs from SceneBindLightGroup only in the
     * byte after the address and the number of values after it.
     */
    @Override
    public void SceneBindCurtainGroup(int scene, String grno, byte light) {
        ApplicationKey appKey = getAppKey();
        byte[] data = {0x0c, (byte) scene};

        byte[] ba = intToTwoByteArray(Integer.parseInt(grno + "C0", 16));
        byte[] temp = concatenate(data, ba);

        byte[] datas = new byte[]{0x02, light};
        byte[] finaldata = concatenate(temp, datas);

        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, finaldata);
        meshManagerApi.createMeshPdu(0xffff, message);
    }

    /**
     * Builds {0x0c, scene, hi, 0xC0, 0x04}, the same 0x0c frame as the two bind methods above,
     * with no trailing values.
     */
    @Override
    public void SceneUnbindGroup(int scene, String grno) {
        ApplicationKey appKey = getAppKey();
        byte[] data = {0x0c, (byte) scene};

        byte[] ba = intToTwoByteArray(Integer.parseInt(grno + "C0", 16));
        byte[] tempa = concatenate(data, ba);

        byte[] tempb = append(tempa, (byte) 0x04);

        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, tempb);
        meshManagerApi.createMeshPdu(0xffff, message);

    }

    /**
     * With a null a, the method returns b itself rather than a copy; a null b throws
     * NullPointerException when its length is read. {0x0c, 0x05} and {0x01, 0xC0} give {0x0c,
     * 0x05, 0x01, 0xC0}.
     */
    private byte[] concatenate(byte[] a, byte[] b) {
        // 检查a是否为空，如果是则返回b
        if (a == null) {
            return b;
        }

        // 创建新数组，长度为a和b长度之和
        byte[] result = new byte[a.length + b.length];

        // 将a和b的内容复制到新数组中
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);

        return result;
    }

    /**
     * 删除场景
     *
     * @param scene
     */
    @Override
    public void DelScene(int scene) {
        // Sends {0x10, scene, 0x01} to all nodes; scene keeps only its low 8 bits.
        ApplicationKey appKey = getAppKey();
        byte[] data = {0x10, (byte) scene, 0x01};
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, data);
        meshManagerApi.createMeshPdu(0xffff, message);
    }

    /**
     * Sends {0x12, scene, onoff} to all nodes.
     */
    @Override
    public void ControlSceneOnOff(int scene, byte onoff) {
        ApplicationKey appKey = getAppKey();
        byte[] data = {0x12, (byte) scene, onoff};
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, data);
        meshManagerApi.createMeshPdu(0xffff, message);
    }

    /**
     * 设置面板自身的灯
     */
    @Override
    public void SetPanelBtnLight(int adr, byte type) {
        // Sends {0xFF, 0x03, type} to the single node at adr.
        ApplicationKey appKey = getAppKey();
        byte[] data = {(byte) 0xff, 0x03, type};
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, data);
        meshManagerApi.createMeshPdu(adr, message);
    }

    /**
     * 绑定面板按键给分组
     */
    @Override
    public void AT_GroupBindPanelBtn(int mesh_adr, String grno, String btn_id, String type) {
        // For grno "01", btn_id "2" and type "1", the payload is {0x07, 0x01, 0xC0, 0x02, 0x82,
        // 0x01}. The button and type strings are parsed as decimal and truncated to a byte.
        ApplicationKey appKey = getAppKey();

        byte[] ba = intToTwoByteArray(Integer.parseInt(grno + "C0", 16));
        byte[] temp = prepend((byte) 0x07, ba);
        byte[] tempbtn = append(temp, (byte) Integer.parseInt(btn_id));

        byte[] tempa = append(tempbtn, (byte) 0x82);
        byte[] tempb = append(tempa, (byte) Integer.parseInt(type));

        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, tempb);
        meshManagerApi.createMeshPdu(mesh_adr, message);
    }

    /**
     * 绑定颜色选择按键
     */
    @Override
    public void AT_GroupBindColorBtn(int mesh_adr, String btn_id, String type) {
        // Sends {0x14, btn, type} to one node, with both strings parsed as decimal and truncated
        // to a byte.
        ApplicationKey appKey = getAppKey();
        byte[] data = {0x14, (byte) Integer.parseInt(btn_id), (byte) Integer.parseInt(type)};
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, data);
        meshManagerApi.createMeshPdu(mesh_adr, message);
    }

    /**
     * Sends {0x1D, room} to the single node at mesh_adr.
     */
    @Override
    public void SetAssignRoom(int mesh_adr, byte room) {
        ApplicationKey appKey = getAppKey();
        byte[] data = {0x1D, (byte) room};
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, data);
        meshManagerApi.createMeshPdu(mesh_adr, message);
    }

    /**
     * Big-endian split: 0x01C0 gives {0x01, 0xC0}, and 65535 gives {0xFF, 0xFF}. The group
     * commands reach the range check after a hex parse, so more than two hex digits before "C0"
     * fail here.
     */
    private byte[] intToTwoByteArray(int value) {
        // 检查传入的值是否在合法范围内
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("Value must be between 0 and 65535");
        }

        // 创建一个长度为2的字节数组
        byte[] byteArray = new byte[2];

        // 填充字节数组
        byteArray[0] = (byte) ((value >> 8) & 0xFF); // 高字节
        byteArray[1] = (byte) (value & 0xFF); // 低字节

        return byteArray;
    }

    /**
     * 同步音量
     */
    @Override
    public void SyncVoice(int mesh_address, byte[] data) {
        // The payload is 0x1A followed by data unchanged, so {0x01, 0x02} becomes {0x1A, 0x01,
        // 0x02}.
        ApplicationKey appKey = getAppKey();
        byte[] da = prepend((byte) 0x1A, data);
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, da);
        meshManagerApi.createMeshPdu(mesh_address, message);
    }

    /**
     * app_address keeps only its low 8 bits, so 0x1234 is sent as 0x34.
     */
    @Override
    public void SynconeB(int mesh_address, int app_address, byte b) {
        ApplicationKey appKey = getAppKey();
        byte[] data = new byte[]{0x1B, (byte) app_address, b};
        VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, data);
        meshManagerApi.createMeshPdu(mesh_address, message);
    }

    /**
     * Sends the standard Config Node Reset to one unicast address from a new thread; no reply is
     * handled in this class.
     */
    @Override
    public void ResetNode(final int mesh_adr){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConfigNodeReset reset = new ConfigNodeReset();
                meshManagerApi.createMeshPdu(mesh_adr, reset);
                Log.e("SDK_"+sdk_ver,"==========ConfigNodeReset=============="+mesh_adr);
            }
        }).start();
    }

    /**
     * 复位所有节点
     */
    @Override
    public void ResetAllNode() {
        // Sends the vendor payload {0xFF, 0xFF, 0x01} to all nodes from a new thread, unlike
        // ResetAllNode2, which sends Config Node Reset.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApplicationKey appKey = getAppKey();
                byte[] data = {(byte) 0xFF, (byte) 0xFF, (byte) 0x01};
                VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, data);
                meshManagerApi.createMeshPdu(0xffff, message);
                Log.e("SDK_"+sdk_ver,"=========ResetAllNode=============");
            }
        }).start();
    }


    /**
     * Sends the one-byte vendor payload {0x03} to a single node from a new thread.
     */
    @Override
    public void ResetNodeAT(final int mesh_adr){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApplicationKey appKey = getAppKey();
                byte[] data = {(byte) 0x03};
                VendorModelMessageUnacked message = new VendorModelMessageUnacked(appKey, 0x02110000, 0x0211, 0xf2, data);
                meshManagerApi.createMeshPdu(mesh_adr, message);
            }
        }).start();
    }

    /**
     * Sends Config Node Reset to 0xFFFF, the all-nodes address, from a new thread.
     */
    @Override
    public void ResetAllNode2(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConfigNodeReset reset = new ConfigNodeReset();
                meshManagerApi.createMeshPdu(0xFFFF, reset);
                Log.e("SDK_"+sdk_ver,"==========Config ALL NodeReset=============="+0xFFFF);
            }
        }).start();

    }



    /**
     * Returns the address of the last device that became ready; it is not cleared on disconnect.
     */
    @Override
    public String getConnectedAdr() {
        return connectedAdr;
    }

    /**
     * Returns true on the first node whose identity matches the service data, and false when no
     * network is loaded or nothing matches.
     */
    private boolean checkIfNodeIdentityMatches(final byte[] serviceData) {
        MeshNetwork network = meshManagerApi.getMeshNetwork();
        if (network != null) {
            final List<ProvisionedMeshNode> nodes = network.getNodes();
            for (ProvisionedMeshNode node : nodes) {
                if (meshManagerApi.nodeIdentityMatches(node, serviceData)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Twelve hex digits, after the colons are removed, come out as three groups of four joined by
     * hyphens. Fewer than eight characters make substring throw.
     */
    private String formatMacAddress(String macaddr) {
        String mmac = macaddr.replace(":", "");
        return mmac.substring(0, 4) + "-" + mmac.substring(4, 8) + "-" + mmac.substring(8);
    }

    /**
     * Falls back to "Unknown" only when the result has no scan record; a record without a name
     * passes its null through.
     */
    private String getDeviceName(ScanResult result) {
        if (result.getScanRecord() != null) {
            return result.getScanRecord().getDeviceName();
        } else {
            return "Unknown";
        }
    }

    /**
     * 一个字节与字节数组拼接----------一个字节放在最前面
     *
     * @param value
     * @param first
     * @return
     */
    private byte[] prepend(byte value, byte[] first) {
        // The new array is one byte longer, with value at index 0. For example, 0x05 and
        // {0x01, 0xC0} give {0x05, 0x01, 0xC0}.
        byte[] result = new byte[1 + first.length];
        result[0] = value;

        System.arraycopy(first, 0, result, 1, first.length);

        return result;
    }

    /**
     * 一个字节与字节数组拼接----------------一个字节放在最后面
     *
     * @param value
     * @param first
     * @return
     */
    private byte[] append(byte[] first, byte value) {
        // value is appended after first, so the result is one byte longer.
        byte[] result = new byte[first.length + 1];
        // 复制byte[] first到结果数组的前first.length个位置
        System.arraycopy(first, 0, result, 0, first.length);
        // 将byte b添加到结果数组的最后一个位置
        result[result.length-1] = value;
        return result;
    }

    /**
     * Produces lowercase pairs, each followed by a space, so {0x0A, 0xFF} gives "0a ff " with a
     * trailing space.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // 将byte转换为两位16进制字符串，以空格分隔
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex+" ");
        }
        return sb.toString();
    }

    /**
     * 获取app密钥
     *
     * @return
     */
    private ApplicationKey getAppKey() {
        // Always the first application key; every vendor message and the model binding use it, and
        // an empty key list throws IndexOutOfBoundsException.
        return meshManagerApi.getMeshNetwork().getAppKeys().get(0);
    }

    /**
     * Returns the first network key of the current network, throwing on an empty list.
     */
    private NetworkKey getNetKey() {
        return meshManagerApi.getMeshNetwork().getNetKeys().get(0);
    }
}
