package com.brinovia.feasyhome.ui.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.brinovia.feasyhome.R

/**
 * The consent dialog of the first launch: a short text about the user agreement and the privacy
 * policy, and the buttons agree and refuse, which call the actions set with [setOnAgree] and
 * [setOnRefuse]. It cannot be cancelled: one of the two buttons must be chosen.
 */
class FirstDialogFragment : DialogFragment() {

    /**
     * The actions are plain fields: a fragment recreated by the system starts with both null, and
     * its buttons do nothing until they are set again.
     */
    private var onAgree: (() -> Unit)? = null
    private var onRefuse: (() -> Unit)? = null

    fun setOnAgree(action: () -> Unit) {
        onAgree = action
    }

    fun setOnRefuse(action: () -> Unit) {
        onRefuse = action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back and a touch outside do not close the dialog.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.first_dialog_fragment, container, false)
        // The buttons do not close the dialog themselves; the actions must do it.
        view.findViewById<View>(R.id.first_dialog_agree_tv).setOnClickListener { onAgree?.invoke() }
        view.findViewById<View>(R.id.first_dialog_refuse_tv).setOnClickListener { onRefuse?.invoke() }
        return view
    }

    override fun onStart() {
        super.onStart()
        // The layout draws its own rounded card; the window keeps 85% of the screen width.
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // E.g. a 1080px wide screen gives a 918px wide window.
            setLayout((resources.displayMetrics.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }
}
