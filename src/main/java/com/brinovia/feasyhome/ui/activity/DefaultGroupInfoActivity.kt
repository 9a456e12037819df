/*
 * Shows the mesh address of the group passed in the intent. initView reads the group extra, then
 * initData asks the SDK to turn the group address into a mesh address and writes it after a label
 * on one setting bar.
 */
package com.brinovia.feasyhome.ui.activity

import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.widget.layout.SettingBar
import com.brinovia.fscmeshlib.sdk.ExtendedGroup
import com.brinovia.fscmeshlib.sdk.FMeshSDK

class DefaultGroupInfoActivity: AppActivity() {
    companion object {
        const val TAG = "DefaultGroupInfoActivity"
    }
    private var extendedGroup: ExtendedGroup? = null
    private val mDefaultGroupMeshAddressSb : SettingBar? by lazy {findViewById(R.id.default_group_mesh_addr_setingbar)}
    override fun initView() {
        extendedGroup = intent.getParcelableExtra("extendedGroup")
    }

    override fun initData() {
        // The !! throws if initView found no group extra, so this screen must be opened with one.
        val meshAddress =
            FMeshSDK.getInstance().groupMeshAddress(extendedGroup!!.group_address)
        mDefaultGroupMeshAddressSb?.setLeftText(resources.getString(R.string.mesh_address) + meshAddress)
    }

    override fun getLayoutId(): Int {
        return R.layout.default_group_info_activity
    }
}
