/*
 * Shows unprovisioned mesh devices, each with a name, a dashed UUID, a signal-strength icon and a
 * checkbox. Each checkbox writes its state into the item's isCheck flag and then calls
 * setResponseState on the hosting SelectedDeviceActivity. The adapter must therefore be built with
 * that activity as its context, or the cast fails.
 */
package com.brinovia.feasyhome.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppAdapter
import com.brinovia.feasyhome.ui.activity.SelectedDeviceActivity
import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice

class SelectedDeviceAdapter constructor(context: Context) :
    AppAdapter<FMUnprovisionedDevice>(context) {
    companion object {
        const val TAG = "SelectedDeviceAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.selected_device_item) {
        private val mSelectedDeviceName by lazy { findViewById<TextView?>(R.id.selected_device_name) }
        private val mSelectedDeviceAddress by lazy { findViewById<TextView?>(R.id.selected_device_address) }
        private val mSelectedDeviceCheckBox by lazy { findViewById<CheckBox?>(R.id.selected_check_box) }
        private val mSelectedRssiIv by lazy { findViewById<ImageView?>(R.id.selected_rssi_iv) }

        override fun onBindView(position: Int, payloads: MutableList<Any>) {
            val scannerDevice = getItem(position)
            if (scannerDevice != null) {
                mSelectedDeviceName?.text =
                    if (scannerDevice.name.isNullOrEmpty()) "Unknown" else scannerDevice.name

                // UUID按8-4-4-4-12格式加横线显示
                val deviceUuid = scannerDevice.unProvisionDeviceUuid
                // Example: a 32-character UUID gets dashes at 8, 13, 18 and 23, each index
                // counting the dashes already inserted, which gives 8-4-4-4-12 and 36 characters.
                // A value shorter than 20 characters makes the last insert throw.
                val stringBuilder = StringBuilder()
                stringBuilder.delete(0, stringBuilder.length)
                stringBuilder.append(deviceUuid)
                stringBuilder.insert(8, "-")
                stringBuilder.insert(13, "-")
                stringBuilder.insert(18, "-")
                stringBuilder.insert(23, "-")
                mSelectedDeviceAddress?.text = stringBuilder.toString()

                updateRssi(scannerDevice.rssi)


                // The listener is replaced before isChecked is set. The change that setting may
                // fire then writes to this position's item, not to the item this recycled holder
                // showed before.
                mSelectedDeviceCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
                    getItem(position)?.isCheck = isChecked
                    (context as SelectedDeviceActivity).setResponseState()
                }
                mSelectedDeviceCheckBox?.isChecked = getItem(position)?.isCheck!!
            }
        }

        /**
         * Maps RSSI to one of four icons, and -128 clears the icon. For example, -75 falls in
         * -80..-61 and shows rssi_image_2. Values of -40 and above, or below -128, take the last
         * branch and show rssi_image_4.
         */
        private fun updateRssi(rssi: Int) {
            if (rssi == -128) {
                mSelectedRssiIv?.setImageBitmap(null)
            } else if (rssi in -127..-81) {
                mSelectedRssiIv?.setImageResource(R.drawable.rssi_image_1)
            } else if (rssi in -80..-61) {
                mSelectedRssiIv?.setImageResource(R.drawable.rssi_image_2)
            } else if (rssi in -60..-41) {
                mSelectedRssiIv?.setImageResource(R.drawable.rssi_image_3)
            } else {
                mSelectedRssiIv?.setImageResource(R.drawable.rssi_image_4)
            }
        }
    }
}
