package com.lorlelor.findlocation.model

import android.app.AlertDialog
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import com.lorlelor.findlocation.OneClickLogin

/**
 * Made through a factory that calls this public constructor with the screen's activity. The
 * activity is let go when it is destroyed, so a model kept past it holds no dead screen.
 */
class HomeActivityViewModel(activity: ComponentActivity) : ViewModel() {
    private var activity: ComponentActivity? = activity

    init {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) this.activity = null
        })
    }

    fun showLoginDialog() {
        val activity = activity ?: return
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
