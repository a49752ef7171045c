/*
 * Centered two-button alert whose title, message and button labels are kept in fields and written
 * into the layout both by the chained setters and again in onCreate, so values set before or after
 * show() are displayed. Each button runs its optional action and then dismisses the dialog.
 */
package com.renlalio.baselibrary.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import com.renlalio.baselibrary.R

class MyAlertDialog(context: Context): Dialog(context) {

    private var title: String = ""
    private var content: String = ""
    private var positiveText: String = ""
    private var negativeText: String = ""

    private var okAction: (() -> Unit)? = null
    private var cancelAction: (() -> Unit)? = null

    /**
     * These defaults apply until a setter replaces them; because setContentView has already run,
     * the setters can write straight into the views.
     */
    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)
        setContentView(R.layout.dialog_myalert)

        title = "标题"
        content = "内容"
        positiveText = "确定"
        negativeText = "取消"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.myAlertTitle)?.text = title
        findViewById<TextView>(R.id.myAlertContent)?.text = content
        findViewById<TextView>(R.id.myAlertOk).text = positiveText
        findViewById<TextView>(R.id.myAlertCancel).text = negativeText

        // cancelAction may be null, since setNegativeButton lets it be omitted; the dialog closes
        // either way.
        findViewById<TextView>(R.id.myAlertCancel).setOnClickListener {
            cancelAction?.invoke()
            dismiss()
        }

        // The action runs before dismiss, so it executes while the dialog is still showing.
        findViewById<TextView>(R.id.myAlertOk).setOnClickListener {
            if (okAction != null) {
                okAction?.invoke()
            }
            dismiss()
        }
    }

    fun setTitle(title: String): MyAlertDialog {
        this.title = title
        findViewById<TextView>(R.id.myAlertTitle)?.text = title
        return this
    }

    fun setMessage(content: String): MyAlertDialog {
        this.content = content
        findViewById<TextView>(R.id.myAlertContent)?.text = content
        return this
    }

    /**
     * Returns this for chaining, e.g. MyAlertDialog(ctx).setTitle(t).setPositiveButton("OK") { ...
     * } followed by show().
     */
    fun setPositiveButton(text: String, action: () -> Unit): MyAlertDialog {
        positiveText = text
        findViewById<TextView>(R.id.myAlertOk).text = positiveText
        okAction = action
        return this
    }
    fun setNegativeButton(text: String, action: (() -> Unit)? = null): MyAlertDialog {
        negativeText = text
        findViewById<TextView>(R.id.myAlertCancel)?.text = negativeText
        cancelAction = action
        return this
    }
}
