/*
 * Shows the place-type pay tip dialog to users who cannot use VIP features. It fires once when
 * HomeActivity first starts, and later whenever a foreground return reports a time above the
 * configured interval. Nothing happens until init registers the lifecycle listener.
 */
package com.lorlelor.findlocation.dialog

import android.app.Activity
import com.lorlelor.findlocation.activity.HomeActivity
import com.lorlelor.findlocation.openVip
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum

object EnterAppPayDialogUtil {
    /**
     * Stays true until the first HomeActivity start, and foreground returns are ignored until
     * then.
     */
    private var isOpenApp = true
    private var TIME = 600_000L

    private val appEnterQuitListener = object : LifecycleCallbacks.AppEnterQuit {
        override fun onActivityStarted(activity: Activity) {
            if (!isOpenApp) return
            if (isOpenApp && activity is HomeActivity) {
                isOpenApp = false
                showPayTipDialog(activity)
            }
        }

        override fun enterForeground(activity: Activity, time: Long) {
            if (isOpenApp) {
                return
            }
            // alert switch time is in seconds
            TIME = PagerEnum.alertSwitch.time * 1000L
            // The comparison is strict: with alertSwitch.time of 300, TIME is 300_000, so a time
            // of 400_000 shows the dialog and 300_000 does not.
            if (time > TIME) {
                showPayTipDialog(activity)
            }
        }

    }

    fun init() {
        LifecycleCallbacks.getInstance().addEnterQuitListener(appEnterQuitListener)
    }

    private fun showPayTipDialog(activity: Activity) {
        if (UserInfo2.isCanUseVip().not()) {
            if (PagerEnum.alertSwitch.state) {
                PayTipDialog(activity, PayTipDialog.PayTipType.place).apply {
                    // The lambda returns openVip's result, and PayTipDialog uses that Boolean to
                    // decide whether to dismiss.
                    nextBtnAction = {
                        activity.openVip()
                    }
                }.show()
            }

        }
    }

}
