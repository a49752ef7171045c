package com.lorlelor.findlocation.model

import com.renlalio.baselibrary.network.LocationNetworkUtil
import org.json.JSONObject

/**
 * Posts to http://api.example/usercenter/app/<name>; ok gets the answer's data (as text, or null)
 * when its code is 200, fail the answer's msg otherwise.
 */
internal fun sendAppRequest(name: String, params: Map<String, Any?>, ok: (String?) -> Unit, fail: (String) -> Unit) {
    LocationNetworkUtil.sendPostSecret("http://api.example/usercenter/app/$name", params, { response ->
        val json = try {
            JSONObject(response)
        } catch (e: Exception) {
            null
        }
        when {
            json == null -> fail("数据异常")
            json.optInt("code") == 200 -> ok(if (json.isNull("data")) null else json.get("data").toString())
            else -> fail(json.optString("msg", "请求失败"))
        }
    }, {
        fail("网络异常，请稍后重试")
    })
}
