/*
 * Lists entries of any type and, for each mesh group among them, shows its name with two buttons.
 * The buttons switch every light in that group on or off through the mesh SDK singleton. Binding
 * also records the group's address as an Int in a list shared across the adapter.
 */
package com.brinovia.feasyhome.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppAdapter
import com.brinovia.fscmeshlib.sdk.ExtendedGroup
import com.brinovia.fscmeshlib.sdk.FMeshSDK

class GroupControlAdapter constructor(context: Context) : AppAdapter<Any>(context) {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AppAdapter<Any>.AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<Any>.AppViewHolder(R.layout.group_control_item) {
        private val groupNameTv: TextView? by lazy { findViewById(R.id.group_name_tv) }
        private val groupOnlineOpenLightBtn: Button? by lazy { findViewById(R.id.group_online_open_light_btn) }
        private val groupOnlineCloseLightBtn: Button? by lazy { findViewById(R.id.group_online_close_light_btn) }
        override fun onBindView(position: Int, payloads: List<Any>) {
            // Returns early when asked to bind a position at or past the current item count,
            // leaving that row untouched.
            if (position >= count) return
            val item = getItem<Any>(position)
            // Entries that are not ExtendedGroup are skipped, so their recycled row keeps whatever
            // an earlier bind put there.
            if(item is ExtendedGroup){
                // Only null falls back to unknown; an empty name shows as blank.
                if (item.group_name==null) {
                    groupNameTv?.text = "unknown"
                }else{
                    groupNameTv?.text = item.group_name
                }
                // Appends on every bind, so scrolling a row back into view adds the same address
                // again.
                item.group_address?.let { mGroupAddresses.add(it.toInt()) }
                //Turn on all:
                groupOnlineOpenLightBtn?.setOnClickListener{
                    sendOnOff(item,true)
                }
                //Turn off all:
                groupOnlineCloseLightBtn?.setOnClickListener{
                    sendOnOff(item,false)
                }
            }
        }

    }

    /**
     * @param isOnOff true open light,false close light
     */
    private fun sendOnOff(extendedGroup: ExtendedGroup?, isOnOff: Boolean) {
        // Both branches pass the flag on unchanged, sending one on or off command for the whole
        // group.
        if(isOnOff){
            FMeshSDK.getInstance().controlGroupLightOnOff(extendedGroup, true)
        }else{
            FMeshSDK.getInstance().controlGroupLightOnOff(extendedGroup, false)
        }
    }
    companion object{
        const val TAG="GroupControlAdapter"
    }
    private val mGroupAddresses: MutableList<Int> = ArrayList()
}
