/*
 * A two-button confirmation dialog that inflates and wires its layout in the constructor, so the
 * chained setters can be called right after creation and before show. Clicking either button runs
 * the matching listener, if one is set, and then dismisses the dialog.
 */
package com.lorlelor.findlocation.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorlelor.findlocation.R

class AskConfirmDialog(context: Context
) : Dialog(context) {

    init {
        // The transparent decor background and zero padding leave only the inflated layout's own
        // background visible, with no window inset around it.
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0,0,0,0)
        this.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setContentView(R.layout.dialog_ask_confirm)

        // Listeners are read at click time, not here, so positiveListener and negativeListener
        // assigned later still take effect.
        findViewById<View>(lib.comment.R.id.cancel_action).setOnClickListener {
            negativeListener?.invoke()
            this.dismiss()
        }
        findViewById<View>(lib.comment.R.id.confirm).setOnClickListener {
            positiveListener?.invoke()
            this.dismiss()
        }
    }


    fun setTitleText(title: CharSequence): AskConfirmDialog {
        findViewById<TextView>(R.id.titleContent).text = title
        return this
    }

    val contentTextView:TextView
        get() = findViewById(R.id.contentText)

    fun setMsg(msg: CharSequence): AskConfirmDialog {
        findViewById<TextView>(R.id.contentText).text = msg
        return this
    }


    var positiveListener: (() -> Unit)? =null
    var negativeListener: (() -> Unit)? =null

    fun setConfirmText(text: String, action: (() -> Unit)? = null): AskConfirmDialog {
        // A null action keeps any listener already set rather than clearing it.
        action?.let{positiveListener = it}
        findViewById<TextView>(R.id.confirm).text = text
        return this
    }

    fun setCancelText(text: String, action: (() -> Unit)? = null): AskConfirmDialog {
        action?.let{negativeListener = it}
        findViewById<TextView>(R.id.cancel_action).text = text
        return this
    }
}
