/*
 * Lists the devices already in a custom mesh group and lets the user pick one to take out of it.
 * initData reads the group and family from intent extras and starts a load, which asks the mesh
 * SDK on the IO dispatcher and refills mAllNodeList on the main thread. Tapping a row stores that
 * node in mSelectedRemoveDevice, and the title bar's right button sends the removal request for
 * it. Either result opens a dialog whose confirm button starts a pull-to-refresh, which reloads
 * the list and clears the selection.
 */
package com.brinovia.feasyhome.ui.activity

import android.annotation.SuppressLint
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.ui.adapter.CustomGroupRemoveDeviceAdapter
import com.brinovia.feasyhome.ui.adapter.decoration.DeviceDecoration
import com.brinovia.feasyhome.ui.dialog.MessageDialogs
import com.brinovia.fscmeshlib.sdk.ExtendedGroup
import com.brinovia.fscmeshlib.sdk.ExtendedNode
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.ExitGroupCallback
import com.hjq.bar.OnTitleBarListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements the title bar listener for the right button and the refresh listener for the swipe
 * layout.
 */
class RemoveDeviceFromCustomGroupActivity : AppActivity(), OnTitleBarListener,
    OnRefreshListener {

    private val mRemoveDeviceFromCustomGroupSrl: SmartRefreshLayout? by lazy {
        findViewById(
            R.id.remove_device_from_custom_group_srl
        )
    }
    private val mRemoveDeviceFromCustomGroupRv: RecyclerView? by lazy {
        findViewById(
            R.id.remove_device_from_custom_group_rv
        )
    }

    /**
     * Created in initView, so every use goes through a safe call.
     */
    private var mCustomGroupRemoveDeviceAdapter: CustomGroupRemoveDeviceAdapter? = null

    //全量的数据集合
    private val mAllNodeList: MutableList<ExtendedNode> = ArrayList()

    //选择的删除设备
    private var mSelectedRemoveDevice: ExtendedNode? = null

    /**
     * Read from the "extendedGroup" extra; stays null if that extra is missing and is passed to
     * the SDK as it is.
     */
    private var extendedGroup: ExtendedGroup? = null

    /**
     * Read from the "family" extra; used only as the first argument of the device query.
     */
    private var family: FMFamily? = null

    override fun getLayoutId(): Int = R.layout.remove_device_from_custom_group_activity

    override fun initView() {
        mCustomGroupRemoveDeviceAdapter = CustomGroupRemoveDeviceAdapter(this).apply {
            setSelectedRemoveDeviceListener(object :
                CustomGroupRemoveDeviceAdapter.SelectedRemoveDeviceListener {
                override fun onSelectedRemoveDeviceItem(extendedNode: ExtendedNode) {
                    mSelectedRemoveDevice = extendedNode
                }
            })
        }
        // The adapter gets mAllNodeList while it is still empty; loads later refill that list and
        // call notifyDataSetChanged instead of calling setData again.
        mCustomGroupRemoveDeviceAdapter?.setData(mAllNodeList)
        mRemoveDeviceFromCustomGroupRv?.run {
            adapter = mCustomGroupRemoveDeviceAdapter
            addItemDecoration(DeviceDecoration())
        }
        // Both a swipe and autoRefresh end up in onRefresh.
        mRemoveDeviceFromCustomGroupSrl?.setOnRefreshListener(this)
    }

    override fun initData() {
        extendedGroup = intent.getParcelableExtra("extendedGroup")
        family = intent.getParcelableExtra("family")
        // Starts the first load without waiting; the list shows empty until it finishes.
        showCanRemoveDevices()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Clears the adapter's data before reloading, so devices fetched by the previous load are
        // not listed while the new one runs.
        mCustomGroupRemoveDeviceAdapter?.clearData()
        showCanRemoveDevices()
        // The spinner is closed after 10 ms whether or not the load has finished, so the new rows
        // may arrive after it closes.
        postDelayed({
            mRemoveDeviceFromCustomGroupSrl?.finishRefresh()
        }, 10)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun showCanRemoveDevices() {
        // Launched in lifecycleScope, so the load is cancelled if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            val allNodeList: MutableList<ExtendedNode> =
                FMeshSDK.getInstance().getHaveAddedDevicesForGroup(family, extendedGroup) ?: return@launch
            // Switches back to the main thread because the list, the adapter and the selection are
            // touched there.
            lifecycleScope.launch(Dispatchers.Main) {
                // The list is replaced on the main thread, where the adapter reads it (it was
                // handed this list in initView), so overlapping loads do not list devices twice.
                mAllNodeList.clear()
                mAllNodeList.addAll(allNodeList)
                // Passing -1 resets the adapter's selected position, so no row stays highlighted
                // after the list is reloaded; the selected node is cleared with it.
                mSelectedRemoveDevice = null
                mCustomGroupRemoveDeviceAdapter?.setSelectedItems(-1)
                // Redraws every row, since the whole list may have changed.
                mCustomGroupRemoveDeviceAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onRightClick(view: View) {
        super.onRightClick(view)
        // Nothing happens when no row has been chosen; a reload clears the selection.
        mSelectedRemoveDevice?.let {
            // Sends the chosen node and the group; the outcome comes back only through the
            // callback below.
            FMeshSDK.getInstance().groupRemoveDevice(
                it,
                extendedGroup,
                object : ExitGroupCallback {
                    // Reports success but does not reload right away; the reload waits for the
                    // dialog's confirm button.
                    override fun exitGroupSuccess() {
                        MessageDialogs.Builder(this@RemoveDeviceFromCustomGroupActivity)
                            // 标题可以不用填写
                            .setTitle(resources.getString(R.string.success))
                            // 内容必须要填写
                            .setMessage(resources.getString(R.string.remove_device_success))
                            // 确定按钮文本
                            .setConfirm(resources.getString(R.string.confirm_ok), true)
                            .setListener(object : MessageDialogs.OnListener {
                                override fun onCancel(dialog: BaseDialog?) {
                                    super.onCancel(dialog)
                                }

                                override fun onConfirm(dialog: BaseDialog?) {
                                    // autoRefresh runs onRefresh, so the removed device drops out
                                    // of the reloaded list.
                                    mRemoveDeviceFromCustomGroupSrl?.autoRefresh()
                                }
                            })
                            .show()
                    }

                    // The error text is not shown; the dialog uses a fixed failure message.
                    override fun exitGroupFail(error: String) {
                        MessageDialogs.Builder(this@RemoveDeviceFromCustomGroupActivity)
                            // 标题可以不用填写
                            .setTitle(resources.getString(R.string.fail))
                            // 内容必须要填写
                            .setMessage(resources.getString(R.string.remove_device_fail))
                            // 确定按钮文本
                            .setConfirm(resources.getString(R.string.confirm_ok), true)
                            .setListener(object : MessageDialogs.OnListener {
                                override fun onCancel(dialog: BaseDialog?) {
                                    super.onCancel(dialog)
                                }

                                override fun onConfirm(dialog: BaseDialog?) {
                                    // Reloads after a failure too, so the list shows the group's
                                    // current devices and the old selection is cleared.
                                    mRemoveDeviceFromCustomGroupSrl?.autoRefresh()
                                }
                            })
                            .show()
                    }

                })
        }
    }

    companion object {
        const val TAG = "RemoveDeviceFromCustomGroup"
    }
}
