package com.lorlelor.findlocation.model

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.lorlelor.findlocation.bean.RailAddressBean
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

class RailAddressViewModel : ViewModel() {

    fun requestAddRail(userId: Int, friendId: Int, myPhone: String, friendPhone: String, distance: Int,
                       alertAddress: String, longitude: String, latitude: String, address: String,
                       ok: () -> Unit, fail: (String) -> Unit) {
        val params = mapOf("user_id" to userId, "fred_user_id" to friendId, "self_phone" to myPhone,
            "fred_phone" to friendPhone) + railParams(distance, alertAddress, longitude, latitude, address)
        sendAppRequest("railAdd", params, { ok() }, fail)
    }

    fun requestModifyRail(id: Int, userId: Int, friendId: Int, distance: Int, alertAddress: String,
                          longitude: String, latitude: String, address: String,
                          ok: () -> Unit, fail: (String) -> Unit) {
        val params = mapOf("id" to id, "user_id" to userId, "fred_user_id" to friendId) +
                railParams(distance, alertAddress, longitude, latitude, address)
        sendAppRequest("railModify", params, { ok() }, fail)
    }

    fun requestDeleteRail(id: Int, userId: Int, friendId: Int, ok: () -> Unit, fail: (String) -> Unit) {
        sendAppRequest("railDelete", mapOf("id" to id, "user_id" to userId, "fred_user_id" to friendId), { ok() }, fail)
    }

    fun requestRailList(userId: Int, friendId: Int, ok: (List<RailAddressBean>) -> Unit, fail: (String) -> Unit) {
        sendAppRequest("railList", mapOf("user_id" to userId, "fred_user_id" to friendId), {
            ok(Gson().fromJson(it ?: "[]", Array<RailAddressBean>::class.java).toList())
        }, fail)
    }

    private fun railParams(distance: Int, alertAddress: String, longitude: String, latitude: String, address: String) =
        mapOf("distance" to distance, "alert_address" to alertAddress, "longitude" to longitude,
            "latitude" to latitude, "place_str" to address)
}
