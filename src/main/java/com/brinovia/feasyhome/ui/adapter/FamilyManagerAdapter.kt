/*
 * Lists mesh families with one SettingBar row per family, showing each family's mesh_name as the
 * bar's left text; the rows set no click handling of their own.
 */
package com.brinovia.feasyhome.ui.adapter

import android.content.Context
import android.view.ViewGroup
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppAdapter
import com.brinovia.feasyhome.widget.layout.SettingBar
import com.brinovia.fscmeshlib.sdk.FMFamily

class FamilyManagerAdapter constructor(context: Context) : AppAdapter<FMFamily>(context) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AppAdapter<FMFamily>.AppViewHolder = ViewHolder()

    inner class ViewHolder : AppAdapter<FMFamily>.AppViewHolder(R.layout.family_manager_item){
        //Access properties to find the name of the entire family
        private val mFamilyNameSb:SettingBar? by lazy { findViewById(R.id.sb_family_name) }

        override fun onBindView(position: Int, payloads: List<Any>) {
            // Every bind rewrites the text, so a recycled bar never keeps a previous family's
            // name.
            mFamilyNameSb?.setLeftText(getItem(position).mesh_name)
        }
    }
}
