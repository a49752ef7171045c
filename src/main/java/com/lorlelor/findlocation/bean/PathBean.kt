/*
 * Holds one recorded location point of a user. `getCreateTime` turns `create_time` into epoch
 * milliseconds, logs the error and returns null if it cannot be parsed.
 */
package com.lorlelor.findlocation.bean

import com.renlalio.baselibrary.utils.eLog
import java.text.SimpleDateFormat
import java.util.Locale

class PathBean(
    val id: Int,
    val user_id: Int,
    val longitude: String,
    val latitude: String,
    val create_time: String
) {
    fun getCreateTime(): Long? {
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(create_time)?.time
        } catch (e: Exception) {
            e.printStackTrace()
            eLog(e.stackTraceToString())
            null
        }
    }
}
