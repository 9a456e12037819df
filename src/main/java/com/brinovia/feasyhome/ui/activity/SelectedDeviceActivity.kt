/*
 * Scans for unprovisioned mesh devices through FMeshSDK, lists them with a check mark per row, and
 * sends the checked ones to DetectedDeviceActivity when the title bar's right button is pressed.
 * Two broadcast receivers watch Bluetooth and location settings: when either is lost they stop the
 * scan and show a warning card, and when it returns they hide the card and call startScanDevice.
 * startScanDevice does nothing while either card is visible; otherwise it asks for runtime
 * permissions and, once all are granted, beginScanUnprovisionedDevice clears the list and starts
 * the SDK scan. The scan callback and row clicks change mScannedDevices in place and notify the
 * adapter by position, and setResponseState rebuilds mSelectedDevices and the title count from the
 * checked entries.
 */
package com.brinovia.feasyhome.ui.activity

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseAdapter
import com.brinovia.feasyhome.ui.adapter.SelectedDeviceAdapter
import com.brinovia.feasyhome.ui.adapter.decoration.DeviceDecoration
import com.brinovia.feasyhome.utils.isLocationEnabled
import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.NotifyType
import com.brinovia.fscmeshlib.sdk.interfaces.ScanResultCallback
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.permissionx.guolindev.PermissionX
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SelectedDeviceActivity : AppActivity(), OnTitleBarListener,
    BaseAdapter.OnItemClickListener {

    companion object {
        const val TAG = "SelectedDeviceActivity"
    }

    private var mFamily: FMFamily? = null
    private var mSelectedDeviceAdapter: SelectedDeviceAdapter? = null
    private val mSelectedDeviceRecyclerView by lazy { findViewById<RecyclerView>(R.id.select_device_rv) }
    private val mSelectDeviceTb by lazy { findViewById<TitleBar>(R.id.select_device_tb) }

    private val mBluetooth by lazy { findViewById<CardView>(R.id.bluetooth) }
    private val mBluetoothEnable by lazy { findViewById<TextView>(R.id.bluetooth_enable) }

    private val mGps by lazy { findViewById<CardView>(R.id.gps) }
    private val mGpsEnable by lazy { findViewById<TextView>(R.id.gps_enable) }
    private val mGpsMore by lazy { findViewById<TextView>(R.id.gps_more) }

    /**
     * Holds each device with deviceType 7 reported since the last scan start, in arrival order;
     * its indices are the adapter's row positions, so click handlers and notify calls index it
     * directly.
     */
    private val mScannedDevices = mutableListOf<FMUnprovisionedDevice>()
    /**
     * Replaced by a new list of checked devices or cleared by setResponseState; its size is the
     * count shown in the title and it is the list sent to the next screen.
     */
    private var mSelectedDevices = mutableListOf<FMUnprovisionedDevice>()
    private val mBluetoothStateBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra reads as STATE_OFF; a null intent gives null, which matches no
            // branch below.
            val blueState = intent?.getIntExtra(
                BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF
            )
            val prevState = intent?.getIntExtra(
                BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                BluetoothAdapter.STATE_OFF
            )

            when (blueState) {
                // The card is shown and the scan stopped only on a change away from an on state;
                // e.g. TURNING_OFF then OFF acts once, because the OFF broadcast carries
                // TURNING_OFF as its previous state.
                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> {
                    //蓝牙关闭
                    if (!(prevState == BluetoothAdapter.STATE_TURNING_OFF || prevState == BluetoothAdapter.STATE_OFF)) {
                        //停止扫描
                        FMeshSDK.getInstance().stopScanUnprovisionedDevice()
                        mBluetooth?.visibility = View.VISIBLE

                    }
                }
                // The card is hidden first, since startScanDevice skips the scan while it shows.
                BluetoothAdapter.STATE_ON -> {
                    //蓝牙开启
                    mBluetooth?.visibility = View.GONE
                    //开始扫描
                    startScanDevice()

                }
            }
        }
    }
    private val mLocationProviderChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The intent is ignored; the current location setting is read again on each broadcast.
            // The scan stops when location is lost and starts again when it comes back, once the
            // card is hidden.
            val gpsStatus = isLocationEnabled(this@SelectedDeviceActivity)
            if (!gpsStatus) {
                //停止扫描
                FMeshSDK.getInstance().stopScanUnprovisionedDevice()
            }
            mGps?.visibility = if (gpsStatus) View.GONE else View.VISIBLE
            if (gpsStatus) {
                startScanDevice()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.selected_device_activity
    }

    /**
     * The adapter and click listeners are set up before the receivers are registered and before
     * the first scan attempt, so results that arrive early already have an adapter to notify.
     */
    override fun initView() {
        mSelectedDeviceAdapter = SelectedDeviceAdapter(this)
            .apply {
                setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
                    override fun onItemClick(
                        recyclerView: RecyclerView?,
                        itemView: View?,
                        position: Int
                    ) {
                        // Flips the row's check flag, e.g. false to true, and notifies with the
                        // CHECK payload so the adapter can rebind just that part of the row.
                        mScannedDevices[position]?.isCheck =
                            !mScannedDevices[position]?.isCheck!!
                        mSelectedDeviceAdapter?.notifyItemChanged(position, NotifyType.CHECK)
                    }

                })

            }
        mSelectedDeviceAdapter?.setOnItemClickListener(this)
        mSelectedDeviceAdapter?.setData(mScannedDevices)
        mSelectedDeviceRecyclerView?.apply {
            adapter = mSelectedDeviceAdapter
            addItemDecoration(DeviceDecoration())
        }
        initEvent()
        //注册广播接收器
        registerReceivers()
        startScanDevice()
    }

    override fun initData() {
        // The title shows a count of 0 until setResponseState formats it with the number of
        // checked devices.
        mSelectDeviceTb?.title = context.resources.getString(R.string.selected_device, 0)
    }

    private fun initEvent() {
        mBluetoothEnable?.setOnClickListener(this)
        mGpsEnable?.setOnClickListener(this)
        mGpsMore?.setOnClickListener(this)
    }

    /**
     * The location receiver is registered only on API 23 (M) and later;
     * unregisterBroadcastReceivers tests the same condition, so it never unregisters a receiver
     * that was not registered.
     */
    private fun registerReceivers() {
        //注册监听蓝牙的广播接收器
        registerReceiver(
            mBluetoothStateBroadcastReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
        //注册位置信息变化的广播接收器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(
                mLocationProviderChangedReceiver,
                IntentFilter(LocationManager.MODE_CHANGED_ACTION)
            )
        }
    }

    private fun unregisterBroadcastReceivers() {
        //注销广播接收器
        unregisterReceiver(mBluetoothStateBroadcastReceiver)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            unregisterReceiver(mLocationProviderChangedReceiver)
        }
    }

    /**
     * Single entry point for starting a scan, called from initView and from both receivers; the
     * empty branch means nothing happens while the Bluetooth or GPS card is showing.
     */
    private fun startScanDevice() {
        if (mBluetooth?.visibility == View.VISIBLE || mGps?.visibility == View.VISIBLE) {

        } else {
            //权限处理
            try {
                //Android12权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 (S) and later the scan also needs BLUETOOTH_SCAN and
                    // BLUETOOTH_CONNECT at runtime. A reason dialog is shown before the system
                    // prompt, and a settings dialog for permissions that can no longer be asked
                    // for; the scan starts only if every permission is granted, so a partial grant
                    // leaves the list as it was.
                    PermissionX.init(this)
                        .permissions(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN
                        )
                        .explainReasonBeforeRequest()
                        .onExplainRequestReason { scope, deniedList, beforeRequest ->
                            scope.showRequestReasonDialog(
                                deniedList,
                                getString(R.string.permission_location_prompt),
                                getString(R.string.ok),
                                getString(R.string.close)
                            )
                        }
                        .onForwardToSettings { scope, deniedList ->
                            scope.showForwardToSettingsDialog(
                                deniedList,
                                getString(R.string.to_setting_open_permission),
                                getString(R.string.ok),
                                getString(R.string.close)
                            )
                        }
                        .request { allGranted, grantedList, deniedList ->
                            if (allGranted) {
                                beginScanUnprovisionedDevice()
                            }
                        }
                } else {
                    // Below Android 12 only fine location is requested, with the same dialogs and
                    // the same all-granted rule.
                    PermissionX.init(this)
                        .permissions(
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                        .explainReasonBeforeRequest()
                        .onExplainRequestReason { scope, deniedList, beforeRequest ->
                            scope.showRequestReasonDialog(
                                deniedList,
                                getString(R.string.permission_location_prompt),
                                getString(R.string.ok),
                                getString(R.string.close)
                            )
                        }
                        .onForwardToSettings { scope, deniedList ->
                            scope.showForwardToSettingsDialog(
                                deniedList,
                                getString(R.string.to_setting_open_permission),
                                getString(R.string.ok),
                                getString(R.string.close)
                            )
                        }
                        .request { allGranted, grantedList, deniedList ->
                            if (allGranted) {
                                beginScanUnprovisionedDevice()
                            }
                        }
                }
            } catch (e: Exception) {
                // Any exception from the permission request is printed and dropped, and no scan
                // starts.
                e.printStackTrace()
            }

        }
    }

    private fun beginScanUnprovisionedDevice() {
        //清空集合
        mScannedDevices.clear()
        mSelectedDeviceAdapter?.notifyDataSetChanged()
        setResponseState()
        // Clear first so devices from an earlier scan, and their picks, do not stay in the list;
        // the callback below then adds new devices or updates existing ones in place.
        FMeshSDK.getInstance().beginScanUnprovisionedDevice(mFamily, object : ScanResultCallback {
            override fun scannerResult(unprovisionedDevice: FMUnprovisionedDevice?) {
                // Only devices whose deviceType equals 7 are added or updated; all others are
                // ignored. A null result throws at the non-null assertion.
                if (unprovisionedDevice!!.deviceType == 7) {
                    var payload: NotifyType? = null
                    val lastIndex: Int
                    // Whether a device is new is decided by FMUnprovisionedDevice equality. E.g.
                    // the first report of device A is appended at index 0 and gives
                    // notifyItemInserted(0); a later report of A copies its RSSI into the entry at
                    // index 0 and gives notifyItemChanged(0, RSSI).
                    if (!mScannedDevices.contains(unprovisionedDevice)) {
                        mScannedDevices.add(unprovisionedDevice)
                        lastIndex = mScannedDevices.size - 1
                    } else {
                        lastIndex = mScannedDevices.lastIndexOf(unprovisionedDevice)
                        mScannedDevices[lastIndex]?.rssi = unprovisionedDevice.rssi
                        // The RSSI payload lets the adapter do a partial rebind of the row. New
                        // devices keep a null payload and are reported as an inserted row.
                        payload = NotifyType.RSSI
                    }

                    if (payload == null) {
                        mSelectedDeviceAdapter?.notifyItemInserted(lastIndex)
                    } else {
                        mSelectedDeviceAdapter?.notifyItemChanged(lastIndex, payload)
                    }
                }
            }
        })
    }

    /**
     * Recounts the checked devices and writes the count into the title, e.g. 3 listed with 2
     * checked gives a title formatted with 2; called at scan start, where the list was just
     * cleared, it resets the count to 0.
     */
    fun setResponseState() {
        // Scan results change the list on the main thread, so it is copied here and only the copy
        // is filtered on IO.
        val devices = mScannedDevices.toList()
        lifecycleScope.launch(Dispatchers.IO) {
            val checkedDevices = devices.filter { it?.isCheck!! }
            lifecycleScope.launch(Dispatchers.Main) {
                if (checkedDevices.isNotEmpty()) {
                    // The assignment and title update run on the main thread, the same thread that
                    // reads mSelectedDevices when navigating.
                    mSelectedDevices = checkedDevices.toMutableList()
                    mSelectDeviceTb?.title = context.resources.getString(
                        R.string.selected_device,
                        mSelectedDevices.size
                    )
                } else {
                    mSelectedDevices.clear()
                    mSelectDeviceTb?.title = context.resources.getString(R.string.selected_device, 0)
                }
            }
        }
    }

    /**
     * Only the Bluetooth card's button has a case here; the GPS card's two buttons reach the empty
     * branch after super.onClick.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.bluetooth_enable -> {
                //打开蓝牙
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                // Opens the system prompt to turn Bluetooth on with request code 1; when the
                // adapter reports STATE_ON, the Bluetooth receiver hides the card and restarts the
                // scan.
                startActivityForResult(enableBtIntent, 1)
            }
            else -> {}
        }
    }

    /**
     * The title bar's right button is the way forward to the next screen.
     */
    override fun onRightClick(view: View) {
        super.onRightClick(view)
        jump2DetectedDeviceActivity()
    }

    private fun jump2DetectedDeviceActivity() {
        // Navigation is blocked while either warning card shows, and also when no device is
        // checked.
        if (mBluetooth?.visibility == View.VISIBLE || mGps?.visibility == View.VISIBLE) {

        } else {
            if (mSelectedDevices.size > 0) {
                val intent = Intent(this, DetectedDeviceActivity::class.java)
                // Both mutableListOf and toMutableList create java.util.ArrayList on the JVM, and
                // the ArrayList cast in this extra relies on that.
                intent.putParcelableArrayListExtra(
                    "selected_devices",
                    mSelectedDevices as ArrayList<FMUnprovisionedDevice>
                )
                startActivity(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen ends its scan, which would otherwise keep reporting to the closed
        // screen; it ends here, before the screen below resumes and perhaps starts its own scan.
        if (isFinishing) FMeshSDK.getInstance().stopScanUnprovisionedDevice()
    }

    /**
     * Unregisters the receivers registered in initView, so no broadcast reaches this screen after
     * it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterBroadcastReceivers()
    }

    /**
     * Same toggle as the listener set in initView: flips the check flag at the clicked position
     * and rebinds that row with the CHECK payload.
     */
    override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
        mScannedDevices[position]?.isCheck =
            !mScannedDevices[position]?.isCheck!!
        mSelectedDeviceAdapter?.notifyItemChanged(position, NotifyType.CHECK)
    }
}
