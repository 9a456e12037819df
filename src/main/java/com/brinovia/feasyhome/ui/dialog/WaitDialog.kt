/*
 * Builds a waiting dialog on the wait_dialog layout that cannot be cancelled, uses the toast
 * animation and does not dim the screen behind it. setMessage with text shows the message line,
 * and setMessage with null hides it.
 */
package com.brinovia.feasyhome.ui.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.base.BaseDialog

/**
 *    desc   : 等待对话框
 */
class WaitDialog {

    class Builder( context: Context) : BaseDialog.Builder<Builder>(context)  {
        private val messageView: TextView? by lazy{findViewById(R.id.tv_wait_message)}
        init {
            // 设置 Dialog 视图
            setContentView(R.layout.wait_dialog)
            // 设置动画样式
            setAnimStyle(android.R.style.Animation_Toast)
            // 设置背景是否叠加
            setBackgroundDimEnabled(false)
            // 设置点击外部是否可以取消
            setCancelable(false)
        }

        fun setMessage(@StringRes id: Int): Builder {
            return setMessage(getString(id))
        }

        fun setMessage(message: CharSequence?): Builder {
            messageView?.text = message
            // Only null hides the view; an empty string leaves it visible with no text, and a
            // later non-null message makes it visible again.
            messageView?.visibility = if (message == null) View.GONE else View.VISIBLE
            return this
        }

    }
}
