/*
 * Shows a mesh node that is offline and lets the user rename it, open its details or remove it
 * from the current family's local data. initData reads the node and its family from the launching
 * intent, and onClick handles the three entries. A successful rename or a successful local removal
 * returns to HomeActivity with argument 0 and closes this screen. Removal also posts an EventBus
 * event. initData writes the node name into the SettingBar that initView looked up, and the safe
 * call skips that write if the view is null.
 */
package com.brinovia.feasyhome.ui.activity

import android.content.Intent
import android.view.View
import android.widget.Button
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.aop.SingleClick
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.ui.dialog.MessageDialog
import com.brinovia.feasyhome.ui.dialog.NodeInputDialog
import com.brinovia.feasyhome.widget.layout.SettingBar
import com.brinovia.fscmeshlib.sdk.ExtendedNode
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.UpdateNodeNameCallback
import org.greenrobot.eventbus.EventBus

class OfflineDeviceActivity : AppActivity() {

    private var mLampName: SettingBar? = null
    private var mDeviceInfo: SettingBar? = null
    private var mLocalRemoveDevice: Button? = null

    /**
     * Read from the intent extra "extendedNode" and null if that extra is absent. It is shown as
     * the name, passed to the SDK on rename and removal, and forwarded to DeviceInfoActivity.
     */
    var extendedNode: ExtendedNode? = null

    /**
     * Read from the intent extra "family". Rename needs both this family and its mesh_uuid to be
     * non-null.
     */
    var mFamily: FMFamily? = null

    override fun initView() {
        mLampName = findViewById(R.id.lamp_name_setingbar)
        mDeviceInfo = findViewById(R.id.device_info_setingbar)
        mLocalRemoveDevice = findViewById(R.id.local_remove_device_btn)
        // Registering these three ids sends their clicks to onClick below.
        setOnClickListener(R.id.lamp_name_setingbar)
        setOnClickListener(R.id.device_info_setingbar)
        setOnClickListener(R.id.local_remove_device_btn)
    }

    override fun initData() {
        // The keys must match the ones the launching screen used, or both fields stay null.
        extendedNode = intent.getParcelableExtra("extendedNode")
        mFamily = intent.getParcelableExtra("family")
        mLampName?.setRightText(extendedNode?.node_name)
    }

    /**
     * Handles clicks on the rename, device info and local removal entries.
     */
    @SingleClick
    override fun onClick(view: View) {
        when(view.id) {
            R.id.lamp_name_setingbar -> {
                // With no family or no mesh_uuid, the click does nothing: no dialog opens and no
                // message is shown.
                if(mFamily == null || mFamily!!.mesh_uuid == null) {
                    return
                }
                NodeInputDialog.Builder(this@OfflineDeviceActivity)
                    .setTitle(resources.getString(R.string.rename))
                    .setFamily(mFamily!!)
                    .setContent(extendedNode?.node_name)
                    .setHint(resources.getString(R.string.input_lamp_name))
                    // 确定按钮文本
                    .setConfirm(getString(R.string.common_confirm), false)
                    // 设置取消按钮文本
                    .setCancel(getString(R.string.common_cancel))
                    .setListener(object : NodeInputDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog?, content: String) {
                            // content is the text confirmed in the dialog. Only the success
                            // callback navigates away.
                            FMeshSDK.getInstance().updateDeviceName(content, extendedNode, object : UpdateNodeNameCallback{
                                override fun updateNodeNameSuccess() {
                                    // Takes the same route as jump2SingleControlFragment:
                                    // HomeActivity with 0, then finish.
                                    HomeActivity.activityStart(context, 0)
                                    finish()
                                }

                                // On failure nothing happens, so this screen stays open and the
                                // user gets no message.
                                override fun updateNodeNameFail() {
                                }

                            })

                        }

                        override fun onCancel(dialog: BaseDialog?) {

                        }

                    })
                    .show()
            }
            R.id.device_info_setingbar -> {
                val deviceInfoIntent = Intent(this, DeviceInfoActivity::class.java)
                // Forwards the node under the same key it arrived with, even when it is null.
                deviceInfoIntent.putExtra("extendedNode", extendedNode);
                startActivity(deviceInfoIntent)
            }
            R.id.local_remove_device_btn -> {
                MessageDialog.Builder(this@OfflineDeviceActivity)
                    .setTitle(resources.getString(R.string.remove_device_local))
                    .setMessage(resources.getString(R.string.remove_device_local_tips))
                    .setConfirm(resources.getString(R.string.confirm_removal), true)
                    .setCancel(resources.getString(R.string.common_cancel))
                    .setListener(object :
                        MessageDialog.OnListener {

                        override fun onConfirm(dialog: BaseDialog) {
                            // This only deletes the node from the current family's local data, as
                            // the dialog title says, and it sends nothing to the device. mFamily
                            // and extendedNode may both be null when passed. A failed deletion
                            // keeps the screen open with a failure toast.
                            if (!FMeshSDK.getInstance().deleteDeviceForCurrentFamily(mFamily,extendedNode)) {
                                toast(resources.getString(R.string.local_remove_device_fail))
                                return
                            }
                            // Navigation runs before the event is posted, and only after the
                            // deletion returned true.
                            jump2SingleControlFragment()
                            // The event payload is the localized title text, so any subscriber
                            // that compares strings gets the text in the current language.
                            EventBus.getDefault().post(resources.getString(R.string.remove_device_local))
                        }
                    })
                    .show()
            }
        }
    }

    /**
     * [AppActivity] AppActivity.getLayoutId implementation
     */
    override fun getLayoutId() = R.layout.offline_device_activity

    /**
     * Opens HomeActivity with argument 0 and closes this activity. It is called only after a
     * successful local removal.
     */
    fun jump2SingleControlFragment(){
        HomeActivity.activityStart(context, 0)
        finish()
    }

    companion object {
        const val TAG = "OfflineDeviceActivity"

    }
}
