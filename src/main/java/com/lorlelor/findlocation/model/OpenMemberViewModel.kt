/*
 * Loads membership plans, builds a payment order for a plan and pays it with Alipay or WeChat.
 * startPay posts the order to the server's Alipay or WeChat endpoint. The answer then goes to
 * aliPay, which runs Alipay's blocking pay call off the main thread and reports back on the UI
 * thread, or to wxPay, which only launches WeChat. The companion holds which WeChat channel the
 * server has on, refreshed each time wePaySwitch is read.
 */
package com.lorlelor.findlocation.model

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.lorlelor.findlocation.activity.OpenMemberActivity.PayType
import com.lorlelor.findlocation.activity.OpenMemberActivity.VipList
import com.lorlelor.findlocation.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.iLog
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlin.concurrent.thread
import org.json.JSONObject

class OpenMemberViewModel : ViewModel() {

    companion object {
        /** The WeChat channel the server has on; empty until wePaySwitch answers. */
        val weChatPayType = MutableLiveData<WeChatType>()

        /** Reading it asks the server which WeChat channel is on and posts that to weChatPayType. */
        val wePaySwitch: Unit
            get() = LocationNetworkUtil.sendPostSecret(
                "http://api.example/usercenter/app/wePaySwitch",
                mapOf("user_type" to BaseConstant.user_type), {
                    // A data value that is not lakala, not or wechat makes valueOf throw; that is
                    // logged and the previous value stays.
                    try {
                        weChatPayType.value = WeChatType.valueOf(JSONObject(it).getString("data"))
                    } catch (e: Exception) {
                        iLog(this, e.toString(), "微信支付渠道")
                    }
                }, { iLog(this, it, "微信支付渠道") })
    }

    enum class WeChatType { lakala, not, wechat }

    /**
     * The subject joins these parts with underscores: name, level, user ID, channel without its
     * leading underscore, pay type, the last four digits of the current Unix seconds, and
     * user_type. For example, a channel of _abc becomes abc, and seconds ending in 1234 give 1234.
     * A signed-out user puts the text null in the ID slot.
     */
    fun getPayBean(act: Activity, vip: VipList, type: PayType) = PayBean2(
        "${vip.name}_${vip.level}_${UserInfo2.userInfo?.user_id}_${BaseConstant.channel.removePrefix("_")}_" +
                "${type.type}_${(System.currentTimeMillis() / 1000).toString().takeLast(4)}_${BaseConstant.user_type}",
        vip.now_price, vip.describe, act.packageName,
        act.packageManager.getApplicationLabel(act.applicationInfo).toString(), 1
    )

    /** Makes the order on the server and hands it to Alipay or WeChat; ok only for a paid Alipay answer. */
    fun startPay(act: Activity, vip: VipList, type: PayType, ok: () -> Unit, err: (String) -> Unit) {
        clickStatistics(if (type == PayType.ali) BaseConstant.s10006_select_alipay else BaseConstant.s10002_select_wechatpay)
        val url = "http://api.example/usercenter/payment/" +
                if (type == PayType.ali) "aliPaymentAndroid" else "weixinPaymentAndroid"
        // Any parse error in the answer, including a missing data field, is logged and reported as
        // 支付失败; a non-200 code reports the server's msg.
        LocationNetworkUtil.sendPostSecret(url, getPayBean(act, vip, type).toMap(), {
            iLog(this, it, "支付后台返回")
            try {
                val json = JSONObject(it)
                if (json.getInt("code") != 200) {
                    err(json.getString("msg"))
                } else if (type == PayType.ali) {
                    aliPay(act, json.getJSONObject("data").getString("str"), ok, err)
                } else {
                    wxPay(act, json.getJSONObject("data").getJSONObject("app_response"), err)
                }
            } catch (e: Exception) {
                iLog(this, e.stackTraceToString(), "支付失败")
                err("支付失败")
            }
        }, { err("网络异常，请稍后重试") })
    }

    private fun aliPay(act: Activity, orderInfo: String, ok: () -> Unit, err: (String) -> Unit) {
        // payV2 blocks until Alipay finishes, so it runs on its own thread and the result is
        // handed back through runOnUiThread.
        thread {
            val result = PayTask(act).payV2(orderInfo, true)
            act.runOnUiThread {
                // A status of 9000 counts as paid. A status of 6001 is counted as a cancel and any
                // other status as a failure; both call err.
                if (result["resultStatus"] == "9000") {
                    clickStatistics(BaseConstant.s10007_alipay_success)
                    UserInfo2.visitorLogin()
                    ok()
                } else {
                    clickStatistics(if (result["resultStatus"] == "6001") BaseConstant.s10009_cancel_alipay else BaseConstant.s10008_alipay_fail)
                    err("支付失败")
                }
            }
        }
    }

    /** The answer comes back through WXPayEntryActivity; without the WeChat app nothing does. */
    private fun wxPay(act: Activity, r: JSONObject, err: (String) -> Unit) {
        val appid = r.getString("appid")
        // Stored before the request goes out, so WXPayEntryActivity has the app ID when WeChat
        // answers.
        WXPayEntryActivity.appid = appid
        val api = WXAPIFactory.createWXAPI(act, appid, false).apply { registerApp(appid) }
        val req = PayReq().apply {
            appId = appid
            partnerId = r.getString("partnerid")
            prepayId = r.getString("prepayid")
            nonceStr = r.getString("noncestr")
            timeStamp = r.getString("timestamp")
            packageValue = r.getString("package")
            sign = r.getString("sign")
        }
        // A false sendReq is the only case that calls err here; ok is never called on the WeChat
        // path.
        if (!api.sendReq(req)) err("未安装微信")
    }

    fun getList(ok: (List<VipList>) -> Unit, err: () -> Unit) {
        LocationNetworkUtil.sendPostSecret(
            "http://position.example/weilaixing/charge/memberList",
            mapOf("user_type" to BaseConstant.user_type), {
                try {
                    // A missing data array or any bad entry fails the whole list and calls err, so
                    // the page never gets a partial list.
                    val data = JSONObject(it).getJSONArray("data")
                    val gson = Gson()
                    // The server lists the shortest plan first; the page shows the lifelong one first.
                    ok(List(data.length()) { i -> gson.fromJson(data.getString(i), VipList::class.java) }.asReversed())
                } catch (e: Exception) {
                    iLog(this, e.stackTraceToString(), "会员列表")
                    err()
                }
            }, { err() })
    }
}
