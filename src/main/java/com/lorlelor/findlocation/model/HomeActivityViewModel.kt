package com.lorlelor.findlocation.model

import android.app.AlertDialog
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import com.lorlelor.findlocation.OneClickLogin

/**
 * Made through a factory that calls this public constructor with the screen's activity.
 */
class HomeActivityViewModel(private val activity: ComponentActivity) : ViewModel() {

    fun showLoginDialog() {
        AlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage("您还没有登录，登录后才能使用该功能，是否立即登录？")
            .setPositiveButton("登录") { dialog, _ ->
                dialog.dismiss()
                OneClickLogin(activity).getLoginToken()
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
}
