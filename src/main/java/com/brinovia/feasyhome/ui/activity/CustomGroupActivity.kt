/*
 * Shows the settings of one custom mesh group and turns each tap into an action on that group.
 * initData reads the group and its family from the launching Intent and shows the group name, and
 * initView registers the rows so onClick can dispatch by view id. Rename and delete confirm
 * through a dialog, call the FMeshSDK singleton, and on success use jump2GroupControlFragment to
 * return home and close this screen. The add, remove and info rows pass the same group, and the
 * add and remove rows also the family, on to other activities as Intent extras. Restore and delete
 * also post a string event on the default EventBus.
 */
package com.brinovia.feasyhome.ui.activity

import android.content.Intent
import android.view.View

import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.aop.SingleClick
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.ui.dialog.GroupInputDialog
import com.brinovia.feasyhome.ui.dialog.MessageDialog
import com.brinovia.feasyhome.widget.layout.SettingBar
import com.brinovia.fscmeshlib.blue.common.utils.MsgLogger
import com.brinovia.fscmeshlib.sdk.ExtendedGroup
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.UpdateGroupNameCallback

import org.greenrobot.eventbus.EventBus

class CustomGroupActivity : AppActivity() {

    /**
     * TAG is the log tag used by every MsgLogger call in this activity.
     */
    companion object {
        const val TAG: String = "CustomGroupActivity"
    }

    /**
     * Set from the "extendedGroup" extra in initData; it stays null if that extra is absent and is
     * then passed on as null.
     */
    var extendedGroup: ExtendedGroup? = null

    /**
     * Set from the "family" extra in initData; the rename branch unwraps it with !!, so that
     * branch needs it non-null.
     */
    var family: FMFamily? = null
    /**
     * The name row, whose right-hand text shows the current group name.
     */
    private var mGroupName: SettingBar? = null

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.custom_group_name_setingbar -> {
                // The rename dialog is pre-filled with the current group name and also receives
                // the family.
                GroupInputDialog.Builder(this)
                    .setTitle(resources.getString(R.string.rename))
                    .setFamily(family!!)
                    .setContent(extendedGroup?.group_name)
                    .setHint(resources.getString(R.string.input_group_name))
                    .setConfirm(getString(R.string.common_confirm), false)
                    .setCancel(getString(R.string.common_cancel))
                    .setListener(object : GroupInputDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog, content: String?) {
                            // The SDK reports the result through this callback: on success this
                            // screen hands back to the home screen, and a failure is only logged.
                            FMeshSDK.getInstance().modifyGroupName(content, extendedGroup, object : UpdateGroupNameCallback {
                                override fun updateGroupNameSuccess(newGroupName: String) {
                                    jump2GroupControlFragment()
                                }
                                override fun updateGroupNameFail() {
                                    MsgLogger.d(TAG, "updateGroupNameFail.")
                                }
                            })
                        }
                    })
                    .show()
            }
            // The remove and add screens receive both extras under the same keys that initData
            // reads here.
            R.id.remove_device_from_custom_group_setingbar -> {
                val intent: Intent = Intent(this, RemoveDeviceFromCustomGroupActivity::class.java)
                intent.putExtra("extendedGroup", extendedGroup)
                intent.putExtra("family", family)
                startActivity(intent)
            }
            R.id.add_device_to_custom_group_setingbar -> {
                val intent: Intent = Intent(this, AddDeviceToCustomGroupActivity::class.java)
                intent.putExtra("extendedGroup", extendedGroup)
                intent.putExtra("family", family)
                startActivity(intent)
            }
            // The info screen receives only the group, not the family.
            R.id.custom_group_info_setingbar -> {
                val intent: Intent = Intent(this, DefaultGroupInfoActivity::class.java)
                intent.putExtra("extendedGroup", extendedGroup)
                startActivity(intent)
            }
            R.id.exit_network_from_custom_group_setingbar -> {
                MessageDialog.Builder(this)
                    // 标题可以不用填写
                    .setTitle(resources.getString(R.string.exit_all_device))
                    // 内容必填
                    .setMessage(resources.getString(R.string.exit_all_device_tips))
                    // 确定按钮文本
                    .setConfirm(resources.getString(R.string.common_confirm), false)
                    .setCancel(resources.getString(R.string.common_cancel))
                    .setListener(object : MessageDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog) {
                            // No result is checked here, so the restore event is posted right
                            // after the call whatever its outcome.
                            FMeshSDK.getInstance().restoreAllDevicesForGroup(family, extendedGroup)
                            EventBus.getDefault().post(resources.getString(R.string.restore_device))
                        }

                        override fun onCancel(dialog: BaseDialog) {
                        }
                    }
                    )
                    .show()
            }
            R.id.delete_group_btn -> {
                MessageDialog.Builder(this)
                    // 标题可以不用填写
                    .setTitle(resources.getString(R.string.tips))
                    // 内容必填
                    .setMessage(resources.getString(R.string.sure_delete_group))
                    // 确定按钮文本
                    .setConfirm(resources.getString(R.string.confirm_delete), true)
                    .setCancel(resources.getString(R.string.common_cancel))
                   .setListener(object : MessageDialog.OnListener {
                       override fun onConfirm(dialog: BaseDialog) {
                           // The boolean result decides the flow: true navigates home and then
                           // posts the delete event, while false only logs and leaves this screen
                           // open.
                           val removeGroup: Boolean = FMeshSDK.getInstance().removeGroupToCurrentFamily(family, extendedGroup)
                           MsgLogger.d(TAG, "isRemoveGroup => $removeGroup")
                           if (removeGroup) {
                               jump2GroupControlFragment()
                               EventBus.getDefault().post(resources.getString(R.string.delete_groups))
                           }
                       }
                   }
                    )
                    .show()
            }
            else -> {
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.custom_group_activity
    }

    override fun initView() {
        // mGroupName is looked up here so initData can write the name into it; initData skips that
        // step if the lookup returned null.
        mGroupName = findViewById(R.id.custom_group_name_setingbar)
        setOnClickListener(R.id.custom_group_name_setingbar)
        setOnClickListener(R.id.custom_group_info_setingbar)
        setOnClickListener(R.id.add_device_to_custom_group_setingbar)
        setOnClickListener(R.id.remove_device_from_custom_group_setingbar)
        setOnClickListener(R.id.exit_network_from_custom_group_setingbar)
        setOnClickListener(R.id.dissolve_group_btn)
        setOnClickListener(R.id.delete_group_btn)
    }

    override fun initData() {
        // The keys read here are the same ones this activity puts on the Intents it starts.
        extendedGroup = intent.getParcelableExtra("extendedGroup")
        family = intent.getParcelableExtra("family")
        if (mGroupName != null) {
            mGroupName!!.setRightText(extendedGroup?.group_name)
        }
    }

    /**
     * Opens HomeActivity with the argument 1, then finishes this activity so that it leaves the
     * back stack.
     */
    fun jump2GroupControlFragment() {
        HomeActivity.activityStart(getContext(), 1)
        finish()
    }


}
