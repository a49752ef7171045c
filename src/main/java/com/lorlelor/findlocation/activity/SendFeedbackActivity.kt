/*
 * Checks that the trimmed feedback text is not empty, then posts it with the user's ID and the
 * trimmed contact through sendAppRequest. Success thanks the user and closes; failure toasts the
 * server's message and keeps the text for another try.
 */
package com.lorlelor.findlocation.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.model.sendAppRequest
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast

/**
 * Sends the user's feedback text and contact to the server, then closes.
 */
class SendFeedbackActivity : AppCompatActivity(R.layout.activity_send_feedback) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.feedbackSubmit).setOnClickListener {
            val content = findViewById<EditText>(R.id.feedbackContent).text.toString().trim()
            if (content.isEmpty()) {
                toast("请输入反馈内容")
                return@setOnClickListener
            }
            // user_id is null when signed out and is sent that way; contact may be empty, since
            // only the content is required.
            sendAppRequest("feedback", mapOf(
                "user_id" to UserInfo2.getUserInfo()?.user_id,
                "content" to content,
                "contact" to findViewById<EditText>(R.id.feedbackContact).text.toString().trim()
            ), {
                toast("感谢您的反馈")
                finish()
            }, { toast(it) })
        }
    }
}
