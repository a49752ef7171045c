package com.lorlelor.findlocation

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.aliyun.onelogin.OneLoginClient
import com.lorlelor.findlocation.activity.PhoneLoginActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import kotlinx.coroutines.launch

/**
 * One-click login: the carrier SDK gives a token for this phone's number and keyLogin logs into
 * that number's account (UserInfo2 is updated, which the screens observe). Without a token the
 * SMS login screen opens.
 */
class OneClickLogin(private val activity: ComponentActivity) {

    fun getLoginToken() {
        clickStatistics(BaseConstant.s10000_goto_login)
        OneLoginClient.getToken(activity) { token, error ->
            if (token == null) {
                iLog(this, "一键登录不可用: $error")
                activity.startActivity(Intent(activity, PhoneLoginActivity::class.java))
                return@getToken
            }
            clickStatistics(BaseConstant.s10001_quick_loginview_alert)
            activity.lifecycleScope.launch {
                LoginViewModel().oneClickLogin(token, activity.getOaid(), {
                    clickStatistics(BaseConstant.s10002_quick_login_success)
                }, {
                    toast(activity, it)
                })
            }
        }
    }
}
