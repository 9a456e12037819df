/*
 * Shows a mesh node's MAC address and hex mesh address, taken from the "extendedNode" intent
 * extra, as the left text of two setting bars.
 */
package com.brinovia.feasyhome.ui.activity

import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.widget.layout.SettingBar
import com.brinovia.fscmeshlib.sdk.ExtendedNode

class DeviceInfoActivity : AppActivity() {

    companion object {
        const val TAG = "DeviceInfoActivity"
    }

    /**
     * Parcelable node read from the launching intent; stays null when the extra is absent.
     */
    private var extendedNode: ExtendedNode? = null
    private var mMacAddress: SettingBar? = null
    private var mMeshAddress: SettingBar? = null

    override fun getLayoutId(): Int {
        return R.layout.device_info_activity
    }

    override fun initView() {
        mMacAddress = findViewById(R.id.mac_addr_setingbar)
        mMeshAddress = findViewById(R.id.mesh_addr_setingbar)
    }

    override fun initData() {
        extendedNode = intent.getParcelableExtra("extendedNode")
        // If the extra is missing, the first !! throws before either bar is set, so both keep
        // their layout text and the exception is only printed.
        try {
            // Each label is the localized caption, a single space, then the node's value.
            mMacAddress?.setLeftText(
                resources.getString(R.string.mac_address) + " " + extendedNode!!.node_mac_string
            )
            mMeshAddress?.setLeftText(
                resources.getString(R.string.mesh_address) + " " + extendedNode!!.node_address_hex_string
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
