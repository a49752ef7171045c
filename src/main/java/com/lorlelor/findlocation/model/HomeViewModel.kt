package com.lorlelor.findlocation.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.lorlelor.findlocation.bean.FriendBean
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import org.json.JSONObject

/**
 * Posts to http://api.example/usercenter/app/[name]; a code 200 answer hands its data (null when
 * absent) to ok, anything else hands the server's msg (or the error text) to fail.
 */
internal fun postFriends(name: String, params: Map<String, Any?>, ok: (String?) -> Unit, fail: (String) -> Unit) {
    LocationNetworkUtil.sendPostSecret("http://api.example/usercenter/app/$name", params, { response ->
        val json = try {
            JSONObject(response)
        } catch (e: Exception) {
            null
        }
        when {
            json == null -> fail("数据解析失败")
            json.optInt("code") == 200 -> ok(json.opt("data")?.takeIf { it != JSONObject.NULL }?.toString())
            else -> fail(json.optString("msg", "请求失败"))
        }
    }, { fail(it) })
}

class HomeViewModel : ViewModel() {

    companion object {
        /**
         * The user's own row: one instance, mutated in place, always item 0 of userDataModel.
         */
        @JvmField
        val myselfFriendBean = FriendBean()

        fun getMyselfFriendBean() = myselfFriendBean

        @JvmField
        val userDataModel = MutableLiveData<List<FriendBean>>()

        fun getUserDataModel() = userDataModel
    }

    /**
     * Any answer ends with a new value, so observers stop their spinner; an answer for a user who
     * is no longer signed in is dropped.
     */
    fun requestFriendData(userId: Int) {
        postFriends("friendList", mapOf("user_id" to userId), { data ->
            val me = UserInfo2.getUserInfo()
            if (me?.user_id == userId) {
                myselfFriendBean.user_id = me.user_id
                myselfFriendBean.user_mobile = me.user_mobile ?: ""
                userDataModel.value =
                    listOf(myselfFriendBean) + Gson().fromJson(data, Array<FriendBean>::class.java)
            }
        }) {
            userDataModel.value = userDataModel.value ?: emptyList()
        }
    }

    fun resetData() {
        myselfFriendBean.user_id = 0
        myselfFriendBean.user_mobile = ""
        userDataModel.value = emptyList()
    }

    fun requestDeleteFriends(userId: Int, friendId: Int, onSuccess: () -> Unit, onFailed: (String) -> Unit) {
        postFriends("deleteFriend", mapOf("user_id" to userId, "friend_id" to friendId), {
            userDataModel.value = userDataModel.value?.filter { it.user_id != friendId }
            onSuccess()
        }, onFailed)
    }

    /**
     * Flips whether this friend may see the user: the server stores the new flag first, then the
     * bean follows.
     */
    fun requestNotSeeFriends(userId: Int, fb: FriendBean, onSuccess: () -> Unit, onFailed: (String) -> Unit) {
        val have = !fb.friendHavePermission()
        postFriends("setLookPermission", mapOf(
            "user_id" to userId, "friend_id" to fb.user_id, "look" to fb.permissionToInt(have)
        ), {
            fb.setFriendPermission(have)
            onSuccess()
        }, onFailed)
    }

    fun requestModifyRemarks(userId: Int, friendId: Int, remark: String, onSuccess: () -> Unit, onFailed: (String) -> Unit) {
        postFriends("modifyRemark", mapOf("user_id" to userId, "friend_id" to friendId, "remark" to remark),
            { onSuccess() }, onFailed)
    }
}
