/*
 * Checks a set of selected devices with the mesh SDK and lists the ones it reports back as
 * unprovisioned. initView builds the list, reads the selection from the intent and starts the
 * check, and the SDK callback then fills the list and the title count on the main thread. A right
 * click on the title bar opens the home screen and posts the last reported list on the event bus.
 * The device string the callback reports is kept so that the open check is released either in the
 * callback or in onDestroy.
 */
package com.brinovia.feasyhome.ui.activity

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseAdapter
import com.brinovia.feasyhome.ui.adapter.DetectedDeviceAdapter
import com.brinovia.feasyhome.ui.adapter.decoration.DeviceDecoration
import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.DetectedCallback
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class DetectedDeviceActivity : AppActivity(), OnTitleBarListener,
        OnRefreshListener, BaseAdapter.OnItemClickListener {
    companion object {
        const val TAG = "DetectedDeviceActivity"
    }
    /**
     * Devices handed in under selected_devices; they are the input to the SDK check.
     */
    private var mSelectedDevices: List<FMUnprovisionedDevice> = ArrayList()
    /**
     * Starts empty so the adapter and the right-click post have a list before any result arrives;
     * each callback replaces it.
     */
    private var mDetectedDevices: List<FMUnprovisionedDevice> = ArrayList()
    private var mDetectedDeviceAdapter: DetectedDeviceAdapter? = null
    /**
     * Set by the callback; non-null means the SDK holds a check that onDestroy must quit.
     */
    private var mSelectedDevice: String? = null
    private val mDetectedDeviceRecyclerView: RecyclerView? by lazy {findViewById(R.id.detect_device_rv)}
    private val mDetectDeviceTb : TitleBar? by lazy {findViewById(R.id.detect_device_tb)}
    override fun initView() {
        mDetectedDeviceAdapter = DetectedDeviceAdapter(this)
        mDetectedDeviceAdapter?.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
            }

        })
        mDetectedDeviceAdapter?.setOnItemClickListener(this)
        mDetectedDeviceAdapter?.setData(mDetectedDevices)
        mDetectedDeviceRecyclerView?.apply {
            adapter = mDetectedDeviceAdapter
            addItemDecoration(DeviceDecoration())
        }
        // The intent must carry this list; the !! throws otherwise.
        mSelectedDevices = intent.getParcelableArrayListExtra("selected_devices")!!
        // 检查当前设备是否为已配网设备。
        FMeshSDK.getInstance()
            .checkValidDevices(mSelectedDevices, object : DetectedCallback {
                override fun onDetectedDevice(selectedDevice: String?, unprovisionedDevices: List<FMUnprovisionedDevice>?) {
                    // A result after the screen closed releases the check at once, as onDestroy
                    // does for one that came before.
                    if (isDestroyed) {
                        selectedDevice?.let { FMeshSDK.getInstance().quitProvisioningCheckedValidDevices(it) }
                        return
                    }
                    // Recorded before the UI update so onDestroy can release this check even if
                    // the coroutine never runs.
                    mSelectedDevice = selectedDevice
                    mDetectedDevices = unprovisionedDevices!!
                    // View updates go to the main dispatcher, and lifecycleScope drops them if the
                    // screen is destroyed first.
                    this@DetectedDeviceActivity.lifecycleScope.launch(Dispatchers.Main) {
                        // With three devices reported, the title shows the detected_device text
                        // formatted with 3.
                        mDetectDeviceTb?.setTitle(
                            context.resources.getString(
                                R.string.detected_device,
                                unprovisionedDevices?.size
                            )
                        )
                        mDetectedDeviceAdapter?.setData(unprovisionedDevices)
                    }
                }

                override fun onDetectedFail(error: String?) {
                    // On failure no device is recorded, so onDestroy has nothing to quit.
                    toast(error)
                }
            })
    }

    override fun initData() {
        // Shows a count of 0 until the first result arrives.
        mDetectDeviceTb?.setTitle(context.resources.getString(R.string.detected_device, 0))
    }

    override fun onRightClick(view: View) {
        super.onRightClick(view)
        jump2SingleControlFragment()
        // Posts whatever the last callback delivered, or the initial empty list when none arrived.
        EventBus.getDefault().post(mDetectedDevices)
    }

    private fun jump2SingleControlFragment() {
        HomeActivity.activityStart(context, 0)
        // Finishing leads to onDestroy, which releases any recorded check.
        finish()
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {

    }


    override fun getLayoutId(): Int {
        return R.layout.detected_device_activity
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {

    }

    /**
     * The SDK keeps a provisioning check open for the device it reported; leaving this screen
     * closes it. If no result came back yet, the callback closes it when one comes.
     */
    override fun onDestroy() {
        super.onDestroy()
        mSelectedDevice?.let {
            FMeshSDK.getInstance().quitProvisioningCheckedValidDevices(it)
        }
    }
}
