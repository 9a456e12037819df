/*
 * Shows mesh groups as single-choice rows, each with a name, the group's mesh value and a checkbox
 * image. The adapter keeps one chosen position in selectedItem. Tapping a row moves the selection
 * and redraws the old and new rows. When the tapped entry is not null, the adapter hands that
 * group to the registered listener.
 */
package com.brinovia.feasyhome.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppAdapter
import com.brinovia.fscmeshlib.sdk.ExtendedGroup

class ExitGroupAdapter constructor(context: Context) :
    AppAdapter<ExtendedGroup?>(context) {
    /**
     * Optional callback; with none set, taps still move the selection but nothing outside the
     * adapter is told.
     */
    private var mSelectedExitGroupListener: SelectedExitGroupListener? = null
    fun setSelectedExitGroupListener(selectedExitGroupListener: SelectedExitGroupListener) {
        mSelectedExitGroupListener = selectedExitGroupListener
    }
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AppAdapter<ExtendedGroup?>.AppViewHolder {
        return ViewHolder()
    }

    /**
     * Changes the chosen position without notifying any row, so checkboxes already on screen keep
     * their old image until those rows are bound again.
     */
    fun setSelectedItems(selectedItem: Int) {
        this.selectedItem = selectedItem
    }

    inner class ViewHolder : AppAdapter<ExtendedGroup?>.AppViewHolder(R.layout.exit_group_item) {
        private val mExitGroupCl: ConstraintLayout? by lazy { findViewById(R.id.exit_group_cl) }
        private val mExitGroupIv: ImageView? by lazy { findViewById(R.id.exit_group_iv) }
        private val mExitGroupNameTv: TextView? by lazy { findViewById(R.id.exit_group_name_tv) }
        private val mShowGroupAddressTv: TextView? by lazy { findViewById(R.id.show_group_address_tv) }
        override fun onBindView(position: Int, payloads: List<Any>) {
            val item = getItem(position)
            // Only full binds draw the row; a bind carrying payloads leaves every view as it was.
            if (payloads.isEmpty()) {
                // Both a null and an empty group name show as Unknown.
                mExitGroupNameTv?.text = if (item?.group_name.isNullOrEmpty()) "Unknown" else item?.group_name
                mShowGroupAddressTv?.text = item?.get_group_mesh()
                // The click handler captures the position from this bind, so a tap selects the
                // index the holder had when it was bound.
                mExitGroupCl?.setOnClickListener {
                    // Both the old and the new positions are refreshed so the old checkbox turns
                    // unchecked and the new one checked; moving from 2 to 5 rebinds rows 2 and 5.
                    val oldSelectedItem = selectedItem
                    this@ExitGroupAdapter.selectedItem = position
                    notifyItemChanged(oldSelectedItem)
                    notifyItemChanged(selectedItem)
                    val selectedGroup = getItem(selectedItem)
                    if (selectedGroup != null) {
                        mSelectedExitGroupListener?.onSelectedExitGroupItem(selectedGroup)
                    }
                }
                mExitGroupIv?.setBackgroundResource( if (position == selectedItem) R.drawable.checkbox_checked_selected else R.drawable.checkbox_unchecked_isunselected)
            }
        }
    }

    interface SelectedExitGroupListener {
        fun onSelectedExitGroupItem(extendedGroup: ExtendedGroup?)
    }

    /**
     * -1 means no row is chosen, so no checkbox draws as checked until a tap or a call to
     * setSelectedItems.
     */
    var selectedItem: Int = -1



    companion object {
        const val TAG = "ExitGroupAdapter"
    }
}
