/*
 * Shows ExtendedNode items as rows with a name and a checkbox image, and lets the user pick one
 * row. A tap on a row's container stores that row's position in selectedItem. It then asks the
 * adapter to redraw both the previous and the new row, and hands the tapped node to the registered
 * listener. Binding draws the checked image only where the position equals selectedItem, so at
 * most one row looks checked.
 */
package com.brinovia.feasyhome.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppAdapter
import com.brinovia.fscmeshlib.sdk.ExtendedNode

class CustomGroupAddDeviceAdapter(context: Context) : AppAdapter<ExtendedNode>(context) {

    /**
     * Stays null until set; taps before then still move the selection, but nobody is told.
     */
    private var mSelectedAddDeviceListener: SelectedAddDeviceListener? = null
    /**
     * -1 marks "nothing selected". Any value that matches no position leaves every row unchecked.
     */
    var selectedItem = -1
    fun setSelectedAddDeviceListener(selectedAddDeviceListener: SelectedAddDeviceListener) {
        mSelectedAddDeviceListener = selectedAddDeviceListener
    }

    interface SelectedAddDeviceListener {
        fun onSelectedAddDeviceItem(extendedNode: ExtendedNode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<ExtendedNode>.AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<ExtendedNode>.AppViewHolder(R.layout.group_add_device_item) {

        private val mAddDeviceRl : RelativeLayout? by lazy { findViewById(R.id.add_device_rl) }
        private val mAddDeviceNameTv : TextView? by lazy { findViewById(R.id.add_device_name_tv) }
        private val mAddDeviceIv : ImageView? by lazy { findViewById(R.id.add_device_iv) }

        override fun onBindView(position: Int, payloads: MutableList<Any>) {
            val item = getItem<ExtendedNode>(position)
             mAddDeviceNameTv?.text = if (item?.node_name.isNullOrEmpty()) "Unknown" else item?.node_name

            mAddDeviceRl?.setOnClickListener {
                // The old position is read before it is overwritten, so both rows get rebound: the
                // old one redraws unchecked and the new one checked.
                val lastSelectedItem: Int = selectedItem
                selectedItem = position
                notifyItemChanged(lastSelectedItem)
                notifyItemChanged(selectedItem)
                // The listener is called only when a node exists at the position. Tapping the
                // already selected row calls it again.
                getItem<ExtendedNode>(selectedItem)?.let { mSelectedAddDeviceListener?.onSelectedAddDeviceItem(it) }

            }

            // The image is set on every bind, because a reused view would otherwise keep the
            // checkbox of its previous row.
            mAddDeviceIv?.setBackgroundResource(
                if (position == selectedItem)
                    R.drawable.checkbox_checked_selected
                else
                    R.drawable.checkbox_unchecked_isunselected)

        }
    }

    /**
     * This only stores the value and requests no redraw, so rows already shown keep their image
     * until they are next bound.
     */
    fun setSelectedItems(selectedItem: Int) {
        this.selectedItem = selectedItem
    }

    companion object{
        private const val TAG = "CustomGroupAddDevice"
    }

}
