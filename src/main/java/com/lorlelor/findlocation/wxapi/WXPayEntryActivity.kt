/*
 * Acts as the WeChat Pay callback activity. onCreate, and onNewIntent for a reused instance, pass
 * the incoming intent to the lazily created IWXAPI, which reports the outcome through onResp.
 * onResp logs the response and records analytics events chosen by the error code. It publishes
 * success through the shared wechatPayResult LiveData, then calls UserInfo2.visitorLogin and
 * finishes the activity, whatever the result.
 */
package com.lorlelor.findlocation.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.renlalio.baselibrary.BaseConstant.s10003_wechatpay_success
import com.renlalio.baselibrary.BaseConstant.s10004_wechatpay_fail
import com.renlalio.baselibrary.BaseConstant.s10005_wechatpay_cancel
import com.renlalio.baselibrary.BaseConstant.s30007_paysuccess
import com.renlalio.baselibrary.BaseConstant.s30008_paycancel
import com.renlalio.baselibrary.BaseConstant.s30009_payerror
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    companion object {
        /**
         * Shared by every instance through the companion object; it starts false, and onResp sets
         * it to true only on ERR_OK and never back to false.
         */
        val wechatPayResult = MutableLiveData(false)
        /**
         * Read when api is first used in onCreate, so it must hold the real app id before this
         * activity starts.
         */
        var appid = "YOUR_WECHAT_APP_ID"
    }

    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, appid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api.handleIntent(intent, this)
        iLog("微信支付处理")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this newest payment result.
        setIntent(intent)
        api.handleIntent(intent, this);
    }

    override fun onReq(baseReq: BaseReq?) {
        iLog(baseReq?.openId ?: "", "微信支付")
    }

    override fun onResp(baseResp: BaseResp?) {
        iLog(baseResp?.errStr ?: "", "微信支付")
        iLog("错误码：${baseResp?.errCode}", "微信支付")

        // A null response gives a null errCode, which matches no constant and falls to the else
        // branch, so it is counted as a failure.
        when (baseResp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                s10003_wechatpay_success.clickStatistics()
                // LiveData.value must be set on the main thread, which holds here because
                // handleIntent runs from the activity lifecycle callbacks.
                wechatPayResult.value = true
                s30007_paysuccess.clickStatistics()
            }
            BaseResp.ErrCode.ERR_COMM -> {
                s10004_wechatpay_fail.clickStatistics()
                s30009_payerror.clickStatistics()
                iLog("可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。", "微信支付")
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                s10005_wechatpay_cancel.clickStatistics()
                s30008_paycancel.clickStatistics()
                iLog("用户取消", "微信支付")
                toast("取消支付")
            }// 用户取消
            else -> {
                s10004_wechatpay_fail.clickStatistics()
                s30009_payerror.clickStatistics()
                iLog("未知原因", "微信支付")
            }
        }
        // Runs for success, failure and cancel alike, just before the activity closes itself.
        UserInfo2.visitorLogin()
        this.finish()

    }

}
