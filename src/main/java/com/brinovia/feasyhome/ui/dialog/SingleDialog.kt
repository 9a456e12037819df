/*
 * Builds a centered dialog with a title, one confirm button and an optional custom view on top of
 * BaseDialog.Builder. The init block sets the layout, animation and gravity, then registers the
 * confirm view for clicks. The setters write into lazily found views and return the builder for
 * chaining. autoDismiss closes the dialog only while the flag from setAutoDismiss is true, which
 * is the default.
 */
package com.brinovia.feasyhome.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brinovia.feasyhome.R
import com.brinovia.feasyhome.base.BaseDialog
import com.brinovia.feasyhome.base.action.AnimAction

class SingleDialog {

    open class Builder<B : Builder<B?>?>(context: Context) : BaseDialog.Builder<B>(context) {

        private var autoDismiss = true

        /**
         * These lookups are lazy, so they first run after setContentView in init has loaded the
         * layout.
         */
        private val containerLayout: ViewGroup? by lazy { findViewById(R.id.ll_ui_container) }

        private val titleView: TextView? by lazy { findViewById(R.id.tv_ui_title) }

        private val lineView: View? by lazy { findViewById(R.id.v_ui_line) }

        private val confirmView: TextView? by lazy { findViewById(R.id.ok_stv) }

        init {
            setContentView(R.layout.single_dialog)
            setAnimStyle(AnimAction.ANIM_IOS)
            setGravity(Gravity.CENTER)

            setOnClickListener(confirmView)
        }

        fun setCustomView(id: Int): B? {
            return setCustomView(LayoutInflater.from(context).inflate(id, containerLayout, false))
        }

        fun setCustomView(view: View?): B? {
            // Index 1 puts the custom view after the container's first child. The container must
            // already hold at least one child, or addView throws.
            containerLayout?.addView(view, 1)
            return this as B?
        }

        fun setTitle(id: Int): B? {
            return setTitle(getString(id))
        }

        fun setTitle(text: CharSequence?): B? {
            titleView?.text = text
            return this as B?
        }

        fun setConfirm(id: Int, isRed: Boolean): B? {
            return setConfirm(getString(id), isRed)
        }

        fun setConfirm(text: CharSequence?, isRed:Boolean): B? {
            confirmView?.text = text
            // Passing false keeps the current color, so a red set by an earlier call stays red.
            if (isRed) confirmView?.setTextColor(resources.getColor(R.color.red))
            return this as B?
        }

        fun setAutoDismiss(dismiss: Boolean): B? {
            autoDismiss = dismiss
            return this as B?
        }

        fun autoDismiss() {
            if (autoDismiss) {
                dismiss()
            }
        }
    }
}
