package com.renlalio.baselibrary

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView

/**
 * A message dialog with a title, a text, a cancel button that closes it and a confirm button
 * that closes it and runs the confirm action.
 */
class MyDialog(context: Context) : Dialog(context) {

    private var confirmAction: () -> Unit = {}

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_my)
        findViewById<TextView>(R.id.myDialogCancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.myDialogConfirm).setOnClickListener {
            dismiss()
            confirmAction()
        }
    }

    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.myDialogTitle).text = title
    }

    fun setContextText(text: String) {
        findViewById<TextView>(R.id.myDialogContent).text = text
    }

    fun setConfirmAction(action: () -> Unit) {
        confirmAction = action
    }

    fun setCancelText(text: String) {
        findViewById<TextView>(R.id.myDialogCancel).text = text
    }

    fun setConfirmText(text: String) {
        findViewById<TextView>(R.id.myDialogConfirm).text = text
    }
}
