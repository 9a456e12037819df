/*
 * Lets the user pick one mesh node and add it to a group, then reloads the candidate list. The
 * group and family come from intent extras and are passed to every SDK call. showCanAddDevices
 * fetches the nodes that can be added on the IO dispatcher and swaps them into mAllNodeList on
 * Main. The adapter reports the picked row through a listener into mSelectedAddDevice, which the
 * title bar's right button sends to the SDK. Either result shows a dialog whose confirm calls
 * autoRefresh, which reaches onRefresh and reloads the list.
 */
package com.brinovia.feasyhome.ui.activity

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.ui.adapter.CustomGroupAddDeviceAdapter
import com.brinovia.feasyhome.ui.adapter.decoration.DeviceDecoration
import com.brinovia.feasyhome.ui.dialog.MessageDialogs
import com.brinovia.fscmeshlib.sdk.ExtendedGroup
import com.brinovia.fscmeshlib.sdk.ExtendedNode
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.JoinGroupCallback
import com.hjq.bar.OnTitleBarListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddDeviceToCustomGroupActivity : AppActivity(), OnTitleBarListener, OnRefreshListener {

    companion object {
        const val TAG = "AddDeviceToCustomGroup"
    }

    var mCustomGroupAddDeviceAdapter: CustomGroupAddDeviceAdapter? = null

    /**
     * Node to add; null until a row is picked and again after each reload, and while null the
     * right button does nothing.
     */
    private var mSelectedAddDevice: ExtendedNode? = null

    val mAddDeviceToCustomGroupSrl: SmartRefreshLayout? by lazy { findViewById(R.id.add_device_to_custom_group_srl) }

    private val mAddDeviceToCustomGroupRv: RecyclerView? by lazy { findViewById(R.id.add_device_to_custom_group_rv) }

    /**
     * Read from the intent extras "extendedGroup" and "family" in initData and passed to the SDK
     * as they are, null included.
     */
    private var extendedGroup: ExtendedGroup? = null

    private var family: FMFamily? = null

    /**
     * Candidate nodes from the last query that returned a list; only changed on the Main
     * dispatcher.
     */
    private val mAllNodeList: MutableList<ExtendedNode> = mutableListOf()

    override fun initView() {
        mCustomGroupAddDeviceAdapter = CustomGroupAddDeviceAdapter(this).apply {
            setSelectedAddDeviceListener( object : CustomGroupAddDeviceAdapter.SelectedAddDeviceListener{
                override fun onSelectedAddDeviceItem(extendedNode: ExtendedNode) {
                    mSelectedAddDevice = extendedNode
                }

            })
        }
        mCustomGroupAddDeviceAdapter?.setData(mAllNodeList)
        mAddDeviceToCustomGroupRv?.adapter = mCustomGroupAddDeviceAdapter
        mAddDeviceToCustomGroupRv?.addItemDecoration(DeviceDecoration())
        // This activity is the refresh listener, so autoRefresh from the result dialogs also ends
        // in onRefresh.
        mAddDeviceToCustomGroupSrl?.setOnRefreshListener(this)
    }


    override fun initData() {
        extendedGroup = intent.getParcelableExtra("extendedGroup")
        family = intent.getParcelableExtra("family")
        showCanAddDevices()
    }

    /**
     * The adapter is cleared before reloading, so nodes from the previous query are not shown
     * while the new one runs.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        mCustomGroupAddDeviceAdapter?.clearData()
        showCanAddDevices()
        // The spinner is stopped after 10 ms without waiting for the IO query, so the rows can
        // appear after the spinner has gone.
        postDelayed({
            mAddDeviceToCustomGroupSrl?.finishRefresh()
        }, 10)
    }

    /**
     * Nodes replace the contents of mAllNodeList. A null result leaves the list and adapter
     * unchanged, and no UI update is posted.
     */
    private fun showCanAddDevices() {
        // The SDK query runs on the IO dispatcher, and the list and the adapter are touched only
        // from Main. The lifecycle scope cancels the work if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            FMeshSDK.getInstance().getCanBeAddDevicesForGroup(family, extendedGroup)?.let {
                lifecycleScope.launch(Dispatchers.Main) {
                    mAllNodeList.clear()
                    mAllNodeList.addAll(it)
                    // Selection is set to -1 along with the new data, and the picked node is
                    // cleared, so no row shows as picked against the reloaded list and no node
                    // is sent again.
                    mSelectedAddDevice = null
                    mCustomGroupAddDeviceAdapter?.setSelectedItems(-1)
                    mCustomGroupAddDeviceAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Nothing is sent when no node is picked; the SDK is given the picked node and the current
     * group.
     */
    override fun onRightClick(view: View) {
        super.onRightClick(view)
        mSelectedAddDevice?.let {
            FMeshSDK.getInstance().groupAddDevice(it, extendedGroup, object : JoinGroupCallback{
                override fun joinGroupSuccess() {
                    MessageDialogs.Builder(this@AddDeviceToCustomGroupActivity)
                        .setTitle(resources.getString(R.string.success))
                        .setMessage(resources.getString(R.string.add_device_success))
                        .setConfirm(resources.getString(R.string.confirm_ok), true)
                        .setListener(object : MessageDialogs.OnListener {
                            override fun onConfirm(dialog: BaseDialog?) {
                                // Confirming triggers a pull-to-refresh, which runs onRefresh and
                                // the reload.
                                mAddDeviceToCustomGroupSrl?.autoRefresh()
                            }
                        })
                        .show()
                }

                override fun joinGroupFail(error: String?) {
                    MessageDialogs.Builder(this@AddDeviceToCustomGroupActivity)
                        .setTitle(resources.getString(R.string.fail))
                        .setMessage(resources.getString(R.string.add_device_fail))
                        .setConfirm(resources.getString(R.string.confirm_ok), true)
                        .setListener(object : MessageDialogs.OnListener {
                            override fun onConfirm(dialog: BaseDialog?) {
                                // Failure reloads the list the same way, so the picked node is
                                // dropped and the user must pick again.
                                mAddDeviceToCustomGroupSrl?.autoRefresh()
                            }
                        })
                        .show()
                }

            })
        }
    }

    override fun getLayoutId() = R.layout.add_device_to_custom_group_activity

}
