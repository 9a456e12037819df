/*
 * Lists families with a check icon on at most one selected row. The selected row is kept as an
 * index, where -1 means none. A click stores the new index, refreshes the old and new rows so
 * their icons redraw, then hands the chosen family to the listener. The two setters only store an
 * index, so the caller must refresh rows after using them.
 */
package com.brinovia.feasyhome.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppAdapter
import com.brinovia.fscmeshlib.sdk.FMFamily

class SwitchFamilyAdapter(context: Context) : AppAdapter<FMFamily>(context) {

    private var mSelectedSwitchFamilyListener: SelectedSwitchFamilyListener? = null
    /**
     * Only a row click changes this and notifies. setSelectedItem and setSelectedItems store a
     * value without redrawing any row.
     */
    private var selectedItem : Int = -1

    fun getSelectedItem() = selectedItem
    fun setSelectedItem(selectedItem: Int) {
        this.selectedItem = selectedItem
    }

    interface SelectedSwitchFamilyListener {
        fun onSelectedSwitchFamilyItem(family: FMFamily?)
    }

    fun setSelectedSwitchFamilyListener(selectedSwitchFamilyListener: SelectedSwitchFamilyListener){
        this.mSelectedSwitchFamilyListener = selectedSwitchFamilyListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<FMFamily>.AppViewHolder(R.layout.switch_family_item) {

        private val mSwitchFamilyCl by lazy { findViewById<ConstraintLayout>(R.id.switch_family_cl)}
        private val mSwitchFamilyTv by lazy { findViewById<TextView>(R.id.switch_family_tv) }
        private val  mSwitchFamilyIv by lazy { findViewById<ImageView>(R.id.switch_family_iv)}

        override fun onBindView(position: Int, payloads: MutableList<Any>) {

            // A row whose getItem result is null is left unbound, with no text, click listener or
            // icon set.
            getItem(position)?.let { fmFamily ->
                mSwitchFamilyTv?.text = fmFamily.mesh_name

                mSwitchFamilyCl?.setOnClickListener {
                    // Take row 2 as selected, then a click on row 4: last becomes 2 and selected
                    // becomes 4. Rows 2 and 4 are notified, and their rebinds show 4 checked and 2
                    // unchecked.
                    val lastSelectedItem = selectedItem
                    setSelectedItem(position)

                    // On the first click lastSelectedItem is -1; this relies on RecyclerView tolerating a
                    // notify for an index that is not in the list.
                    notifyItemChanged(lastSelectedItem)
                    notifyItemChanged(selectedItem)

                    // The family is looked up by the new index, so the listener may receive null
                    // if getItem finds none.
                    val selectFamily = getItem(selectedItem)
                    mSelectedSwitchFamilyListener?.onSelectedSwitchFamilyItem(selectFamily)
                }
                mSwitchFamilyIv?.setBackgroundResource(
                    if (position == selectedItem) R.drawable.checkbox_checked_selected else R.drawable.checkbox_unchecked_isunselected
                )
            }

        }
    }

    fun setSelectedItems(selectedItem: Int) {
        this.selectedItem = selectedItem
    }

    companion object {
        const val TAG = "SwitchFamilyAdapter"
    }
}
