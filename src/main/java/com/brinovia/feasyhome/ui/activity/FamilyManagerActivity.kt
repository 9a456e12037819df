/*
 * Shows the mesh families and lets the user create new ones. initView builds the adapter and a
 * click handler that opens FamilySettingActivity with the tapped family as the "family" extra.
 * onResume reloads every family from the SDK on an IO coroutine and binds the result on the main
 * thread. The toolbar's right button opens a name dialog, and confirming it asks the SDK to create
 * a family and appends the result to the adapter. mFamilyList is shared between the reload and the
 * click handler, so click positions index into the most recently queried list.
 */
package com.brinovia.feasyhome.ui.activity

import android.content.Intent
import android.view.View

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseAdapter
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.ui.adapter.FamilyManagerAdapter
import com.brinovia.feasyhome.ui.dialog.InputDialog
import com.brinovia.feasyhome.utils.putBool
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.CreateFamilyCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FamilyManagerActivity : AppActivity() {

    companion object {

        const val TAG = "FamilyManagerActivity"
    }

    private val mFamilyRecyclerView: RecyclerView? by lazy { findViewById(R.id.family_recycler_view) }

    private var mFamilyManagerAdapter: FamilyManagerAdapter? = null

    /**
     * Replaced as a whole on each onResume; the item click handler reads the tapped family from it
     * by adapter position.
     */
    private var mFamilyList: List<FMFamily> = mutableListOf()

    override fun getLayoutId(): Int {

        return R.layout.family_manager_activity
    }

    override fun initView() {
        // The adapter is only built here; it is attached to the RecyclerView once the first query
        // in onResume finishes.
        val adapter = FamilyManagerAdapter(this)
        adapter.onItemClickListener = object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                val intent = Intent(this@FamilyManagerActivity, FamilySettingActivity::class.java)
                intent.putExtra("family", mFamilyList[position])
                startActivity(intent)
            }
        }
        mFamilyManagerAdapter = adapter
    }

    override fun initData() {

    }

    override fun onRightClick(view: View) {
        super.onRightClick(view)
        InputDialog.Builder(this@FamilyManagerActivity)
            .setTitle(getString(R.string.new_family_Name))
            .setContent(null)
            .setHint(getString(R.string.enter_family_name))
            .setConfirm(getString(R.string.common_confirm), false)
            .setCancel(getString(R.string.common_cancel))
            .setListener(object : InputDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog?, content: String) {
                    FMeshSDK.getInstance().createFamily(
                        content,
                        object : CreateFamilyCallback {
                            override fun createFamilySuccess(family: FMFamily) {
                                // Saves false under the "isActivelySwitch" key before the new
                                // family is appended to the shown list.
                                this@FamilyManagerActivity.putBool("isActivelySwitch", false)
                                mFamilyManagerAdapter?.addItem(family)
                            }

                            override fun createGroupFail(error: String?) {
                                this@FamilyManagerActivity.toast(error)
                            }
                        })
                }

                override fun onCancel(dialog: BaseDialog?) {

                }

            })
            .show()

    }

    override fun onResume() {
        super.onResume()

        // Load families off the main thread, then bind them on the main thread
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher, so the SDK query keeps the main thread free.
            mFamilyList = FMeshSDK.getInstance().queryAllFamilys()
            withContext(Dispatchers.Main) {
                mFamilyManagerAdapter?.setData(mFamilyList)
                // Assigned on every resume, after setData has already given the adapter the fresh
                // list.
                mFamilyRecyclerView?.adapter = mFamilyManagerAdapter
            }
        }

    }


}
