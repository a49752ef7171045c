// Stand-in for the Aliyun one-click login SDK (a carrier sign-in service that can't be had here).
// It answers a token for the phone number the device reports (TelephonyManager.getLine1Number),
// "phone:<number>", which stubs/server's keyLogin turns back into the number; with no number it
// fails.
package com.aliyun.onelogin

import android.content.Context
import android.telephony.TelephonyManager

object OneLoginClient {
    /** Calls back with (token, null), or (null, reason) when there is no number to sign in with. */
    fun getToken(context: Context, callback: (token: String?, error: String?) -> Unit) {
        val number = try {
            context.applicationContext.getSystemService(TelephonyManager::class.java)?.line1Number
        } catch (e: SecurityException) {
            null
        }
        if (number.isNullOrBlank()) callback(null, "no phone number") else callback("phone:$number", null)
    }
}
