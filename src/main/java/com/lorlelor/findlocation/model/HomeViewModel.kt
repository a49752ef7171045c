package com.lorlelor.findlocation.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.lorlelor.findlocation.bean.FriendBean
import com.renlalio.baselibrary.bean.UserInfo2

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
        sendAppRequest("friendList", mapOf("user_id" to userId), { data ->
            val me = UserInfo2.getUserInfo()
            if (me?.user_id == userId) {
                userDataModel.value = ownRow(me) + Gson().fromJson(data, Array<FriendBean>::class.java)
            }
        }) {
            // Nothing loaded yet: the own row alone, so it stays item 0.
            userDataModel.value = userDataModel.value ?: ownRow(UserInfo2.getUserInfo())
        }
    }

    /** myselfFriendBean filled from the signed-in user (none: id 0, no mobile), as a list of itself. */
    private fun ownRow(me: UserInfo2?): List<FriendBean> {
        myselfFriendBean.user_id = me?.user_id ?: 0
        myselfFriendBean.user_mobile = me?.user_mobile ?: ""
        return listOf(myselfFriendBean)
    }

    fun resetData() {
        userDataModel.value = ownRow(null)
    }

    fun requestDeleteFriends(userId: Int, friendId: Int, onSuccess: () -> Unit, onFailed: (String) -> Unit) {
        sendAppRequest("deleteFriend", mapOf("user_id" to userId, "friend_id" to friendId), {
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
        sendAppRequest("setLookPermission", mapOf(
            "user_id" to userId, "friend_id" to fb.user_id, "look" to fb.permissionToInt(have)
        ), {
            fb.setFriendPermission(have)
            onSuccess()
        }, onFailed)
    }

    fun requestModifyRemarks(userId: Int, friendId: Int, remark: String, onSuccess: () -> Unit, onFailed: (String) -> Unit) {
        sendAppRequest("modifyRemark", mapOf("user_id" to userId, "friend_id" to friendId, "remark" to remark),
            { onSuccess() }, onFailed)
    }
}
