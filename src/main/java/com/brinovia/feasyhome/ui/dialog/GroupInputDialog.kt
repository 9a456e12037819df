/*
 * Shows a dialog that asks for a group name, checks it and hands an accepted name to an
 * OnListener. The Builder is configured through its chained setters before the dialog is shown;
 * setFamily picks the family whose groups are fetched from FMeshSDK for the duplicate check. Both
 * the confirm button and the keyboard's Done action go through onClick. There, each failed check
 * shows its message in errorPromptTv, and the dialog closes only when every check passes.
 */
package com.brinovia.feasyhome.ui.dialog

import android.content.Context
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.annotation.StringRes
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.aop.SingleClick
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.widget.view.RegexEditText
import com.brinovia.fscmeshlib.sdk.ExtendedGroup
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK

class GroupInputDialog {

    interface OnListener {
        /**
         * Has an empty default body, so implementers only need to override onConfirm.
         */
        fun onCancel(dialog: BaseDialog) {}
        fun onConfirm(dialog: BaseDialog, content: String?)
    }

    class Builder(context: Context)
        : CommonDialog.Builder<Builder>(context),
        BaseDialog.OnShowListener,
        TextView.OnEditorActionListener {

        /**
         * Resolved lazily, so the lookup happens after init has set the custom layout; reading it
         * before setCustomView would find no view.
         */
        private val inputView: RegexEditText? by lazy { findViewById(R.id.tv_input_message) }
        private val errorPromptTv: TextView? by lazy { findViewById(R.id.error_prompt_tv) }
        private var listener: OnListener? = null
        /**
         * Passed as is to getGroupsForCurrentFamily; stays null unless setFamily is called.
         */
        private var mCurrentFamily: FMFamily? = null

        init {
            setCustomView(R.layout.input_dialog)
            // Routes the keyboard's Done action to onEditorAction.
            inputView?.setOnEditorActionListener(this)
            addOnShowListener(this)
            setCanceledOnTouchOutside(false)
        }

        fun setFamily(currentFamily : FMFamily):Builder{
            this.mCurrentFamily = currentFamily
            return this
        }

        fun setHint(@StringRes id: Int): Builder {
            return setHint(getString(id))
        }

        fun setHint(text: CharSequence?): Builder {
            inputView?.hint = text
            return this
        }

        fun setContent(@StringRes id: Int): Builder {
            return setContent(getString(id))
        }

        /**
         * Puts the text in, focuses the field and moves the caret to the end; for "Home", the
         * selection becomes 4.
         */
        fun setContent(text: CharSequence?): Builder {
            inputView?.setText(text)
            inputView?.text?.apply {
                inputView?.requestFocus()
                inputView?.setSelection(length)
            }
            return this
        }

        fun setInputRegex(regex: String?): Builder {
            inputView?.inputRegex = regex
            return this
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        override fun onShow(dialog: BaseDialog?) {
            // Opens the soft keyboard 500 ms after the dialog appears.
            postDelayed({
                showKeyboard(inputView)
            }, 500)
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view.id) {
                R.id.tv_ui_cancel -> {
                    autoDismiss()
                    listener?.onCancel(getDialog())
                }
                R.id.tv_ui_confirm -> {
                    val inputName = inputView?.text?.toString()
                    Log.d(TAG, "inputName => $inputName")
                    //检查一下组列表里面是否有重名的
                    val extendedGroups :MutableList<ExtendedGroup> =  mutableListOf()
                    with(FMeshSDK.getInstance()){
                        extendedGroups.clear()
                        var groupsForCurrentFamily = getGroupsForCurrentFamily(mCurrentFamily)
                        extendedGroups.addAll(groupsForCurrentFamily)
                    }
                    val names =extendedGroups.map {
                        it.getGroup_name()
                    }.toMutableList()

                    // Every check runs and each failure overwrites the message. For an input that
                    // both duplicates a group name and ends with a space, the later error_name_02
                    // text is what stays visible.
                    var hasError = false
                    for(item in names){
                        if(inputName == item){
                            errorPromptTv!!.visibility  = View.VISIBLE
                            errorPromptTv!!.setText(R.string.error_prompt)
                            hasError = true
                        }
                    }
                    if(isBlankSpace(inputName) || inputName == ""){
                        errorPromptTv!!.visibility  = View.VISIBLE
                        errorPromptTv!!.setText(R.string.error_name_null)
                        hasError = true
                    }
                    // Reached after the blank check, so an empty input also runs this and the next
                    // test; their messages would replace error_name_null if they matched.
                    if( inputName!!.contains("/")){
                        errorPromptTv!!.visibility  = View.VISIBLE
                        errorPromptTv!!.setText(R.string.error_name_01)
                        hasError = true
                    }

                    if(inputName.startsWith(" ")||inputName.endsWith(" ")){
                        errorPromptTv!!.visibility  = View.VISIBLE
                        errorPromptTv!!.setText(R.string.error_name_02)
                        hasError = true
                    }

                    // Only when no check failed is the prompt hidden and the listener given the
                    // field's current text.
                    if (!hasError) {
                        errorPromptTv!!.visibility  = View.GONE
                        autoDismiss()
                        listener?.onConfirm(getDialog(), inputView?.text?.toString() ?: "")
                    }

                }
            }
        }

        /**
         * True for null, for "" and for strings made only of whitespace, such as "   ".
         */
        private fun isBlankSpace(str: String? ):Boolean{
            return str == null || str.isBlank()
        }

        /**
         * Returning true consumes Done so the IME does not act on it too; other actions return
         * false and keep their default handling.
         */
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<View>(R.id.tv_ui_confirm)?.let { onClick(it) }
                return true
            }
            return false
        }

        companion object {
            const val TAG = "GroupInputDialog"
        }
    }
}
