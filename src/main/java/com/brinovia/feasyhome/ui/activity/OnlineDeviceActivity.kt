/*
 * Shows the settings for one mesh node, which it reads with its family from the launching Intent.
 * It routes each row click to an action. Rename and reset first ask for confirmation in a dialog,
 * then call FMeshSDK and wait for a callback. Local removal gets a direct boolean answer. Device
 * info, join group and exit group pass the same Intent extras on to their own activities. After a
 * successful rename, reset or removal the screen goes back to HomeActivity and finishes; reset and
 * removal also post a string event on the default EventBus. initView must run before initData,
 * because initData writes the name into mLampName.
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
import com.brinovia.fscmeshlib.sdk.interfaces.RestoreDeviceCallback
import com.brinovia.fscmeshlib.sdk.interfaces.UpdateNodeNameCallback
import org.greenrobot.eventbus.EventBus

/**
 * desc   : 已连接设备
 */
class OnlineDeviceActivity :AppActivity() {
    companion object{
        const val TAG="OnlineDeviceActivity"
    }
     /**
      * Both stay null until initData fills them from the extras "extendedNode" and "family"; every
      * later action hands them on unchanged, so a missing extra carries through as null.
      */
     var extendedNode: ExtendedNode? = null
     var mFamily: FMFamily? = null
    //灯命名
    private  var mLampName: SettingBar? = null
    //设备信息
    private  var mDeviceInfo: SettingBar? = null

    //加入组
    private  var mJoinGroup: SettingBar? = null

    private  var mExitGroup: SettingBar? = null

    //重置设备
    private  var mResetDevice: SettingBar? = null

    //本地移除设备
    private  var mLocalRemoveDevice: Button? = null

    override fun getLayoutId(): Int {
        return R.layout.online_device_activity
    }

    /**
     * Each of the six ids is registered with this activity as click handler; an id not registered
     * here never reaches onClick.
     */
    override fun initView() {
        mLampName=findViewById(R.id.lamp_name_setingbar)
        mDeviceInfo=findViewById(R.id.device_info_setingbar)
        mJoinGroup=findViewById(R.id.join_group_setingbar)
        mExitGroup=findViewById(R.id.exit_group_setingbar)
        mResetDevice=findViewById(R.id.reset_device_setingbar)
        mLocalRemoveDevice=findViewById(R.id.local_remove_device_btn)


        setOnClickListener(R.id.lamp_name_setingbar)
        setOnClickListener(R.id.device_info_setingbar)
        setOnClickListener(R.id.join_group_setingbar)
        setOnClickListener(R.id.exit_group_setingbar)
        setOnClickListener(R.id.reset_device_setingbar)
        setOnClickListener(R.id.local_remove_device_btn)
    }

    override fun initData() {
        // These keys must match the ones the launcher used, and the same keys are reused when
        // forwarding to other screens.
        extendedNode=intent.getParcelableExtra("extendedNode")
        mFamily=intent.getParcelableExtra("family")

        mLampName?.setRightText(extendedNode?.node_name)
    }

    @SingleClick
    override fun onClick(view: View) {
        // Dispatches on the clicked view id; ids without a branch are ignored.
        when(view.id){
            // Renaming needs a family with a mesh_uuid; without one the click does nothing, and
            // this check also keeps the mFamily!! below from throwing.
            R.id.lamp_name_setingbar ->{
               //灯命名
                if(mFamily?.mesh_uuid==null){
                    return
                }
                NodeInputDialog.Builder(this)
                    .setTitle(resources.getString(R.string.rename))
                    .setFamily(mFamily!!)
                    .setContent(extendedNode?.node_name)
                    .setHint(resources.getString(R.string.input_lamp_name))
                    .setConfirm(getString(R.string.common_confirm),false)
                    .setCancel(getString(R.string.common_cancel))
                    .setListener(object : NodeInputDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog?, content: String) {
                            // The text confirmed in the dialog goes to the SDK as the new node
                            // name; on success the screen leaves, so the name shown here is never
                            // refreshed in place.
                            FMeshSDK.getInstance().updateDeviceName(content,extendedNode,object :UpdateNodeNameCallback{
                                override fun updateNodeNameSuccess() {
                                   jump2SingleControlFragment()
                                }

                                override fun updateNodeNameFail() {

                                }

                            })
                        }
                        override fun onCancel(dialog: BaseDialog?) {}
                    }).show()
            }R.id.device_info_setingbar ->{
              //灯配置信息
                val intent=Intent(this,DeviceInfoActivity::class.java);
                // Device info gets only the node, while the group screens below also get the
                // family.
                intent.putExtra("extendedNode",extendedNode)
                startActivity(intent)
            }
            R.id.join_group_setingbar->{ //加入组
                val intent=Intent(this,JoinGroupActivity::class.java);
                intent.putExtra("extendedNode",extendedNode)
                intent.putExtra("family",mFamily)
                startActivity(intent)
            }
            R.id.exit_group_setingbar->{//退出组
                val intent=Intent(this,ExitGroupActivity::class.java);
                intent.putExtra("extendedNode",extendedNode)
                intent.putExtra("family",mFamily)
                startActivity(intent)
            }
            R.id.reset_device_setingbar ->{
               //重置设备
                MessageDialog.Builder(this)
                    .setTitle(resources.getString(R.string.reset_devices))
                    .setMessage(resources.getString(R.string.device_remove_network))
                    .setConfirm(resources.getString(R.string.common_confirm), false)
                    .setCancel(resources.getString(R.string.common_cancel))
                    .setListener(object :MessageDialog.OnListener{
                        override fun onConfirm(dialog: BaseDialog?) {
                            // Reset is asynchronous. On success the screen leaves first and then
                            // the event is posted. On failure the SDK's error text is shown as a
                            // toast.
                            FMeshSDK.getInstance().restoreDevice(mFamily,extendedNode,object : RestoreDeviceCallback {
                                override fun onRestoreDeviceSuccess() {
                                    jump2SingleControlFragment()
                                    // The event is the localized resource text, so any subscriber
                                    // that tells events apart must compare against the same string
                                    // resource.
                                    EventBus.getDefault().post(resources.getString(R.string.reset_device))
                                }

                                override fun onRestoreDeviceFail(error: String?) {
                                    toast(error)
                                }
                            })
                        }
                    }).show()
            }

            R.id.local_remove_device_btn ->{
                MessageDialog.Builder(this)
                    .setTitle(resources.getString(R.string.remove_device_local))
                    .setMessage(resources.getString(R.string.remove_device_local_tips))
                    .setConfirm(resources.getString(R.string.confirm_removal), true)
                    .setCancel(resources.getString(R.string.common_cancel))
                    .setListener(object : MessageDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog?) {
                            // Deletion here answers at once with a boolean instead of a callback.
                            // True leads to the same exit and event pattern as reset, and false
                            // shows a fixed failure toast.
                            if(FMeshSDK.getInstance().deleteDeviceForCurrentFamily(mFamily,extendedNode)) {
                                jump2SingleControlFragment()
                                EventBus.getDefault().post(resources.getString(R.string.remove_device_local))
                            }else{
                                toast(resources.getString(R.string.local_remove_device_fail))
                            }
                        }
                    }).show()
            }
        }
    }

   /**
    * Shared exit for rename, reset and local removal. It opens HomeActivity with 0 and finishes
    * this activity, so Back cannot return to a node that was renamed, reset or removed.
    */
   internal fun jump2SingleControlFragment() {
        HomeActivity.activityStart(context, 0)
       finish()
    }

}
