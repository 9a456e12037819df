/*
 * A modal dialog asks for a node name, checks it and passes it to a listener. Builder sets up the
 * input layout in init, then wires the IME action and the show callback. Hint, content, regex,
 * family and listener setters chain before the dialog is shown. Confirming, by button or the
 * keyboard's Done key, checks the name against the current family's node names, blankness, "/" and
 * edge spaces. Any failure shows the prompt and keeps the dialog open; otherwise it dismisses and
 * calls onConfirm. The duplicate lookup uses whatever family was set, or null if setFamily was
 * never called.
 */
package com.brinovia.feasyhome.ui.dialog

import android.content.Context
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.aop.SingleClick
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.widget.view.RegexEditText
import com.brinovia.fscmeshlib.sdk.ExtendedNode
import com.brinovia.fscmeshlib.sdk.FMFamily
import com.brinovia.fscmeshlib.sdk.FMeshSDK

class NodeInputDialog {

    interface OnListener {
        /**
         * Has an empty default body, so implementers only need to supply onConfirm.
         */
        fun onCancel(dialog: BaseDialog?) {}
        fun onConfirm(dialog: BaseDialog?, content: String)
    }

    class Builder(context: Context) : CommonDialog.Builder<Builder>(context), BaseDialog.OnShowListener,
        TextView.OnEditorActionListener {

        private var fmFamily: FMFamily? = null
        /**
         * The lookup runs on first access, which is why init sets the custom view before touching
         * inputView.
         */
        private val inputView: RegexEditText? by lazy { findViewById(R.id.tv_input_message) }
        private val errorPromptTv: TextView? by lazy { findViewById(R.id.error_prompt_tv) }
        private var listener: OnListener? = null

        init {
            setCustomView(R.layout.input_dialog)
            inputView?.setOnEditorActionListener(this)
            addOnShowListener(this)
            setCanceledOnTouchOutside(false)
        }

        /**
         * [View.OnClickListener]
         */
        @SingleClick
        override fun onClick(view: View) {
            // Cancel dismisses and then notifies the listener, with no validation.
            when (view.id) {
                R.id.tv_ui_cancel -> {
                    autoDismiss()
                    listener?.onCancel(dialog)
                }
                R.id.tv_ui_confirm -> {
                    val inputName = inputView?.text?.toString()
                    Log.e("TAG", "inputName => $inputName")
                    // Every check runs and each failure overwrites the prompt, so the last failing
                    // check wins: " a/" fails both the "/" and the space check and shows
                    // error_name_02.
                    var hasError = false
                    val nodeList = arrayListOf<ExtendedNode>()
                    nodeList.clear()
                    nodeList.addAll(FMeshSDK.getInstance().getAllDeviceForCurrentFamily(fmFamily))
                    val names = nodeList.map { it.node_name }
                    // The match is exact and case-sensitive, so "lamp" does not clash with an
                    // existing "Lamp".
                    val duplicates = names.filter { inputName.equals(it) }
                    if (duplicates.isNotEmpty()) {
                        errorPromptTv!!.visibility = View.VISIBLE
                        errorPromptTv!!.setText(R.string.error_prompt)
                        hasError = true
                    }
                    // isBlankSpace already treats "" as blank.
                    if (isBlankSpace(inputName) || inputName.equals("")) {
                        errorPromptTv!!.visibility = View.VISIBLE
                        errorPromptTv!!.setText(R.string.error_name_null)
                        hasError = true
                    }
                    if (inputName!!.contains("/")) {
                        errorPromptTv!!.visibility = View.VISIBLE
                        errorPromptTv!!.text = getString(R.string.error_name_01)
                        hasError = true
                    }
                    if (inputName.startsWith(" ") || inputName.endsWith(" ")) {
                        errorPromptTv!!.visibility = View.VISIBLE
                        errorPromptTv!!.text = getString(R.string.error_name_02)
                        hasError = true
                    }
                    // A later valid confirm hides a prompt left over from an earlier failed
                    // attempt.
                    if (!hasError) {
                        errorPromptTv!!.visibility = View.GONE
                        autoDismiss()
                        // The text is read again from the view, untrimmed, rather than taken from
                        // inputName.
                        listener?.onConfirm(dialog,
                            inputView?.text?.toString() ?: "")
                    }
                }
            }
        }

        fun setHint(id: Int): Builder {
            return setHint(getString(id))
        }

        fun setHint(text: CharSequence?): Builder {
            inputView?.hint = text
            return this
        }

        fun setFamily(fmFamily: FMFamily): Builder {
            this.fmFamily = fmFamily
            return this
        }

        fun setContent(id: Int): Builder {
            return setContent(getString(id))
        }

        /**
         * Non-empty content gets focus with the cursor at its end, so "Lamp" sets the selection to
         * 4.
         */
        fun setContent(text: CharSequence?): Builder {
            inputView?.setText(text)
            val length = inputView?.text?.length
            if (length != null && length > 0) {
                inputView?.requestFocus()
                inputView?.setSelection(length)
            }
            return this
        }


        /**
         * The pattern is handed to RegexEditText as given.
         */
        fun setInputRegex(regex:String?): Builder {
            inputView?.setInputRegex(regex)
            return this
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /**
         * [BaseDialog.OnShowListener]
         */

        override fun onShow(dialog: BaseDialog?) {
            // 自动弹出键盘
            postDelayed({ showKeyboard(inputView) }, 500 )
        }



        /**
         * Returns true for null, empty or whitespace-only text, so "   " counts as blank.
         */
        private fun isBlankSpace(str: String?): Boolean {
            // 检查字符串是否为 null 或空，或者是否只包含空格
            return str == null || str.isBlank()
        }

        /**
         * [TextView.OnEditorActionListener]
         */
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Done goes through the same onClick path, so keyboard submission runs the same
            // checks. Returning true consumes the action; other actions fall through to the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<View>(R.id.tv_ui_confirm)?.let { onClick(it) }
                return true
            }
            return false
        }
    }
}
