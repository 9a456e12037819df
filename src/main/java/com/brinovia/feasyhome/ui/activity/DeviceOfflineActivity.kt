/*
 * Shows an offline notice for a node and its family, both received as intent extras. Tapping the
 * confirm text sets a flag and removes a notice panel. Only after that does the title bar's right
 * action open OfflineDeviceActivity, passing both extras on under the same keys.
 */
package com.brinovia.feasyhome.ui.activity

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.aop.SingleClick
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.fscmeshlib.sdk.ExtendedNode
import com.brinovia.fscmeshlib.sdk.FMFamily

class DeviceOfflineActivity : AppActivity() {

    private var extendedNode: ExtendedNode? = null
    private var mFamily: FMFamily? = null

    /**
     * Gate for the right action; set only by the confirm tap and never cleared, so later right
     * clicks keep opening the offline device screen.
     */
    private var isConfirmed = false

    private var mDeviceConnectFailRl2: RelativeLayout? = null

    override fun getLayoutId(): Int {
        return R.layout.device_offline_activity
    }

    override fun initView() {
        mDeviceConnectFailRl2 = findViewById(R.id.device_connect_fail_rl2)
        setOnClickListener(R.id.device_connect_fail_confirm_tv)
    }

    override fun initData() {
        extendedNode = intent.getParcelableExtra("extendedNode")
        mFamily = intent.getParcelableExtra("family")
    }

    @SingleClick
    override fun onClick(view: View) {
        if (view.id == R.id.device_connect_fail_confirm_tv) {
            isConfirmed = true
            // GONE also frees the panel's space in the layout, not just hiding it.
            mDeviceConnectFailRl2?.visibility = View.GONE
        }
    }

    override fun onRightClick(view: View) {
        super.onRightClick(view)
        // Before confirmation, a right click runs only the base class behaviour.
        if (isConfirmed) {
            //查看离线设备
            jump2OfflineDevice()
        }
    }

    /**
     * Reuses the keys read in initData, so the next screen gets the same node and family.
     */
    private fun jump2OfflineDevice() {
        Intent(this, OfflineDeviceActivity::class.java).apply {
            putExtra("extendedNode", extendedNode)
            putExtra("family", mFamily)
        }.run {
            startActivity(this)
        }
    }
}
