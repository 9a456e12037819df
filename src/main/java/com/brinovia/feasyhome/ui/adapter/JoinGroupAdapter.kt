/*
 * Lists ExtendedGroup items, each with a name, a group address text from FMeshSDK and a checkbox
 * image, and lets the user pick one row at a time. The chosen row is kept only as the index
 * selectedItem. A row click stores its position, refreshes the old and new rows so their images
 * are redrawn, and then passes the group to the registered listener.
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
import com.brinovia.fscmeshlib.sdk.FMeshSDK

class JoinGroupAdapter constructor(context: Context) :
    AppAdapter<ExtendedGroup>(context) {
    companion object {
        const val TAG = "JoinGroupAdapter"
    }

    /**
     * Index of the chosen row, or -1 when none is chosen. Each bound position is compared with it
     * to pick the checked or unchecked image.
     */
    var selectedItem = -1

    private var mSelectedJoinGroupListener: SelectedJoinGroupListener? = null

    interface SelectedJoinGroupListener {
        fun onSelectedJoinGroupItem(extendedGroup: ExtendedGroup)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.join_group_item) {
        private val mJoinGroupCl by lazy { findViewById<ConstraintLayout?>(R.id.join_group_cl) }
        private val mJoinGroupIv by lazy { findViewById<ImageView?>(R.id.joint_group_iv) }
        private val mJoinGroupNameTv by lazy { findViewById<TextView?>(R.id.join_group_name_tv) }
        private val mShowGroupAddressTv by lazy { findViewById<TextView?>(R.id.show_group_address_tv) }

        override fun onBindView(position: Int, payloads: MutableList<Any>) {
            val group = getItem(position)
            if (group != null) {
                // A refresh that carries payloads leaves the row as it is. Only a full rebind,
                // such as one from notifyItemChanged without a payload, updates the text and
                // image.
                if (payloads.isNotEmpty()) return

                mJoinGroupNameTv?.text =
                    if (group.group_name.isNullOrEmpty()) "Unknown" else group.group_name

                mShowGroupAddressTv?.text = FMeshSDK.getInstance()
                    .groupMeshAddress(group.group_address.toInt())

                // Both rows are refreshed before the callback, so the old checkbox clears and the
                // new one fills. The listener is skipped when the stored position no longer maps
                // to an item.
                mJoinGroupCl?.setOnClickListener {
                    val oldPosition = selectedItem
                    selectedItem = position
                    notifyItemChanged(oldPosition)  //刷新之前选择项
                    notifyItemChanged(selectedItem)  //刷新新选择项
                    val selectedGroup = getItem(selectedItem)
                    if (selectedGroup != null) {
                        mSelectedJoinGroupListener?.onSelectedJoinGroupItem(selectedGroup)
                    }
                }

                mJoinGroupIv?.setBackgroundResource(
                    if (selectedItem == position) {
                        R.drawable.checkbox_checked_selected
                    } else {
                        R.drawable.checkbox_unchecked_isunselected
                    }
                )
            }
        }
    }

    fun setSelectedJoinGroupListener(selectedJoinGroupListener: SelectedJoinGroupListener) {
        mSelectedJoinGroupListener = selectedJoinGroupListener
    }

    /**
     * Sets the index only, with no refresh, so rows already on screen keep their image until they
     * are rebound.
     */
    fun setSelectedItems(selectedItem: Int) {
        this.selectedItem = selectedItem
    }
}
