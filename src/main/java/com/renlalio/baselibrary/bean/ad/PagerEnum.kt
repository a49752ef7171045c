package com.renlalio.baselibrary.bean.ad

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import org.json.JSONObject

/**
 * The server's switches, filled by AdUtil.askADConfig. state turns a feature on; time is in seconds.
 */
enum class PagerEnum(var state: Boolean, var time: Long) {
    /** Pay tips; time is how long the app must stay in the background before the tip shows again. */
    alertSwitch(false, 600),
    /** The free trial button; time is the trial's length. */
    freetrialSwitch(false, 0);

    companion object {
        /** true lets agreement boxes start ticked and softens the consent texts. */
        @JvmField
        var agreementSwitch = false

        fun getAgreementSwitch() = agreementSwitch

        /**
         * Asks the server for the free trial (once per account). On success the answered user is
         * stored, so trialExpireTime() and UserInfo2.isCanUseVip follow it.
         */
        fun tryTrial(finish: (Boolean, String) -> Unit) {
            val user = UserInfo2.userInfo ?: return finish(false, "请先登录")
            LocationNetworkUtil.sendPostSecret(
                "http://api.example/usercenter/app/tryTrial",
                mapOf("user_id" to user.user_id, "user_type" to BaseConstant.user_type), {
                    try {
                        val json = JSONObject(it)
                        if (json.getInt("code") == 200) {
                            UserInfo2.updateUserInfo(json.getString("data"))
                            finish(true, json.getString("msg"))
                        } else {
                            finish(false, json.getString("msg"))
                        }
                    } catch (e: Exception) {
                        finish(false, "试用失败")
                    }
                }, { finish(false, "网络异常，请稍后重试") })
        }

        /** The trial's end in ms, 0 when the user never had one. */
        fun trialExpireTime(): Long = UserInfo2.userInfo?.user_trialExpire ?: 0
    }
}
