/*
 * Fetches two server values into app state: the feature switches into PagerEnum and the device's
 * address into ip. Both requests only log a failure, leaving the earlier values in place.
 */
package com.renlalio.baselibrary.bean.ad

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import org.json.JSONObject

object AdUtil {
    /** The address the server sees this device at; null until askIp answers. */
    var ip: String? = null
        private set

    /** Fetches the server's switches into PagerEnum; an entry the answer lacks keeps its value. */
    fun askADConfig() {
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/usercenter/app/adConfig",
            mapOf("channel" to BaseConstant.channel, "user_type" to BaseConstant.user_type), {
                try {
                    // A body without a data object throws here, before any value changes.
                    val data = JSONObject(it).getJSONObject("data")
                    PagerEnum.agreementSwitch = data.optBoolean("agreementSwitch", PagerEnum.agreementSwitch)
                    // Each constant is looked up by its name, so renaming a constant changes its
                    // key. For example, {"alertSwitch":{"state":true}} sets state to true and
                    // keeps time at 600.
                    PagerEnum.values().forEach { e ->
                        data.optJSONObject(e.name)?.let { o ->
                            e.state = o.optBoolean("state", e.state)
                            e.time = o.optLong("time", e.time)
                        }
                    }
                } catch (e: Exception) {
                    eLog(e.stackTraceToString())
                }
            }, { eLog(it) })
    }

    fun askIp() {
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/usercenter/app/ip", mapOf("user_type" to BaseConstant.user_type), {
                try {
                    // ip changes only when the answer has a data field; any failure keeps the
                    // earlier value.
                    ip = JSONObject(it).getString("data")
                } catch (e: Exception) {
                    eLog(e.stackTraceToString())
                }
            }, { eLog(it) })
    }
}
