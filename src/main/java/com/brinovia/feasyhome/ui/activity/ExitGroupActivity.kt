/*
 * Lists the groups a mesh device has joined, except the default group, and lets the user pick one
 * for the SDK to remove the device from. The node and family come from intent extras and feed
 * every SDK call. The adapter reports a tapped row through a listener into mSelectedExitGroup. The
 * right-hand title button sends that choice to deviceExitGroup. Success and failure each show a
 * dialog whose confirm button reloads the list through pull-to-refresh.
 */
package com.brinovia.feasyhome.ui.activity

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.ui.adapter.ExitGroupAdapter
import com.brinovia.feasyhome.ui.adapter.decoration.DeviceDecoration
import com.brinovia.feasyhome.ui.dialog.MessageDialogs
import com.brinovia.fscmeshlib.sdk.ExtendedGroup
import com.brinovia.fscmeshlib.sdk.ExtendedNode
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.ExitGroupCallback
import com.brinovia.fscmeshlib.sdk.repository.MeshRepository
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExitGroupActivity : AppActivity(), OnRefreshListener {

    private val mExitGroupRecyclerView: RecyclerView? by lazy { findViewById(R.id.exit_group_rv) }
    private val mExitGroupRefreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.exit_group_srl) }
    /**
     * Given to the adapter as its data in initView, so loads refill this same list in place
     * instead of replacing it.
     */
    private val mAllGroupList = mutableListOf<ExtendedGroup>()
    /**
     * Read from the "extendedNode" extra and null if it is absent; it is passed to the SDK without
     * a check, as is mFamily.
     */
    private var extendedNode: ExtendedNode? = null
    private var mFamily: FMFamily? = null
    private var mExitGroupAdapter: ExitGroupAdapter? = null
    /**
     * Set only by the adapter's listener and cleared on every reload; while null, the right-hand
     * button does nothing.
     */
    private var mSelectedExitGroup: ExtendedGroup? = null

    companion object {
        const val TAG = "ExitGroupActivity"
    }

    override fun getLayoutId(): Int {
        return R.layout.exit_group_activity
    }

    override fun initView() {
        mExitGroupAdapter = ExitGroupAdapter(this)
        mExitGroupAdapter?.setSelectedExitGroupListener(object :
            ExitGroupAdapter.SelectedExitGroupListener {
            override fun onSelectedExitGroupItem(extendedGroup: ExtendedGroup?) {
                mSelectedExitGroup = extendedGroup
            }
        })
        mExitGroupAdapter?.data = mAllGroupList
        mExitGroupRecyclerView?.adapter = mExitGroupAdapter
        mExitGroupRecyclerView?.addItemDecoration(DeviceDecoration())
        mExitGroupRefreshLayout?.setOnRefreshListener(this)
    }

    override fun initData() {
        extendedNode =
            intent.getParcelableExtra<ExtendedNode>("extendedNode")
        mFamily = intent.getParcelableExtra<FMFamily>("family")
        showCanExitGroups()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Clears the rows first, so they stay empty until the background load posts its result.
        mExitGroupAdapter?.clearData()
        showCanExitGroups()
        // The spinner stops after a fixed 1000 ms, not when the load ends, so a slow lookup can
        // fill the rows after the spinner has closed.
        postDelayed(
            { mExitGroupRefreshLayout?.finishRefresh() },
            1000
        )
    }

    private fun showCanExitGroups() {
        this@ExitGroupActivity.lifecycleScope.launch(Dispatchers.IO) {
            val haveJoinedGroupsForDevice =
                FMeshSDK.getInstance().getHaveJoinedGroupsForDevice(mFamily, extendedNode)
            // A null result changes nothing, so rows cleared by a refresh stay empty.
            if (haveJoinedGroupsForDevice != null) {
                // Example: for [A, default, B], the first pass leaves i at 1 with no match; the
                // second leaves i at 2, matches, and removes the element at index 1, giving [A,
                // B]. The break right after the removal keeps the fixed len from indexing the
                // shortened list. Groups with a null address are kept, and a list without the
                // default group is left whole.
                var i = 0
                val len = haveJoinedGroupsForDevice.size
                if (len > 0) {
                    // Leave out the first group at MeshRepository.DEFAULT_GROUP_ADDRESS
                    do {
                        val groupAddress = haveJoinedGroupsForDevice[i++].group_address
                        if (groupAddress != null) {
                            if (groupAddress == MeshRepository.DEFAULT_GROUP_ADDRESS) {
                                haveJoinedGroupsForDevice.remove(haveJoinedGroupsForDevice[i - 1])
                                break
                            }
                        }
                    } while (i < len)
                }
                // The SDK lookup runs on the IO dispatcher, but the list and the adapter are
                // touched only on the main dispatcher. The rows are replaced, so overlapping loads
                // show each group once. Resetting the selection to -1, here and in the screen,
                // ensures no stale row is shown as chosen or sent after the list changes.
                this@ExitGroupActivity.lifecycleScope.launch(Dispatchers.Main) {
                    mAllGroupList.clear()
                    mAllGroupList.addAll(haveJoinedGroupsForDevice)
                    mSelectedExitGroup = null
                    mExitGroupAdapter?.setSelectedItems(-1)
                    mExitGroupAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Does nothing without a chosen group, so no request is sent and no dialog appears.
     */
    override fun onRightClick(view: View) {
        super.onRightClick(view)
        if (mSelectedExitGroup != null) {
            FMeshSDK.getInstance().deviceExitGroup(extendedNode,
                mSelectedExitGroup,
                object : ExitGroupCallback {
                    override fun exitGroupSuccess() {
                        MessageDialogs.Builder(this@ExitGroupActivity)
                            .setTitle(resources.getString(R.string.success))
                            .setMessage(resources.getString(R.string.exit_group_success))
                            .setConfirm(resources.getString(R.string.i_known), true)
                            .setListener(object : MessageDialogs.OnListener {
                                override fun onConfirm(dialog: BaseDialog?) {
                                    // autoRefresh starts the refresh animation and calls
                                    // onRefresh, so the list reloads and shows the device's
                                    // remaining groups.
                                    mExitGroupRefreshLayout?.autoRefresh()
                                }
                            }).show()
                    }

                    // The error text is ignored; the dialog shows only the fixed failure string,
                    // and confirming reloads the list just as success does.
                    override fun exitGroupFail(error: String?) {
                        MessageDialogs.Builder(this@ExitGroupActivity)
                            .setTitle(resources.getString(R.string.fail))
                            .setMessage(resources.getString(R.string.exit_group_fail))
                            .setConfirm(resources.getString(R.string.i_known), true)
                            .setListener(object : MessageDialogs.OnListener {
                                override fun onConfirm(dialog: BaseDialog?) {
                                    mExitGroupRefreshLayout?.autoRefresh()
                                }
                            }).show()
                    }
                })
        }
    }
}
