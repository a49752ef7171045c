/*
 * Holds one friendship between a host user and a guest user, seen from the signed-in user, whose
 * id `userId` reads from `UserInfo2` on each access. The remark and permission members compare
 * that id with `host_user_id`: when they differ, including when no user is signed in, the current
 * user counts as the guest and the guest-side fields are used. `address` reads `place_str` first,
 * which may hold JSON that is parsed once into a cache, and falls back to reverse-geocoding the
 * coordinate strings. Equality and hashing cover the stored fields but not the parse cache.
 */
package com.lorlelor.findlocation.bean

import android.location.Geocoder
import com.lorlelor.findlocation.model.HomeViewModel
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import org.json.JSONObject

class FriendBean {

    var id = 0
    private var host_user_id = 0
    private var guest_user_id = 0
    private var host_remark_guest = ""
    private var guest_remark_host = ""
    var user_mobile = ""
    var longitude = "0"
    var latitude = "0"
    var create_time = ""
    var host_look_guest = 0
    var guest_look_host = 0
    var user_id = 0
    /**
     * Reads and writes the remark the current user keeps for the other party. Reads fall back to
     * `user_mobile` when that remark is empty.
     */
    var remark: String
        get() {
            val remark = if (userId != host_user_id) guest_remark_host else host_remark_guest
            return if (remark.isEmpty()) user_mobile else remark
        }
        set(value) {
            if (userId != host_user_id) guest_remark_host = value else host_remark_guest = value
        }

    /**
     * Same side as `remark`, but gives null instead of the mobile number when no remark is set.
     */
    val realRemark: String?
        get() = (if (userId != host_user_id) guest_remark_host else host_remark_guest).let {
            if (it.isEmpty()) null else it
        }
    /**
     * Geocoding runs only when `place_str` is null. A blank `place_str` is returned as is, so the
     * result can be blank rather than the placeholder.
     */
    val address: String
        get() = if (place_str =="未知") "未知" else place_str ?: toAddress(latitude, longitude) ?: "未知"

    // A value starting with '{' is a JSON object whose "address_key" holds the address; it is parsed once and cached.
    var place_str: String? = null
        get() {
            // Branch order matters: once parsed, the cached value is returned without looking at
            // `field` again.
            return when {
                field.isNullOrBlank() -> field
                isAnalysisAddress -> cachedAddress
                field!![0] != '{' -> field
                else -> {
                    val parsed = try {
                        // Set before parsing, so a failed parse also caches its fallback and is
                        // not retried.
                        isAnalysisAddress = true
                        JSONObject(field!!).getString("address_key")
                    } catch (e: Exception) {
                        // `field` is non-null here, so the raw text itself becomes the cached
                        // address.
                        field ?: "未知"
                    }
                    cachedAddress = parsed
                    parsed
                }
            }
        }

    private var isAnalysisAddress = false
    private var cachedAddress = ""

    /**
     * True when the current user may view the other party's location. The guest reads
     * `guest_look_host` and the host reads `host_look_guest`. The bean equal to
     * `HomeViewModel.myselfFriendBean` always passes.
     */
    fun seePermission(): Boolean {
        if (this == HomeViewModel.myselfFriendBean) return true
        return if (userId != host_user_id) guest_look_host == 1 else host_look_guest == 1
    }

    /**
     * The reverse of `seePermission`: whether the other party may view the current user.
     */
    fun friendHavePermission(): Boolean {
        return (if (userId != host_user_id) host_look_guest else guest_look_host) == 1
    }

    // Permission values: 1 = allowed, 2 = denied.
    fun permissionToInt(have: Boolean): Int = if (have) 1 else 2

    /**
     * Changes the friend's flag only when it disagrees with `have`. `look % 2 + 1` swaps 1 and 2.
     * A flag of 0 with `have = true` becomes 1, and with `have = false` it stays 0.
     */
    fun setFriendPermission(have: Boolean) {
        var look = if (userId != host_user_id) host_look_guest else guest_look_host
        if (have xor (look == 1)) {
            look = look % 2 + 1
            if (userId != host_user_id) host_look_guest = look else guest_look_host = look
        }
    }

    fun isOneSelf(): Boolean {
        // False whenever no user is signed in, because `userId` is then null.
        return userId == user_id
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as FriendBean

        if (id != other.id) return false
        if (user_id != other.user_id) return false
        if (host_user_id != other.host_user_id) return false
        if (guest_user_id != other.guest_user_id) return false
        if (host_remark_guest != other.host_remark_guest) return false
        if (guest_remark_host != other.guest_remark_host) return false
        if (user_mobile != other.user_mobile) return false
        if (longitude != other.longitude) return false
        if (latitude != other.latitude) return false
        if (create_time != other.create_time) return false
        if (host_look_guest != other.host_look_guest) return false
        if (guest_look_host != other.guest_look_host) return false
        // Compares through the getter, so this may trigger JSON parsing and compares the parsed
        // address.
        if (place_str != other.place_str) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + user_id
        result = 31 * result + host_user_id
        result = 31 * result + guest_user_id
        result = 31 * result + host_remark_guest.hashCode()
        result = 31 * result + guest_remark_host.hashCode()
        result = 31 * result + user_mobile.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + create_time.hashCode()
        result = 31 * result + host_look_guest
        result = 31 * result + guest_look_host
        result = 31 * result + (place_str?.hashCode() ?: 0)
        return result
    }


    companion object {
        /**
         * Returns the first address line of the first geocoder match. Returns null for non-numeric
         * strings, no match, or any geocoder exception. The default "0"/"0" coordinates are still
         * geocoded as 0.0, 0.0.
         */
        fun toAddress(latitude: String, longitude: String): String? {
            try {
                val lat = latitude.toDouble()
                val lon = longitude.toDouble()
                return Geocoder(BaseConstant.context)
                        .getFromLocation(lat, lon, 1)
                        ?.firstOrNull()?.getAddressLine(0)
            } catch (e: Exception) {
                // Unparsable coordinates or geocoder failure: no address
            }
            return null
        }

        val userId: Int?
            get() {
                return UserInfo2.getUserInfo()?.user_id
            }
    }
}
