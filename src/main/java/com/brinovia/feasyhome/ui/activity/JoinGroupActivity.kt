/*
 * Lists the mesh groups a device can still join, lets the user pick one, and asks the SDK to add
 * the device to it. initData reads the node and family from the intent and starts a load. Each
 * load queries the SDK on the IO dispatcher, drops a default-address group, then swaps the shared
 * list on the main thread and clears the selection. Tapping an adapter row stores the group, and
 * the right-hand button sends the join. Either result shows a dialog whose confirm triggers a pull
 * refresh, which reloads the list.
 */
package com.brinovia.feasyhome.ui.activity

import android.view.View

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.ui.adapter.JoinGroupAdapter
import com.brinovia.feasyhome.ui.adapter.decoration.DeviceDecoration
import com.brinovia.feasyhome.ui.dialog.MessageDialogs
import com.brinovia.fscmeshlib.sdk.ExtendedGroup
import com.brinovia.fscmeshlib.sdk.ExtendedNode
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.JoinGroupCallback
import com.brinovia.fscmeshlib.sdk.repository.MeshRepository
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class JoinGroupActivity : AppActivity(), OnRefreshListener {

    /**
     * Both views are looked up lazily on first use; because they are nullable, each use through ?.
     * is skipped if the layout has no such id.
     */
    private val mJoinGroupRecyclerView: RecyclerView? by lazy { findViewById(R.id.join_group_rv) }
    private val mJoinGroupRefreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.join_group_srl) }
    /**
     * Created in initView, so the !! on the next line runs right after assignment and cannot see
     * null there.
     */
    var mJoinGroupAdapter: JoinGroupAdapter? = null
    /**
     * The adapter is given this list instance, and every load refills it in place before
     * notifyDataSetChanged.
     */
    private val mAllGroupList = mutableListOf<ExtendedGroup>()
    private var extendedNode: ExtendedNode? = null
    private var mFamily: FMFamily? = null
    /**
     * Set only by the adapter's selection callback, and cleared on every successful load;
     * onRightClick does nothing while it is null.
     */
    private var mSelectedJoinGroup: ExtendedGroup? = null

    override fun getLayoutId() = R.layout.join_group_activity

    override fun initView() {
        mJoinGroupAdapter = JoinGroupAdapter(this)
        mJoinGroupAdapter!!.setSelectedJoinGroupListener(object :
            JoinGroupAdapter.SelectedJoinGroupListener {
            override fun onSelectedJoinGroupItem(extendedGroup: ExtendedGroup) {
                mSelectedJoinGroup = extendedGroup
            }
        })
        mJoinGroupAdapter?.setData(mAllGroupList)
        mJoinGroupRecyclerView?.apply {
            adapter = mJoinGroupAdapter
            addItemDecoration(DeviceDecoration())
        }
        mJoinGroupRefreshLayout?.setOnRefreshListener(this)
    }

    override fun initData() {
        // A missing extra leaves the field null, and that null is passed unchanged to the SDK
        // calls below.
        extendedNode = intent.getParcelableExtra("extendedNode")
        mFamily = intent.getParcelableExtra("family")
        showCanJoinGroups()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Clearing first takes the old groups off the screen while the list is rebuilt.
        mJoinGroupAdapter?.clearData()
        showCanJoinGroups()
        // The spinner stops after a fixed 1000 ms, which is not tied to when the load coroutine
        // finishes, so it can stop before or after the list changes.
        this.postDelayed({
            mJoinGroupRefreshLayout?.finishRefresh()
        }, 1000L)
    }

    private fun showCanJoinGroups() {
        lifecycleScope.launch(Dispatchers.IO) {
            // The SDK query runs off the main thread inside lifecycleScope, so the work is
            // cancelled if the activity is destroyed.
            val canBeJoinGroupsForDevice = FMeshSDK.getInstance()
                .getCanBeJoinGroupsForDevice(mFamily, extendedNode)
            // On a null result, nothing is updated: the cleared adapter stays empty after a
            // refresh, and the old selection is kept.
            if (canBeJoinGroupsForDevice != null) {
                // Leave out the first group at MeshRepository.DEFAULT_GROUP_ADDRESS
                for (i in 0 until canBeJoinGroupsForDevice.size) {
                    // Only the first group at that address is dropped; the loop breaks
                    // right after the removal, so later matches stay in the list.
                    if (canBeJoinGroupsForDevice[i].group_address.toInt() == MeshRepository.DEFAULT_GROUP_ADDRESS) {
                        canBeJoinGroupsForDevice.remove(canBeJoinGroupsForDevice[i])
                        break
                    }
                }
                lifecycleScope.launch(Dispatchers.Main) {
                    // The list is replaced on the main thread, where the adapter reads it, so
                    // overlapping loads do not show groups twice.
                    mAllGroupList.clear()
                    mAllGroupList.addAll(canBeJoinGroupsForDevice)
                    // Reset the selection, index and group, because the list was rebuilt; with no
                    // reset, an old position could point at a different group, and the old group
                    // would be joined again.
                    mSelectedJoinGroup = null
                    mJoinGroupAdapter?.setSelectedItems(-1)
                    mJoinGroupAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onRightClick(view: View) {
        super.onRightClick(view)
        // With no group chosen, the click is ignored without any message to the user.
        if (mSelectedJoinGroup == null) return
        FMeshSDK.getInstance()
            .deviceJoinGroup(
                extendedNode,
                mSelectedJoinGroup,
                object : JoinGroupCallback {
                    // Both outcomes end the same way: confirming the dialog reloads the list,
                    // which also drops the just-used selection.
                    override fun joinGroupSuccess() {
                        MessageDialogs.Builder(this@JoinGroupActivity)
                            .setTitle(resources.getString(R.string.success))
                            .setMessage(resources.getString(R.string.join_group_success))
                            .setConfirm(
                                resources.getString(R.string.confirm_ok),
                                true
                            )
                            .setListener(object : MessageDialogs.OnListener {
                                override fun onConfirm(dialog: BaseDialog?) {
                                    // autoRefresh calls back into onRefresh on this activity,
                                    // because it was registered as the listener in initView, so
                                    // the list is cleared and fetched again.
                                    mJoinGroupRefreshLayout?.autoRefresh()
                                }
                            }).show()
                    }

                    // The error text from the SDK is not shown; the dialog always uses the fixed
                    // failure string.
                    override fun joinGroupFail(error: String?) {
                        MessageDialogs.Builder(this@JoinGroupActivity)
                            .setTitle(resources.getString(R.string.fail))
                            .setMessage(resources.getString(R.string.join_group_fail))
                            .setConfirm(resources.getString(R.string.i_known), true)
                            .setListener(object : MessageDialogs.OnListener {
                                override fun onConfirm(dialog: BaseDialog?) {
                                    mJoinGroupRefreshLayout?.autoRefresh()
                                }
                            }).show()
                    }
                })
    }

    companion object {
        const val TAG = "JoinGroupActivity"
    }
}
