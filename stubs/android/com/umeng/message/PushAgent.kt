// Stand-in for the Umeng push SDK (PushAgent), which cannot load on a JVM. It contacts no push
// server: register answers with a device token derived from the device id (ANDROID_ID).
package com.umeng.message

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.security.MessageDigest

class PushAgent private constructor(private val context: Context) {

    interface RegisterCallback {
        fun onSuccess(deviceToken: String)
        fun onFailure(code: String, msg: String)
    }

    /** Answers [callback] on the main thread. */
    fun register(callback: RegisterCallback) {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        Handler(Looper.getMainLooper()).post {
            if (deviceId.isNullOrEmpty()) {
                callback.onFailure("-1", "no device id")
            } else {
                val digest = MessageDigest.getInstance("SHA-1").digest("${context.packageName}:$deviceId".toByteArray())
                callback.onSuccess(digest.joinToString("") { "%02x".format(it) })
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = PushAgent(context.applicationContext)
    }
}
