/*
 * Shows the mesh groups of the current family in a pull-to-refresh list and opens a control screen
 * when a group is tapped. onResume reads the current family from FMeshSDK, sets the title and, on
 * the first pass, switches the SDK to that family before it loads the groups. On later passes it
 * connects a proxy node when Bluetooth is on and then reloads. The left title button opens family
 * switching, and the right button opens a dialog that creates a group. mFamily stays null until
 * onResume finds a family, and every SDK call here is made with that value.
 */
package com.brinovia.feasyhome.ui.fragment

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.action.StatusAction
import com.brinovia.feasyhome.app.TitleBarFragment
import com.brinovia.feasyhome.base.BaseAdapter
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.manager.DialogManager
import com.brinovia.feasyhome.ui.activity.ControlGroupLightActivity
import com.brinovia.feasyhome.ui.activity.HomeActivity
import com.brinovia.feasyhome.ui.activity.SwitchFamilyActivity
import com.brinovia.feasyhome.ui.adapter.GroupControlAdapter
import com.brinovia.feasyhome.ui.adapter.decoration.DeviceDecoration
import com.brinovia.feasyhome.ui.dialog.GroupInputDialog
import com.brinovia.feasyhome.utils.getBool
import com.brinovia.feasyhome.utils.putBool
import com.brinovia.feasyhome.widget.StatusLayout
import com.brinovia.fscmeshlib.sdk.ExtendedGroup
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.CreateGroupCallback
import com.brinovia.fscmeshlib.sdk.interfaces.SwitchFamilyCallback
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList

/**
 * group control fragment
 */
class GroupControlFragment : TitleBarFragment<HomeActivity>(), StatusAction, OnRefreshListener {
    private val hintLayout: StatusLayout? by lazy { findViewById(R.id.hl_status_hint) }
    private val groupRecyclerView: RecyclerView? by lazy { findViewById(R.id.group_recycler_view) }
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.rl_status_refresh) }
    private var mFamily: FMFamily? = null
    private var mGroupControlAdapter: GroupControlAdapter? = null
    /**
     * This list backs the adapter; refreshShowGroup clears and refills it, and group creation
     * appends to it.
     */
    private val mShowGroupList: MutableList<Any> = ArrayList()

    companion object {
        private const val TAG = "GroupControlFragment"
        fun newInstance(): GroupControlFragment {
            return GroupControlFragment()
        }
    }

    override fun getStatusLayout(): StatusLayout? = hintLayout

    override fun getLayoutId(): Int {
        return R.layout.group_control_fragment
    }

    override fun initView() {
        // Paired with unregister in onDestroy; EventBus needs at least one @Subscribe method on
        // this class for register to succeed.
        EventBus.getDefault().register(this)
        mGroupControlAdapter = GroupControlAdapter(requireContext())
        mGroupControlAdapter?.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
                // Items are typed Any, so only an ExtendedGroup opens the control screen; it gets
                // the group and the current family as extras, and the scan for unprovisioned
                // devices is stopped.
                val group = mGroupControlAdapter?.getItem<Any>(position)
                if (group is ExtendedGroup) {
                    val intent = Intent(requireContext(), ControlGroupLightActivity::class.java)
                    intent.putExtra("extendedGroup", group)
                    intent.putExtra("family", mFamily)
                    startActivity(intent)
                    FMeshSDK.getInstance().stopScanUnprovisionedDevice()
                }
            }
        })
        mGroupControlAdapter?.setData(mShowGroupList)
        groupRecyclerView?.apply {
            setHasFixedSize(true)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter = mGroupControlAdapter
            addItemDecoration(DeviceDecoration())
        }
        refreshLayout?.setOnRefreshListener(this)
    }

    override fun initData() {
    }

    /**
     * An empty handler; receiving an FMFamily event changes nothing here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFamilyEvent(family: FMFamily) {
    }

    /**
     * Does nothing while mFamily is null, so before onResume finds a family the list stays empty.
     */
    private fun refreshShowGroup() {
        if (mFamily != null) {
            mShowGroupList.clear()
            val groups = FMeshSDK.getInstance().getGroupsForCurrentFamily(mFamily)
            mShowGroupList.addAll(groups)
            mGroupControlAdapter?.notifyDataSetChanged()
        }
    }

    override fun onLeftClick(view: View) {
        super.onLeftClick(view)
        jump2SwitchFamily()
    }

    private fun jump2SwitchFamily() {
        val intent = Intent(requireContext(), SwitchFamilyActivity::class.java)
        intent.putExtra("activityType", 1)
        intent.putExtra("family", mFamily)
        startActivity(intent)
    }

    override fun onRightClick(view: View) {
        super.onRightClick(view)
        // With no current family there is nothing to add a group to, and the tap does nothing.
        val family = mFamily ?: return
        GroupInputDialog.Builder(requireContext())
            .setTitle(getString(R.string.new_group))
            .setFamily(family)
            .setContent("")
            .setHint(getString(R.string.input_group_name))
            .setConfirm(getString(R.string.common_confirm), false)
            .setCancel(getString(R.string.common_cancel))
            .setListener(object : GroupInputDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog, content: String?) {
                    // Uses mFamily, not the local family, and content is the text typed into the
                    // dialog. On success the new group is appended and handed to the adapter
                    // again, and the `!!` throws if the SDK returns null; on failure the SDK error
                    // is toasted.
                    FMeshSDK.getInstance().createGroupToCurrentFamily(mFamily, content,
                        object : CreateGroupCallback {
                            override fun createGroupSuccess(extendedGroup: ExtendedGroup?) {
                                mShowGroupList.add(extendedGroup!!)
                                mGroupControlAdapter?.setData(mShowGroupList)
                            }

                            override fun createGroupFail(error: String?) {
                                toast(error)
                            }
                        })
                }

                override fun onCancel(dialog: BaseDialog) {
                    // Only the cancel path calls clearShow.
                    DialogManager.getInstance(this@GroupControlFragment).clearShow()
                }

            }).show()
    }

    /**
     * If no current family is found, nothing changes: the title, mFamily and the list keep their
     * previous state.
     */
    override fun onResume() {
        super.onResume()
        val currentFamily = FMeshSDK.getInstance().queryCurrentFamily()
        if (currentFamily != null) {
            mFamily = currentFamily
            setTitle(mFamily!!.mesh_name)
            // The flag is stored through the activity. Example: on the first resume it is false,
            // so the family is switched and, only on success, the groups load and the flag becomes
            // true. A failed switch leaves it false, so the next resume tries the switch again.
            if (!requireActivity().getBool("isActivelySwitch", false)) {
                FMeshSDK.getInstance().switchCurrentFamily(
                    mFamily,
                    object : SwitchFamilyCallback {
                        override fun switchFamilySuccess() {
                            refreshShowGroup()
                            requireActivity().putBool("isActivelySwitch", true)
                        }

                        override fun switchFamilyFail(error: String?) {

                        }
                    })
            } else {
                // getDefaultAdapter returns null on devices without Bluetooth, which counts as off.
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                if (bluetoothAdapter?.isEnabled == true) {
                    if (FMeshSDK.getInstance()
                            .getAllDeviceForCurrentFamily(mFamily).size > 0) {
                        FMeshSDK.getInstance().connectProxyNode(currentFamily)
                    }
                }
                refreshShowGroup()
            }
        }
    }

    /**
     * Returns the opposite of the base class setting.
     */
    override fun isStatusBarEnabled(): Boolean {
        // 使用可视化状态栏风格
        return !super.isStatusBarEnabled()
    }

    /**
     * No data is reloaded; the refresh indicator just closes after 1000 ms.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        postDelayed({
            refreshLayout.finishRefresh()
        }, 1000)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
