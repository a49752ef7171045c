/*
 * Builds the form fields for adding, changing, deleting and listing rail entries between a user
 * and one friend, and hands each set to sendAppRequest under its endpoint name with the caller's
 * callbacks. Add and modify share railParams, so both send the same five location fields under the
 * same keys. Only the list request reads the answer, turning it into beans with Gson.
 */
package com.lorlelor.findlocation.model

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.lorlelor.findlocation.bean.RailAddressBean

class RailAddressViewModel : ViewModel() {

    fun requestAddRail(userId: Int, friendId: Int, myPhone: String, friendPhone: String, distance: Int,
                       alertAddress: String, longitude: String, latitude: String, address: String,
                       ok: () -> Unit, fail: (String) -> Unit) {
        // The map on the right of + wins on a shared key, but none of these keys appear in
        // railParams.
        val params = mapOf("user_id" to userId, "fred_user_id" to friendId, "self_phone" to myPhone,
            "fred_phone" to friendPhone) + railParams(distance, alertAddress, longitude, latitude, address)
        sendAppRequest("railAdd", params, { ok() }, fail)
    }

    fun requestModifyRail(id: Int, userId: Int, friendId: Int, distance: Int, alertAddress: String,
                          longitude: String, latitude: String, address: String,
                          ok: () -> Unit, fail: (String) -> Unit) {
        // Unlike add, an existing entry is picked by id and no phone numbers are sent.
        val params = mapOf("id" to id, "user_id" to userId, "fred_user_id" to friendId) +
                railParams(distance, alertAddress, longitude, latitude, address)
        sendAppRequest("railModify", params, { ok() }, fail)
    }

    fun requestDeleteRail(id: Int, userId: Int, friendId: Int, ok: () -> Unit, fail: (String) -> Unit) {
        sendAppRequest("railDelete", mapOf("id" to id, "user_id" to userId, "fred_user_id" to friendId), { ok() }, fail)
    }

    fun requestRailList(userId: Int, friendId: Int, ok: (List<RailAddressBean>) -> Unit, fail: (String) -> Unit) {
        sendAppRequest("railList", mapOf("user_id" to userId, "fred_user_id" to friendId), {
            // A null answer is read as "[]", so ok gets an empty list rather than a failure.
            ok(Gson().fromJson(it ?: "[]", Array<RailAddressBean>::class.java).toList())
        }, fail)
    }

    private fun railParams(distance: Int, alertAddress: String, longitude: String, latitude: String, address: String) =
        mapOf("distance" to distance, "alert_address" to alertAddress, "longitude" to longitude,
            "latitude" to latitude, "place_str" to address)
}
