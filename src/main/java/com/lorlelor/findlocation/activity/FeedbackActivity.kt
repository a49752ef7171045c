/*
 * Wires the feedback screen's rows to contact actions. One row opens the in-app feedback form, and
 * one hands a mailto address to an external mail app. Another opens a web chat page in an external
 * viewer, falling back to the library's web view. Two icons copy a contact value to the clipboard
 * and then show a confirmation toast. All handlers are attached once in onCreate and keep no state
 * between clicks.
 */
package com.lorlelor.findlocation.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lorlelor.findlocation.R
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.utils.toast

class FeedbackActivity : AppCompatActivity(R.layout.activity_feedback) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        findViewById<RelativeLayout>(R.id.sendFeedback).setOnClickListener {
            startActivity(Intent(this, SendFeedbackActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.sendMail).setOnClickListener {
            // startActivity throws when no installed app resolves an ACTION_SENDTO mailto intent;
            // the catch turns that into a toast instead of a crash.
            try {
                val data = Intent(Intent.ACTION_SENDTO);
                val email = "mailto:feedback@mail.example"
                data.setData(Uri.parse(email));
                startActivity(data)
            } catch (e: Exception) {
                toast("请先安装邮箱应用")
            }
        }

        findViewById<ImageView>(R.id.endIcon2).setOnClickListener {
            // The copied text is read from the email TextView at click time, so it matches
            // whatever the layout shows, not the mailto constant above.
            val clipboardManager: ClipboardManager =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(
                ClipData.newPlainText(
                    "邮箱",
                    findViewById<TextView>(R.id.email).text.toString()
                )
            )
            toast("复制成功")
        }

        findViewById<RelativeLayout>(R.id.sendQQ).setOnClickListener {
            try {
                // The same URL is repeated in the fallback below, so both must be changed
                // together.
                val intent = Intent(Intent.ACTION_VIEW)
                val content_url =
                    "https://support.example/webim/im.html?configId=YOUR_CONFIG_ID"
                intent.setData(Uri.parse(content_url))
                startActivity(intent)
            } catch (e: Exception) {
                // No app can open the link, fall back to the in-app web view
                startActivity(
                    WebViewActivity.getIntent(
                        this,
                        "https://support.example/webim/im.html?configId=YOUR_CONFIG_ID"
                    )
                )
            }
        }

        findViewById<ImageView>(R.id.endIcon3).setOnClickListener {
            val clipboardManager: ClipboardManager =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Unlike the email copy, this copies a fixed literal rather than reading a view.
            clipboardManager.setPrimaryClip(
                ClipData.newPlainText(
                    "QQ",
                    "123456789"
                )
            )
            toast("复制成功")
        }
    }
}
