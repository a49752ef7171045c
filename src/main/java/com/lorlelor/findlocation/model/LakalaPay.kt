/*
 * A payment has two halves. startWxPay stores the order number and check only once WeChat accepted
 * the launch. onReturn runs on every ON_RESUME of the activity and does nothing until both are
 * stored. The check is cleared before the order query, so each started payment is queried at most
 * once, and paySuccessCall runs only when the check returns true.
 */
package com.lorlelor.findlocation.model

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.toast
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

/**
 * WeChat pay through the Lakala cashier: the server makes a Lakala order, which WeChat opens as
 * the cashier's mini program. When the activity comes back, the order's user is refreshed from the
 * server and the check (given the user as it was before) decides whether the payment went through.
 */
class LakalaPay<T>(private val activity: ComponentActivity, private val userInfo: T) {
    private var paySuccessCall: () -> Unit = {}
    private var check: ((T) -> Boolean)? = null
    private var orderNo: String? = null

    /**
     * Registered at construction; resumes before a payment is started reach onReturn and return at
     * once.
     */
    init {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) onReturn()
        })
    }

    fun setPaySuccessCall(call: () -> Unit) {
        paySuccessCall = call
    }

    fun startWxPay(payBean: PayBean2, check: (T) -> Boolean) {
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/usercenter/payment/lakalaPaymentAndroid", payBean.toMap(), {
                try {
                    val json = JSONObject(it)
                    // A non-200 code shows the server's msg; a missing field makes getJSONObject
                    // or getString throw and ends in the 支付失败 toast below.
                    if (json.getInt("code") != 200) {
                        activity.toast(json.getString("msg"))
                        return@sendPostSecret
                    }
                    val data = json.getJSONObject("data")
                    val appid = data.getString("appid")
                    val api = WXAPIFactory.createWXAPI(activity, appid, false).apply { registerApp(appid) }
                    val req = WXLaunchMiniProgram.Req().apply {
                        userName = data.getString("username")
                        path = data.getString("path")
                        miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                    }
                    // A false sendReq means WeChat did not take the request, so nothing is stored
                    // and the next resume does nothing.
                    if (api.sendReq(req)) {
                        orderNo = data.getString("order_no")
                        this.check = check
                    } else {
                        activity.toast("未安装微信")
                    }
                } catch (e: Exception) {
                    eLog(e.stackTraceToString())
                    activity.toast("支付失败")
                }
            }, { activity.toast("网络异常，请稍后重试") })
    }

    private fun onReturn() {
        val c = check ?: return
        val no = orderNo ?: return
        // Cleared first so that later resumes, including one during this query, cannot start a
        // second query.
        check = null
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/usercenter/payment/orderQuery", mapOf("order_no" to no), {
                try {
                    UserInfo2.updateUserInfo(JSONObject(it).getJSONObject("data").getString("user"))
                } catch (e: Exception) {
                    eLog(e.stackTraceToString())
                }
                // Runs even when the user could not be refreshed, and the check gets the object
                // given to the constructor; a network failure is only logged.
                if (c(userInfo)) paySuccessCall()
            }, { eLog(it) })
    }
}
