/*
 * Sends three account requests through LocationNetworkUtil.sendPostSecret: requesting an SMS
 * verification code, binding a phone number with that code, and token-based one-click login. Each
 * takes success and failure callbacks. The response body is parsed as JSON, and a "code" of 200
 * means success; any other code passes the server's "msg" to failAction. The two login calls also
 * hand the "data" field to UserInfo2.updateUserInfo before calling successAction.
 */
package com.renlalio.baselibrary.model

import android.provider.Settings

import androidx.lifecycle.ViewModel

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog

import org.json.JSONObject

class LoginViewModel: ViewModel() {

    fun getVerifyCode(user_id: String, phoneNumber: String, successAction: () -> Unit, failAction: (msg: String) -> Unit) {
        //获取验证码
        val uri = "http://api.example/usercenter/app/sendCode"
        val params = mapOf("user_id" to user_id, "mobile" to phoneNumber, "user_type" to BaseConstant.user_type)
        // On transport failure the raw response is only logged and the caller gets a fixed
        // message, unlike the login methods, which forward the response text.
        LocationNetworkUtil.sendPostSecret(uri, params, { response ->
            iLog(this, response)
            // A missing "code" or "msg", or a non-JSON body, lands in the catch. So does any
            // exception thrown from successAction or failAction, which then triggers failAction
            // with the fixed message.
            try {
                val jsonResponse = JSONObject(response)
                val code = jsonResponse.getInt("code")
                val msg = jsonResponse.getString("msg")
                if (code == 200) {
                    successAction()
                } else {
                    failAction(msg)
                }
            }catch (e: Exception) {
                failAction("发送失败")
            }
        }, { response ->
            iLog(this, response)
            failAction("发送失败")
        })
    }

    fun phoneLogin(phoneNumber: String, code_key: String, oaid: String?, successAction: () -> Unit, failAction: (msg: String) -> Unit) {
        // oaid goes into a separate map passed as the last argument, not into params; when oaid is
        // null that map is empty.
        val param = mutableMapOf<String, String>()
        if (oaid != null)
            param["oaid"] = oaid
        //手机号登陆
        val uri = "http://api.example/usercenter/app/bindMobile"
        // Device, version, channel and package details are sent with every login and are read
        // fresh from BaseConstant on each call.
        val params = mapOf(
            "mobile" to phoneNumber,
            "code_key" to code_key,
            "user_unique" to Settings.System.getString(BaseConstant.context.contentResolver, Settings.Secure.ANDROID_ID),
            "user_version" to BaseConstant.versionName,
            "user_platform" to BaseConstant.channel,
            "user_package" to BaseConstant.context.packageName,
            "user_system" to 1,
            "user_pkg_chn" to BaseConstant.context.applicationInfo.loadLabel(BaseConstant.context.packageManager),
            "user_type" to BaseConstant.user_type
        )

        LocationNetworkUtil.sendPostSecret(uri, params, { response ->
            try {
                val jsonResponse = JSONObject(response)
                val code = jsonResponse.getInt("code")
                val msg = jsonResponse.getString("msg")
                if (code == 200) {
                    // "data" is stored as a raw string; getString throws if it is absent, which
                    // reports failure even though code was 200.
                    val data = jsonResponse.getString("data")
                    UserInfo2.updateUserInfo(data)
                    successAction()
                } else {
                    failAction(msg)
                }
            }catch (e: Exception) {
                failAction("绑定失败,json异常")
            }
            // Logged after the callbacks, so the entry appears only once success or failure
            // handling returns.
            iLog(this, response)
        }, { response ->
            iLog(this, response)
            failAction(response)
        },
        param)
    }

    fun oneClickLogin(token: String, oaid: String?, successAction: () -> Unit, failAction: (msg: String) -> Unit) {
        val param = mutableMapOf<String, String>()
        if (oaid != null)
            param["oaid"] = oaid
        //一键登陆
        val uri = "http://api.example/usercenter/app/keyLogin"
        // Same device fields as phoneLogin, but authenticated by the one-click token instead of a
        // phone number and code.
        val params = mapOf(
            "ali_token" to token,
            "user_unique" to Settings.System.getString(BaseConstant.context.contentResolver, Settings.Secure.ANDROID_ID),
            "user_version" to BaseConstant.versionName,
            "user_platform" to BaseConstant.channel,
            "user_package" to BaseConstant.context.packageName,
            "user_system" to 1,
            "user_pkg_chn" to BaseConstant.context.applicationInfo.loadLabel(BaseConstant.context.packageManager),
            "user_type" to BaseConstant.user_type
        )

        LocationNetworkUtil.sendPostSecret(uri, params, { response ->
            iLog(this, response, "阿里云一键登录")
            try {
                val jsonResponse = JSONObject(response)
                val code = jsonResponse.getInt("code")
                val msg = jsonResponse.getString("msg")
                if (code == 200) {
                    val data = jsonResponse.getString("data")
                    UserInfo2.updateUserInfo(data)
                    successAction()
                } else {
                    failAction(msg)
                }
            }catch (e: Exception) {
                failAction("登录失败")
            }
        }, { response ->
            iLog(this, response, "阿里云一键登录")
            failAction(response)
        },
        param)
    }
}
