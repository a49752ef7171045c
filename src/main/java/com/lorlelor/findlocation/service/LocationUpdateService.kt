/*
 * Runs the location client inside a started service and publishes each fix through a LiveData kept
 * in the companion. While a user is logged in, each fix is also posted to the upload endpoint.
 * Callers start the service with startOneSelf and watch fixes with observe. Because the LiveData
 * outlives any one service instance, observers can register before the service starts.
 */
package com.lorlelor.findlocation.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.wayz.location.WzLocation
import com.wayz.location.WzLocationClient

/**
 * Background location: hands each fix of the location client to the observers and uploads it for
 * the logged-in user.
 */
class LocationUpdateService : Service() {

    companion object {
        private val location = MutableLiveData<WzLocation>()

        fun startOneSelf(context: Context) {
            context.startService(Intent(context, LocationUpdateService::class.java))
        }

        fun observe(owner: LifecycleOwner, observer: (WzLocation) -> Unit) {
            // Each call adds another observer, and LiveData drops it when the owner is destroyed.
            location.observe(owner) { observer(it) }
        }
    }

    private var client: WzLocationClient? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated startService reaches this method again, and the check keeps a single client
        // and listener.
        if (client == null) {
            client = WzLocationClient(this).apply {
                setLocationListener { onLocation(it) }
                startLocation()
            }
        }
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY
    }

    private fun onLocation(wzLocation: WzLocation) {
        // The fix is published before the login check, so observers get fixes even when nobody is
        // logged in.
        location.value = wzLocation
        val userId = UserInfo2.userInfo?.user_id ?: return
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/usercenter/app/uploadLocation",
            mapOf(
                "user_id" to userId,
                "longitude" to wzLocation.longitude,
                "latitude" to wzLocation.latitude,
                "address" to wzLocation.address
            ),
            {}, { eLog(it, "位置上传") }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        client?.stopLocation()
    }
}
