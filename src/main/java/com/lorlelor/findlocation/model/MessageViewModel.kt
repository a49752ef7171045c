package com.lorlelor.findlocation.model

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.lorlelor.findlocation.bean.MessageBean

class MessageViewModel : ViewModel() {

    /**
     * The user's newest message; fail when there is none or the request fails.
     */
    fun getLastMsgLastTime(userId: Int, ok: (MessageBean) -> Unit, fail: () -> Unit) {
        sendAppRequest("lastMessage", mapOf("user_id" to userId), { data ->
            Gson().fromJson(data, MessageBean::class.java)?.let(ok) ?: fail()
        }) { fail() }
    }

    /**
     * Messages the user sent or received, newest first.
     */
    fun requestMessageList(userId: Int, ok: (List<MessageBean>) -> Unit, fail: (String) -> Unit) {
        sendAppRequest("messageList", mapOf("user_id" to userId), { data ->
            ok(Gson().fromJson(data, Array<MessageBean>::class.java)?.toList() ?: emptyList())
        }, fail)
    }

    /**
     * Answers an incoming friend request; agreeing makes the two users friends.
     */
    fun requestDealFriend(userId: Int, message: MessageBean, agree: Boolean, ok: () -> Unit, fail: (String) -> Unit) {
        sendAppRequest("dealFriendRequest", mapOf(
            "user_id" to userId, "message_id" to message.id, "status" to if (agree) 2 else 3
        ), {
            if (agree) message.agree() else message.reject()
            ok()
        }, fail)
    }
}
