package com.lorlelor.findlocation.model

import androidx.lifecycle.ViewModel

class AddFriendsViewModel : ViewModel() {

    /**
     * Sends a friend request to the account holding [phone]; the server answers with a message
     * for an unknown phone or a request already pending.
     */
    fun requestAddFriends(uId: Int, phone: String, doOnFinish: () -> Unit, doOnError: (String) -> Unit) {
        sendAppRequest("addFriend", mapOf("user_id" to uId, "mobile" to phone), { doOnFinish() }, doOnError)
    }
}
