/*
 * Shows the nodes of the current mesh family in a two-column grid and opens the control,
 * family-switch and add-device screens from it. Each onResume reads the current family from
 * FMeshSDK. It then either switches to that family once, tracked by the "isActivelySwitch" flag,
 * or reconnects a proxy node, and then rebuilds the node list. Two broadcast receivers keep the
 * Bluetooth and location warning cards in step with system state, and while either card is visible
 * the add-device path is blocked. EventBus events trigger list refreshes or provisioning;
 * receivers and EventBus are registered in initView and released in onDestroy.
 */
package com.brinovia.feasyhome.ui.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.action.StatusAction
import com.brinovia.feasyhome.app.TitleBarFragment
import com.brinovia.feasyhome.ui.activity.ControlLightActivity
import com.brinovia.feasyhome.ui.activity.HomeActivity
import com.brinovia.feasyhome.ui.activity.SelectedDeviceActivity
import com.brinovia.feasyhome.ui.activity.SwitchFamilyActivity
import com.brinovia.feasyhome.ui.adapter.SingleControlAdapter
import com.brinovia.feasyhome.ui.adapter.decoration.NodeDecoration
import com.brinovia.feasyhome.utils.getBool
import com.brinovia.feasyhome.utils.isLocationEnabled
import com.brinovia.feasyhome.utils.putBool
import com.brinovia.feasyhome.widget.StatusLayout
import com.brinovia.fscmeshlib.blue.common.utils.MsgLogger
import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice
import com.brinovia.fscmeshlib.sdk.ExtendedNode
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.ProvisionCallback
import com.brinovia.fscmeshlib.sdk.interfaces.SwitchFamilyCallback
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Pull-to-refresh reaches onRefresh through OnRefreshListener, and the status-layout methods at
 * the bottom forward to StatusAction.
 */
class SingleControlFragment : TitleBarFragment<HomeActivity>(), StatusAction,
    OnRefreshListener {

    /**
     * Each lookup runs on first access, so these must not be touched before the fragment's view
     * exists; every call site uses safe calls.
     */
    private val bluetoothCv by lazy { findViewById<CardView>(R.id.bluetooth) }
    private val bluetoothEnableTv by lazy { findViewById<TextView>(R.id.bluetooth_enable) }
    private val gpsCv by lazy { findViewById<CardView>(R.id.gps) }
    private val gpsEnableTv by lazy { findViewById<TextView>(R.id.gps_enable) }
    private val gpsMoreTv by lazy { findViewById<TextView>(R.id.gps_more) }
    private val hintLayout by lazy { findViewById<StatusLayout>(R.id.hl_status_hint) }
    private val addDeviceBtn by lazy { findViewById<Button>(R.id.add_device_btn) }
    private val nodeRecyclerView by lazy { findViewById<RecyclerView>(R.id.node_recycler_view) }
    private val refreshLayout by lazy { findViewById<SmartRefreshLayout>(R.id.rl_status_refresh) }
    private val addDeviceRL by lazy { findViewById<RelativeLayout>(R.id.add_device_rl) }

    /**
     * Stays null until onResume finds a current family, and is then passed to the SDK calls and to
     * the intents of the other screens.
     */
    internal var mFamily: FMFamily? = null
    private var mSingleControlAdapter: SingleControlAdapter? = null
    /**
     * The adapter is given this same list instance; refreshShowNode clears and refills it in place
     * rather than replacing it.
     */
    private val mShowNodeList: MutableList<ExtendedNode> = ArrayList()

    private val mBluetoothStateBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
            val previousState =
                intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)

            when (state) {
                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> {
                    // Acts only when leaving an on state, so a STATE_OFF that follows
                    // STATE_TURNING_OFF does not stop the scan twice. Because a missing previous
                    // state defaults to STATE_OFF, it is treated as already off and ignored.
                    if (previousState != BluetoothAdapter.STATE_TURNING_OFF && previousState != BluetoothAdapter.STATE_OFF) {
                        FMeshSDK.getInstance().stopScanUnprovisionedDevice()
                        bluetoothCv?.visibility = View.VISIBLE
                    }
                }
                BluetoothAdapter.STATE_ON -> {
                    FMeshSDK.getInstance().stopScanUnprovisionedDevice()
                    // The proxy connection runs 500 ms after the ON event and uses whatever
                    // mFamily holds when the delayed task fires.
                    postDelayed({
                        FMeshSDK.getInstance().connectProxyNode(mFamily)
                    }, 500)
                    bluetoothCv?.visibility = View.GONE
                }
            }
        }
    }
    private val mLocationProviderChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceive(context: Context, intent: Intent) {
            // The state is read again from the system instead of the intent, so every mode change
            // leaves the card showing the current setting.
            val enable = isLocationEnabled(requireContext())
            // Location going off stops any scan, as Bluetooth turning off does.
            if (!enable) FMeshSDK.getInstance().stopScanUnprovisionedDevice()
            gpsCv?.visibility = if (enable) View.GONE else View.VISIBLE
        }
    }

    override fun getLayoutId(): Int = R.layout.single_control_fragment

    override fun getStatusLayout(): StatusLayout? = hintLayout

    override fun initView() {
        EventBus.getDefault().register(this)

        mSingleControlAdapter = SingleControlAdapter(requireContext())
        mSingleControlAdapter?.setOnItemClickListener(object : SingleControlAdapter.OnItemClickListener{
            override fun onItemClick(position: Int) {
                // The clicked node is taken from the adapter's current data, which is the list
                // that refreshShowNode last set.
                val node = mSingleControlAdapter!!.getData()[position]
                val intent = Intent(requireContext(), ControlLightActivity::class.java)
                intent.putExtra("extendedNode",node)
                intent.putExtra("family",mFamily)
                startActivity(intent)
                // Scanning for unprovisioned devices is stopped once the control screen has been
                // launched.
                FMeshSDK.getInstance().stopScanUnprovisionedDevice()
            }
        })
        // The list is empty at this point and is only filled once refreshShowNode runs with a
        // non-null mFamily.
        mSingleControlAdapter?.setData(mShowNodeList)

        nodeRecyclerView?.let {
            it.layoutManager = GridLayoutManager(requireContext(), 2)
            it.setHasFixedSize(true)
            it.setItemViewCacheSize(16)
            (it.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            it.adapter = mSingleControlAdapter
            it.addItemDecoration(NodeDecoration())
        }

        refreshLayout?.setOnRefreshListener(this)

        initEvent()
        // Registered here but unregistered in onDestroy, so the pair spans the whole fragment
        // lifetime rather than the view lifetime.
        registerBroadcastReceivers()
    }

    private fun initEvent(){
        bluetoothEnableTv?.setOnClickListener(this)
        gpsEnableTv?.setOnClickListener(this)
        gpsMoreTv?.setOnClickListener(this)
        addDeviceBtn?.setOnClickListener(this)
    }

    private fun registerBroadcastReceivers() {
        requireContext().registerReceiver(
            mBluetoothStateBroadcastReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
        // The location receiver exists only on API 23 and above, which matches its RequiresApi
        // mark and the same check when unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireContext().registerReceiver(
                mLocationProviderChangedReceiver,
                IntentFilter(LocationManager.MODE_CHANGED_ACTION)
            )
        }
    }

    /**
     * Request codes 1 and 2 are passed to startActivityForResult. The Bluetooth card is hidden by
     * the state receiver once the adapter reports ON, and the location card by the location
     * receiver or by onResume.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        when(view.id){
            R.id.bluetooth_enable -> {
                val enable = Intent()
                enable.action = BluetoothAdapter.ACTION_REQUEST_ENABLE
                startActivityForResult(enable, 1)
            }
            R.id.gps_enable -> {
                val enableGps = Intent()
                enableGps.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                startActivityForResult(enableGps, 2)
            }
            R.id.gps_more -> {
                val gpsMoreTitle = getString(R.string.gps_more_title)
                val gpsMoreContent = getString(R.string.gps_more_text_bluetooth)
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle(gpsMoreTitle)
                    .setMessage(gpsMoreContent)
                    .setPositiveButton("OK", { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }).show()
            }
            // Uses the same gate as the title bar's right button.
            R.id.add_device_btn -> jump2SelectedDeviceActivity()
        }
    }

    override fun initData() {
    }

    private fun unregisterBroadcastReceivers() {
        requireContext().unregisterReceiver(mBluetoothStateBroadcastReceiver)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireContext().unregisterReceiver(mLocationProviderChangedReceiver)
        }
    }

    override fun onLeftClick(view: View) {
        super.onLeftClick(view)
        jump2SwitchFamily()
    }

    private fun jump2SwitchFamily() {
        val intent = Intent(requireContext(), SwitchFamilyActivity::class.java)
        // The family-switch screen is opened with activityType 0 and the current family.
        intent.putExtra("activityType", 0)
        intent.putExtra("family",mFamily)
        startActivity(intent)
    }

    private fun refreshShowNode() {
        // Does nothing while no family is loaded. Otherwise it swaps which panel is shown: with 3
        // nodes the grid is visible and the add-device panel is gone, and with 0 nodes it is the
        // reverse.
        mFamily?:return
        mShowNodeList.clear()
        mShowNodeList.addAll(FMeshSDK.getInstance().getAllDeviceForCurrentFamily(mFamily))
        mSingleControlAdapter?.setData(mShowNodeList)

        if (mShowNodeList.isNotEmpty()){
            refreshLayout?.visibility = View.VISIBLE
            addDeviceRL?.visibility = View.GONE

        } else {
            refreshLayout?.visibility = View.GONE
            addDeviceRL?.visibility = View.VISIBLE
        }
    }

    override fun onRightClick(view: View) {
        super.onRightClick(view)
        jump2SelectedDeviceActivity()
    }
    private fun jump2SelectedDeviceActivity() {
        // Adding a device is refused silently while either the Bluetooth or the location warning
        // card is showing.
        if (bluetoothCv?.visibility == View.VISIBLE || gpsCv?.visibility == View.VISIBLE) return
        val intent = Intent(requireContext(), SelectedDeviceActivity::class.java)
        intent.putExtra("family",mFamily)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        val locationEnable = isLocationEnabled(requireContext())
        // The location card is worked out again on every resume, apart from the receiver.
        gpsCv?.visibility = if (locationEnable) View.GONE else View.VISIBLE

        // With no current family the title, mFamily and the list are left as they were.
        val family = FMeshSDK.getInstance().queryCurrentFamily() ?: return
        mFamily = family
        setTitle(family.mesh_name)

        // On the first resume the family is switched, and the flag becomes true only after that
        // succeeds. A failure leaves it false, so the next resume tries the switch again.
        val isActivelySwitch = requireActivity().getBool("isActivelySwitch", false)
        if (!isActivelySwitch){
            FMeshSDK.getInstance().switchCurrentFamily(family, object : SwitchFamilyCallback {
                override fun switchFamilySuccess() {
                    refreshShowNode()
                    requireActivity().putBool("isActivelySwitch", true)
                }

                override fun switchFamilyFail(error: String) {
                }
            })
        } else {
            // getDefaultAdapter returns null on devices without Bluetooth, which counts as off.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            // A proxy connection is tried only when Bluetooth is enabled and the family has at
            // least one device. The list is refreshed either way.
            if (adapter?.isEnabled == true && FMeshSDK.getInstance().getAllDeviceForCurrentFamily(mFamily).size > 0)
                FMeshSDK.getInstance().connectProxyNode(family)
            refreshShowNode()
        }
    }

    /**
     * Inverts the base class's status-bar setting.
     */
    override fun isStatusBarEnabled(): Boolean = !super.isStatusBarEnabled()

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // The spinner is closed after a fixed 1000 ms whatever the outcome of the connection
        // attempt.
        FMeshSDK.getInstance().connectProxyNode(mFamily)
        postDelayed({ refreshLayout.finishRefresh() }, 1000)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFamilyEvent(family: FMFamily) {
        // The posted family is only logged; the refresh reads nodes for mFamily, not for the
        // event's family.
        MsgLogger.d(TAG, "subScribeFun family name => " + family.mesh_name)
        refreshShowNode()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceListEvent(event: String) {
        // Any String posted on the default bus triggers a refresh, and its content is ignored.
        refreshShowNode()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDetectedDevicesEvent(detectedDevices: List<FMUnprovisionedDevice>) {
        // A dialog covers provisioning of the detected devices into mFamily. Both callbacks close
        // it and reload the list, so the grid shows whatever devices were added before a failure.
        showDialog()
        FMeshSDK.getInstance().beginProvisioningCheckedValidDevices(mFamily, detectedDevices, object : ProvisionCallback {
            @SuppressLint("NotifyDataSetChanged")
            override fun onProvisionSuccess(
                extendedNode: ExtendedNode?,
                unprovisionedDevices: List<FMUnprovisionedDevice>?
            ) {
                MsgLogger.d(TAG, "extendedNode name => " + extendedNode?.node_name)
                hideDialog()
                refreshShowNode()
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun onProvisionFail() {
                hideDialog()
                refreshShowNode()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Receivers are unregistered after super.onDestroy. Each receiver must have been
        // registered in initView, because unregistering one that is not registered throws.
        unregisterBroadcastReceivers()

        // Unregistering from EventBus stops the subscriber methods above from being called on this
        // fragment after it is destroyed.
        EventBus.getDefault().unregister(this)
    }

    override fun showLayout(drawable: Drawable?, message: CharSequence?, listener: StatusLayout.OnRetryListener?) {
        // super<StatusAction> selects the interface's own implementation for each of these
        // status-layout calls.
        super<StatusAction>.showLayout(drawable, message, listener)
    }

    override fun showLayout(iconId: Int, messageId: Int, listener: StatusLayout.OnRetryListener?) {
        super<StatusAction>.showLayout(iconId, messageId, listener)
    }

    override fun showLoading(messageId: Int) {
        super<StatusAction>.showLoading(messageId)
    }

    override fun showComplete() {
        super<StatusAction>.showComplete()
    }

    override fun showEmpty() {
        super<StatusAction>.showEmpty()
    }

    override fun showError(listener: StatusLayout.OnRetryListener?) {
        super<StatusAction>.showError(listener)
    }

    companion object {
        private const val TAG = "SingleControlFragment"

        /**
         * Takes no arguments; all state is loaded later in onResume.
         */
        fun newInstance(): SingleControlFragment {
            return SingleControlFragment()
        }
    }
}
