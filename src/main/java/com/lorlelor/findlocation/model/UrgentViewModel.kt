/*
 * Wraps the emergency-contact endpoints for one user: adding, listing and deleting contacts, and
 * sending the help call. Each request goes through sendAppRequest with the caller's callbacks.
 */
package com.lorlelor.findlocation.model

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.lorlelor.findlocation.bean.UrgentBean

class UrgentViewModel : ViewModel() {

    fun requestAddUrgent(userId: Int, phone: String, ok: () -> Unit, fail: (String) -> Unit) {
        sendAppRequest("urgentAdd", mapOf("user_id" to userId, "fred_phone" to phone), { ok() }, fail)
    }

    /**
     * Sends a help call to every emergency contact of the user.
     */
    fun requestSendHelp(userId: Int, ok: () -> Unit, fail: (String) -> Unit) {
        sendAppRequest("sendHelp", mapOf("user_id" to userId), { ok() }, fail)
    }

    fun requestGetUrgentList(userId: Int, ok: (List<UrgentBean>) -> Unit, fail: (String) -> Unit) {
        sendAppRequest("urgentList", mapOf("user_id" to userId), {
            // A null answer is read as "[]", giving an empty list.
            ok(Gson().fromJson(it ?: "[]", Array<UrgentBean>::class.java).toList())
        }, fail)
    }

    /**
     * A contact is picked by the same user_id and fred_phone pair that requestAddUrgent sends.
     */
    fun requestDeleteUrgent(userId: Int, phone: String, ok: () -> Unit, fail: (String) -> Unit) {
        sendAppRequest("urgentDelete", mapOf("user_id" to userId, "fred_phone" to phone), { ok() }, fail)
    }
}
