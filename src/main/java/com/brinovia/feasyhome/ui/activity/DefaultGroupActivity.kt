/*
 * Shows one mesh group's name and offers two actions: opening the group's info screen, and
 * restoring every device in the group. initData reads the group and its family from the intent,
 * and the click handler then uses both fields. The info row passes the group on, while the confirm
 * button of a dialog hands the pair to the SDK and announces the restore on the event bus.
 */
package com.brinovia.feasyhome.ui.activity

import android.content.Intent
import android.view.View
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.aop.SingleClick
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.ui.dialog.MessageDialog
import com.brinovia.feasyhome.widget.layout.SettingBar
import com.brinovia.fscmeshlib.sdk.ExtendedGroup
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import org.greenrobot.eventbus.EventBus

class DefaultGroupActivity: AppActivity() {
    companion object {
        const val TAG = "DefaultGroupActivity"
    }
    /**
     * Resolved on first access rather than at construction, when no layout exists yet.
     */
    private val mDefaultGroupNameSettingBar : SettingBar? by lazy {findViewById(R.id.default_group_name_setingbar)}
    private var extendedGroup: ExtendedGroup? = null
    private var family: FMFamily? = null

    @SingleClick
    override fun onClick(view: View) {
        // Dispatches on the two ids registered in initView; any other id does nothing.
        when (view.id) {
            R.id.default_group_info_setingbar -> {
                val groupInfoIntent = Intent(this, DefaultGroupInfoActivity::class.java)
                // Passes the group on under the key DefaultGroupInfoActivity reads it from.
                groupInfoIntent.putExtra("extendedGroup", extendedGroup)
                startActivity(groupInfoIntent)
            }
            R.id.default_group_exit_network_setingbar -> {
                MessageDialog.Builder(this)
                    .setTitle(resources.getString(R.string.exit_all_device))
                    .setMessage(resources.getString(R.string.exit_all_device_tips))
                    // 确定按钮文本
                    .setConfirm(resources.getString(R.string.common_confirm), false)
                    // 设置取消按钮
                    .setCancel(resources.getString(R.string.common_cancel))
                    .setListener(object : MessageDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog) {
                            // Runs only after the user confirms; family and extendedGroup are the
                            // values initData read from the intent, or null if the intent lacked
                            // them.
                            FMeshSDK.getInstance().restoreAllDevicesForGroup(family, extendedGroup)
                            // The event is the resolved string itself, so subscribers must match
                            // on the same resource text.
                            EventBus.getDefault().post(resources.getString(R.string.restore_all_device))
                        }

                        override fun onCancel(dialog: BaseDialog) {
                        }

                    })
                    .show()
            }

        }
    }

    override fun initView() {
        setOnClickListener(R.id.default_group_info_setingbar)
        setOnClickListener(R.id.default_group_exit_network_setingbar)
    }

    override fun initData() {
        extendedGroup = intent.getParcelableExtra("extendedGroup")
        family = intent.getParcelableExtra("family");
        // With no group extra, setRightText receives null.
        mDefaultGroupNameSettingBar?.setRightText(extendedGroup?.group_name);
    }

    override fun getLayoutId(): Int {
        return R.layout.default_group_activity
    }

}
