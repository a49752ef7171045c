/*
 * Shows the signed-in user's mobile and ID and lets them delete the account. The user is read once
 * in onCreate, and the log-off click works on that snapshot: with no mobile it only toasts,
 * otherwise a confirm dialog sends deleteAccount and, on success, logs out locally and closes the
 * screen.
 */
package com.lorlelor.findlocation.activity

import android.app.AlertDialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.model.sendAppRequest
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast

/**
 * The account: its mobile and ID, and logging off, which deletes the account on the server.
 */
class AccountManagerActivity : AppCompatActivity(R.layout.activity_account_manager) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once, so a login or logout while this screen stays open changes neither these texts
        // nor the log-off check below.
        val user = UserInfo2.getUserInfo()
        findViewById<TextView>(R.id.accountMobile).text = user?.user_mobile ?: "未登录"
        findViewById<TextView>(R.id.accountId).text = user?.user_id?.toString() ?: ""
        findViewById<TextView>(R.id.logOff).setOnClickListener {
            // Like logging out, logging off needs a logged-in user.
            if (user?.user_mobile.isNullOrEmpty()) {
                toast("您还未登录")
                return@setOnClickListener
            }
            clickStatistics(BaseConstant.s60009_my_log_off)
            AlertDialog.Builder(this)
                .setTitle("注销账号")
                .setMessage("注销后账号及其好友、消息将被删除且无法恢复，确定要注销吗？")
                .setPositiveButton("确定") { _, _ ->
                    sendAppRequest("deleteAccount", mapOf("user_id" to user!!.user_id), {
                        // The server has already deleted the account here, so the local session is
                        // cleared before the screen closes; a failed request only toasts and keeps
                        // both.
                        UserInfo2.logOut()
                        toast("账号已注销")
                        finish()
                    }, { toast(it) })
                }
                .setNegativeButton("取消") { _, _ -> }
                .show()
        }
    }
}
