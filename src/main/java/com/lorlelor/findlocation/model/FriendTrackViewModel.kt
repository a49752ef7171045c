/*
 * Posts the track request for a friend and time range and parses the answer's data array into
 * PathBean items with Gson. Any failure, whether a bad answer, a non-200 code or a network error,
 * shows a toast itself and then calls onError.
 */
package com.lorlelor.findlocation.model

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.lorlelor.findlocation.bean.PathBean
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.toast
import org.json.JSONObject

class FriendTrackViewModel : ViewModel() {

    /**
     * Loads the friend's track points between start and end (ms), oldest first.
     */
    fun requestFriendTrack(
        userId: Int, friendId: Int, start: Long, end: Long,
        onSuccess: (List<PathBean>) -> Unit, onError: () -> Unit
    ) {
        val params = mapOf("user_id" to userId, "friend_id" to friendId, "start_time" to start, "end_time" to end)
        LocationNetworkUtil.sendPostSecret("http://api.example/usercenter/app/trackList", params, { response ->
            val json = try { JSONObject(response) } catch (e: Exception) { null }
            if (json?.optInt("code") == 200) {
                // A 200 answer without a data array gives an empty list rather than an error.
                val data = json.optJSONArray("data")?.toString() ?: "[]"
                onSuccess(Gson().fromJson(data, Array<PathBean>::class.java).toList())
            } else {
                toast(BaseConstant.context, json?.optString("msg") ?: "获取轨迹失败")
                onError()
            }
        }, {
            toast(BaseConstant.context, "获取轨迹失败")
            onError()
        })
    }
}
