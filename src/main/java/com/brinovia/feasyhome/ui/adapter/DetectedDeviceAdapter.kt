/*
 * Binds each FMUnprovisionedDevice to a row that shows its name, or "Unknown" when the name is
 * empty, and its UUID string with dashes inserted. Rows are filled only on full binds. A bind that
 * carries payloads leaves the row's text unchanged.
 */
package com.brinovia.feasyhome.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppAdapter
import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice

class DetectedDeviceAdapter(context: Context) : AppAdapter<FMUnprovisionedDevice>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.detected_device_item) {

        private val mDetectedDeviceName: TextView? by lazy { findViewById(R.id.detected_device_name) }
        private val mDetectedDeviceAddress: TextView? by lazy { findViewById(R.id.detected_device_address) }

        override fun onBindView(position: Int, payloads: MutableList<Any>) {
            // The !! throws if no item exists at this position.
            val detectedDevice = getItem<FMUnprovisionedDevice>(position)!!
            // A partial bind with payloads updates nothing.
            if (payloads.isEmpty()) {
                mDetectedDeviceName?.text = if (detectedDevice.name.isNullOrEmpty()) {
                    "Unknown"
                } else {
                    detectedDevice.name
                }
                // Show the raw UUID in 8-4-4-4-12 form
                val uuid = StringBuilder()
                    .append(detectedDevice.unProvisionDeviceUuid)
                    .insert(8, "-")
                    .insert(13, "-")
                    .insert(18, "-")
                    .insert(23, "-")
                // Each insert index counts the dashes added before it: 8, then 8+4+1=13, then 18,
                // then 23. A 32-character id therefore becomes 36 characters. The id needs at
                // least 20 characters, or StringBuilder.insert throws.
                mDetectedDeviceAddress?.text = uuid.toString()
            }
        }
    }

    companion object {
        const val TAG = "DetectedDeviceAdapter"
    }
}
