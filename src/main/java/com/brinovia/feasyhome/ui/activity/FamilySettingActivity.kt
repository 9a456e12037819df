/*
 * Shows the settings for one mesh family taken from the "family" intent extra, and lets the user
 * rename or delete it through FMeshSDK. initData reads the family and puts its mesh_name in the
 * name row. Both actions compare that name with the SDK's current family before doing anything.
 * Renaming is allowed only for the current family and deleting only for a family that is not
 * current; otherwise an information dialog explains why. Either SDK call closes the screen on
 * success and toasts the SDK's error text on failure.
 */
package com.brinovia.feasyhome.ui.activity

import android.view.View
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.aop.SingleClick
import com.brinovia.feasyhome.app.AppActivity
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.ui.dialog.InputDialog
import com.brinovia.feasyhome.ui.dialog.MessageDialog
import com.brinovia.feasyhome.ui.dialog.MessageDialogs
import com.brinovia.feasyhome.widget.layout.SettingBar
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK
import com.brinovia.fscmeshlib.sdk.interfaces.DeleteFamilyCallback
import com.brinovia.fscmeshlib.sdk.interfaces.UpdateFamilyNameCallback

class FamilySettingActivity : AppActivity() {

    companion object {
        const val TAG = "FamilySettingActivity"
    }

    /**
     * Looked up lazily on first access, so it must not be read before the layout from getLayoutId
     * is in place.
     */
    private val mSbFamilyName: SettingBar? by lazy { findViewById(R.id.sb_family_name) }

    /**
     * Set only in initData. If the extra is missing it stays null, the mesh_name comparisons below
     * come out false, and the name row then only shows the switch-family notice.
     */
    var mFamily: FMFamily? = null

    override fun getLayoutId(): Int {
        return R.layout.family_setting_activity
    }

    override fun initView() {
        setOnClickListener(R.id.sb_family_name)
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.sb_family_name -> {
                // Families are matched by equal mesh_name strings, not by object identity, so the
                // SDK's current family and the parcelled copy count as the same family.
                val meshName = FMeshSDK.getInstance().queryCurrentFamily().mesh_name
                // Only the currently selected family can be renamed
                if (meshName.equals(mFamily?.mesh_name)) {
                    InputDialog.Builder(this)
                        .setTitle(getString(R.string.modify_family_name))
                        .setContent(mFamily?.mesh_name)
                        .setHint(R.string.input_family_name)
                        .setConfirm(getString(R.string.common_confirm), false)
                        .setCancel(getString(R.string.common_cancel))
                        .setListener(object : InputDialog.OnListener {
                            // The typed text goes to the SDK unchecked, so the SDK alone decides
                            // whether an empty or unchanged name is accepted.
                            override fun onConfirm(dialog: BaseDialog, content: String) {
                                FMeshSDK.getInstance().modifyCurrentFamilyName(mFamily, content, object : UpdateFamilyNameCallback {
                                    override fun updateFamilyNameSuccess() {
                                        toast(resources.getString(R.string.family_name_modify_success))
                                        // The name row was filled only once in initData, so this
                                        // screen closes rather than showing the new name.
                                        finish()
                                    }

                                    override fun updateFamilyNameFail(error: String) {
                                        // On failure the screen and its old name stay as they are,
                                        // and the SDK's error string is shown as it is.
                                        toast(error)
                                    }
                                })
                            }

                            override fun onCancel(dialog: BaseDialog) {

                            }
                        })
                        .show()
                } else {
                    // Reached when this family is not the current one; the user is told to switch
                    // families first, and the listener does nothing.
                    MessageDialogs.Builder(this@FamilySettingActivity)
                        .setTitle(resources.getString(R.string.tips))
                        .setMessage(resources.getString(R.string.should_switch_family))
                        .setConfirm(resources.getString(R.string.confirm_ok), true)
                        .setListener(object : MessageDialogs.OnListener {
                            override fun onConfirm(dialog: BaseDialog) {

                            }

                        }).show()
                }
            }
        }
    }

    override fun initData() {
        // The "family" key must match the extra the caller used, and the stored value must be an
        // FMFamily.
        mFamily = intent.getParcelableExtra("family")

        mSbFamilyName?.setRightText(mFamily?.mesh_name)
    }

    /**
     * The rule is the reverse of renaming: the current family cannot be deleted, so only a family
     * that is not current reaches the delete confirmation.
     */
    override fun onRightClick(view: View) {
        val meshName = FMeshSDK.getInstance().queryCurrentFamily().mesh_name
        if (meshName.equals(mFamily?.mesh_name)) {
            MessageDialogs.Builder(this@FamilySettingActivity)
                .setTitle(resources.getString(R.string.tips))
                .setMessage(resources.getString(R.string.cannot_delete_family))
                .setConfirm(resources.getString(R.string.confirm_ok), true)
                .setListener(object : MessageDialogs.OnListener {
                    override fun onConfirm(dialog: BaseDialog) {
                    }
                })
                .show()
        } else {
            MessageDialog.Builder(this)
                .setTitle(getString(R.string.delete_home))
                .setMessage(getString(R.string.delete_home_tips))
                .setConfirm(getString(R.string.confirm_delete), true)
                .setCancel(getString(R.string.common_cancel))
                .setListener(object : MessageDialog.OnListener {
                    override fun onConfirm(dialog: BaseDialog) {
                        // Deletes the family passed in; on success it toasts and closes, and on
                        // failure it stays open with the SDK's error toasted.
                        FMeshSDK.getInstance().deleteFamily(mFamily, object : DeleteFamilyCallback {
                            override fun deleteFamilySuccess() {
                                toast(resources.getString(R.string.delete_family_success))
                                finish()
                            }

                            override fun deleteFamilyFail(error: String) {
                                toast(error)
                            }
                        })
                    }

                    override fun onCancel(dialog: BaseDialog) {
                    }

                }).show()
        }
    }
}
