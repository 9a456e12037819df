/*
 * Lets the user pick one of the families stored by FMeshSDK and make it the current family.
 * initData reads the launch extras and starts a background query, whose results are appended on
 * the main thread to the list the adapter was given in initView. Tapping an item only records it
 * in mSelectedFamily through the adapter listener. The right title-bar action checks that choice,
 * asks the SDK to switch, and on either outcome shows a dialog whose confirm posts a family on
 * EventBus and opens HomeActivity with the launch type.
 */
package com.brinovia.feasyhome.ui.activity

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.ui.adapter.SwitchFamilyAdapter
import com.brinovia.feasyhome.ui.adapter.decoration.DeviceDecoration
import com.brinovia.feasyhome.ui.dialog.MessageDialogs
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.SwitchFamilyCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class SwitchFamilyActivity : AppActivity() {

    /**
     * Family passed in the "family" extra; it supplies the title and is the family posted back
     * when a switch fails.
     */
    var mFamily: FMFamily? = null
    /**
     * Stays null until the adapter reports a tap; onRightClick refuses to switch while it is null.
     */
    var mSelectedFamily: FMFamily? = null
    var mSwitchFamilyAdapter: SwitchFamilyAdapter? = null
    private val mSwitchFamilyRv: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.switch_family_rv) }
    /**
     * The single list instance shared with the adapter; it is only ever appended to, never
     * reassigned.
     */
    private val mAllFamilyList = mutableListOf<FMFamily>()
    /**
     * Read from the "activityType" extra, with -1 when absent; onRightClick acts only on 0 or 1,
     * so with -1 no switch is requested and only the delayed task hides the progress dialog.
     */
    private var activityType = -1
    /**
     * Set false by either failure callback and true by the delayed task; while false, each
     * onRightClick schedules another 5-second hide.
     */
    private var isSwitchFamily = false

    companion object {
        const val TAG = "SwitchFamilyActivity"
    }

    override fun getLayoutId(): Int {
        return R.layout.switch_family_activity
    }

    override fun initView() {
        mSwitchFamilyAdapter = SwitchFamilyAdapter(this).apply {
            setSelectedSwitchFamilyListener(object : SwitchFamilyAdapter.SelectedSwitchFamilyListener {
                override fun onSelectedSwitchFamilyItem(family: FMFamily?) {
                    mSelectedFamily = family
                }
            })
        }
        // The list is still empty here; showAllFamilys fills it later in place.
        mSwitchFamilyAdapter?.setData(mAllFamilyList)
        mSwitchFamilyRv?.apply {
            adapter = mSwitchFamilyAdapter
            addItemDecoration(DeviceDecoration())
        }
    }

    override fun initData() {
        activityType = intent.getIntExtra("activityType", -1)
        mFamily = intent.getParcelableExtra("family")
        // The !! throws if the "family" extra is missing, so this activity must be started with
        // it.
        setLeftTitle(mFamily!!.mesh_name)
        showAllFamilys()
    }

    private fun showAllFamilys() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs off the main thread; a null result leaves the list empty and nothing is
            // redrawn.
            var families = FMeshSDK.getInstance().queryAllFamilys()
            if (families != null) {
                lifecycleScope.launch(Dispatchers.Main) {
                    // Items are appended, not replaced, on Main where the list is read. The adapter
                    // was given this same list in initView, so notifyDataSetChanged alone shows
                    // them.
                    mAllFamilyList.addAll(families)
                    mSwitchFamilyAdapter?.setSelectedItems(-1)
                    mSwitchFamilyAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     *@Description: According to different destinations, jump to the corresponding interface
     **/
    override fun onRightClick(view: View) {
        super.onRightClick(view)
        // The progress dialog is shown before validation, so every early return below has to hide
        // it again.
        showDialog()
        if (mSelectedFamily == null) {
            hideDialog()
            toast(resources.getString(R.string.family_can_not_empty))
            return
        }

        // Kotlin's == calls FMFamily.equals, which compares the id and the mesh UUID, so a fresh
        // object of the current family from queryCurrentFamily matches too.
        if (mSelectedFamily == FMeshSDK.getInstance().queryCurrentFamily()) {
            hideDialog()
            toast(resources.getString(R.string.family_not_need_switch))
            return
        }

        // Branches 0 and 1 are identical except for the type handed to HomeActivity.activityStart.
        when (activityType) {
            0 -> {
                FMeshSDK.getInstance().switchCurrentFamily(mSelectedFamily, object : SwitchFamilyCallback {
                    override fun switchFamilySuccess() {
                        hideDialog()
                        MessageDialogs.Builder(this@SwitchFamilyActivity)
                            .setTitle(resources.getString(R.string.success))
                            .setMessage(resources.getString(R.string.switch_family_success))
                            .setConfirm(resources.getString(R.string.confirm_ok), true)
                            .setListener(object : MessageDialogs.OnListener {
                                override fun onConfirm(dialog: BaseDialog?) {
                                    // On success, subscribers receive the newly selected family
                                    // before the activity returns to HomeActivity.
                                    EventBus.getDefault().post(mSelectedFamily)
                                    HomeActivity.activityStart(context, 0)
                                }
                            })
                            .show()
                    }

                    override fun switchFamilyFail(error: String?) {
                        // Clearing the flag lets the next tap schedule a fresh timeout hide.
                        isSwitchFamily = false
                        hideDialog()
                        MessageDialogs.Builder(this@SwitchFamilyActivity)
                            .setTitle(resources.getString(R.string.fail))
                            .setMessage(resources.getString(R.string.switch_family_fail))
                            .setConfirm(resources.getString(R.string.confirm_ok), true)
                            .setListener(object : MessageDialogs.OnListener {
                                override fun onConfirm(dialog: BaseDialog?) {
                                    // On failure, subscribers receive the original family from the
                                    // intent rather than the one that failed to apply.
                                    EventBus.getDefault().post(mFamily)
                                    HomeActivity.activityStart(context, 0)
                                }
                            })
                            .show()
                    }
                })
            }
            1 -> {
                FMeshSDK.getInstance().switchCurrentFamily(mSelectedFamily, object : SwitchFamilyCallback {
                    override fun switchFamilySuccess() {
                        hideDialog()
                        MessageDialogs.Builder(this@SwitchFamilyActivity)
                            .setTitle(resources.getString(R.string.success))
                            .setMessage(resources.getString(R.string.switch_family_success))
                            .setConfirm(resources.getString(R.string.confirm_ok), true)
                            .setListener(object : MessageDialogs.OnListener {
                                override fun onConfirm(dialog: BaseDialog?) {
                                    // As in branch 0, subscribers receive the newly selected
                                    // family; it then returns to HomeActivity with type 1.
                                    EventBus.getDefault().post(mSelectedFamily)
                                    HomeActivity.activityStart(context, 1)
                                }
                            })
                            .show()
                    }

                    override fun switchFamilyFail(error: String?) {
                        isSwitchFamily = false
                        hideDialog()
                        MessageDialogs.Builder(this@SwitchFamilyActivity)
                            .setTitle(resources.getString(R.string.fail))
                            .setMessage(resources.getString(R.string.switch_family_fail))
                            .setConfirm(resources.getString(R.string.confirm_ok), true)
                            .setListener(object : MessageDialogs.OnListener {
                                override fun onConfirm(dialog: BaseDialog?) {
                                    // Same failure handling as branch 0, returning with type 1.
                                    EventBus.getDefault().post(mFamily)
                                    HomeActivity.activityStart(context, 1)
                                }
                            })
                            .show()
                    }
                })
            }
        }
        // Fallback in case no callback arrives. On the first tap the flag is false, so a hide is
        // scheduled 5000 ms later and sets the flag to true. Later taps then schedule nothing
        // unless a failure callback has reset the flag. The hide also runs if a callback already
        // closed the dialog.
        if (!isSwitchFamily) {
            postDelayed(Runnable {
                isSwitchFamily = true
                hideDialog()
            }, 5000)
        }
    }
}
