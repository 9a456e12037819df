/*
 * Lists ExtendedNode items for picking a single node, each row showing a name and a checkbox
 * image. Tapping a row's container records the position in selectedItem and requests a rebind of
 * the previously selected row and the tapped one. It then reports the tapped node through
 * SelectedRemoveDeviceListener. Binding decides the checkbox image by comparing the row's position
 * with selectedItem.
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

class CustomGroupRemoveDeviceAdapter(context: Context) : AppAdapter<ExtendedNode>(context) {

    /**
     * Optional; while it is null, selection still changes on tap but no callback fires.
     */
    private var mSelectedRemoveDeviceListener: SelectedRemoveDeviceListener? = null
    /**
     * Starts at -1, meaning no row is checked. setSelectedItems can preset it before rows are
     * bound.
     */
    var selectedItem = -1
    fun setSelectedRemoveDeviceListener(selectedRemoveDeviceListener: SelectedRemoveDeviceListener) {
        mSelectedRemoveDeviceListener = selectedRemoveDeviceListener
    }

    interface SelectedRemoveDeviceListener {
        fun onSelectedRemoveDeviceItem(extendedNode: ExtendedNode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<ExtendedNode>.AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<ExtendedNode>.AppViewHolder(R.layout.group_remove_device_item) {

        private val mRemoveDeviceRl : RelativeLayout? by lazy { findViewById(R.id.remove_device_rl) }
        private val mRemoveDeviceNameTv : TextView? by lazy { findViewById(R.id.remove_device_name_tv) }
        private val mRemoveDeviceIv : ImageView? by lazy { findViewById(R.id.remove_device_iv) }

        override fun onBindView(position: Int, payloads: MutableList<Any>) {
            val item = getItem<ExtendedNode>(position)
             // A node without a name shows "Unknown", as the group lists do.
             mRemoveDeviceNameTv?.text = if (item?.node_name.isNullOrEmpty()) "Unknown" else item?.node_name

            mRemoveDeviceRl?.setOnClickListener {
                // Saving the prior position first lets both rows redraw. With -1 (no earlier
                // choice), the first change request targets a position that holds no row.
                val lastSelectedItem: Int = selectedItem
                selectedItem = position
                notifyItemChanged(lastSelectedItem)
                notifyItemChanged(selectedItem)
                // The node is looked up again at the new selection, and the callback is skipped if
                // no item is found there.
                getItem<ExtendedNode>(selectedItem)?.let { mSelectedRemoveDeviceListener?.onSelectedRemoveDeviceItem(it) }

            }

            // The image is chosen on each bind, so recycled views show the current selection
            // rather than a stale one.
            mRemoveDeviceIv?.setBackgroundResource(
                if (position == selectedItem)
                    R.drawable.checkbox_checked_selected
                else
                    R.drawable.checkbox_unchecked_isunselected)

        }
    }

    /**
     * No change notification follows, so the new value appears only when rows are rebound.
     */
    fun setSelectedItems(selectedItem: Int) {
        this.selectedItem = selectedItem
    }

    companion object{
        private const val TAG = "CustomGroupRemoveDeviceAdapter"
    }

}
