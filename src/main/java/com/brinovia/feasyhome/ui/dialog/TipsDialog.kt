/*
 * Builds a confirm-or-cancel prompt dialog on the tips_dialog layout, and a tap outside the dialog
 * does not close it. A caller sets the message and an OnListener, then creates the dialog; create
 * refuses a dialog whose message text is empty. A tap on either button first calls autoDismiss and
 * then passes the built dialog to onConfirm or onCancel.
 */
package com.brinovia.feasyhome.ui.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.aop.SingleClick
import com.brinovia.feasyhome.base.BaseDialog

/**
 *    desc   : 提示对话框
 */
class TipsDialog {

    /**
     * onCancel has an empty default body, so an implementer only has to supply onConfirm.
     */
    interface OnListener {

        /**
         * 点击确定后回调
         */
        fun onConfirm(dialog: BaseDialog)

        /**
         * 点击取消后回调
         */
        fun onCancel(dialog: BaseDialog) {}
    }

    class Builder(context: Context) : SingleDialog.Builder<Builder?>(context), View.OnClickListener {
        private val messageView: TextView? by lazy { findViewById(R.id.tv_message_message) }
        private var listener: OnListener? = null

        init {
            // 设置自定义布局
            setCustomView(R.layout.tips_dialog)
            // 设置点击外部是否可以取消
            setCanceledOnTouchOutside(false)
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view.id) {
                R.id.ok_stv -> {
                    // Dismissal runs before the callback, so a listener that opens another dialog
                    // does so after this one has closed.
                    autoDismiss()
                    listener?.onConfirm(dialog)
                }
                R.id.tv_ui_cancel -> {
                    autoDismiss()
                    listener?.onCancel(dialog)
                }
                else -> {
                }
            }
        }

        fun setMessage(@StringRes id: Int): Builder {
            return setMessage(getString(id))
        }

        fun setMessage(message: CharSequence?): Builder {
            messageView?.text = message
            return this
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        /**
         * Throws IllegalArgumentException if no setMessage call has put non-empty text in the
         * message view, so set the message before calling create or show.
         */
        override fun create(): BaseDialog {
            // 检查内容是否为空
            require("" != messageView?.text.toString()) { "Dialog message not null" }
            return super.create()
        }
    }
}
