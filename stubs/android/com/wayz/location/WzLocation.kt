// Stand-in for the Wayz location SDK (a device service that can't be had): MapsInitializer keeps the
// privacy answers, WzLocation is one fix, and WzLocationClient hands on the platform
// LocationManager's GPS and network fixes as WzLocation, with the address and city from Geocoder.
package com.wayz.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object MapsInitializer {
    var privacyShown = false
        private set
    var privacyAgreed = false
        private set

    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
        privacyShown = isContains && isShow
    }

    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
        privacyAgreed = isAgree
    }
}

class WzLocation(
    val latitude: Double,
    val longitude: Double,
    val address: String?,
    val city: String?
)

class WzLocationClient(context: Context) {
    private val context = context.applicationContext
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val geocodeExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: ((WzLocation) -> Unit)? = null

    private val platformListener = LocationListener { location -> if (!geocodeExecutor.isShutdown) geocode(location) }

    fun setLocationListener(listener: (WzLocation) -> Unit) {
        this.listener = listener
    }

    /** Listens to the GPS and network providers that exist; without permission it gets nothing. */
    @SuppressLint("MissingPermission")
    fun startLocation() {
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in locationManager.allProviders }
            .forEach {
                try {
                    locationManager.requestLocationUpdates(it, 2000L, 0f, platformListener, Looper.getMainLooper())
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
            }
    }

    fun stopLocation() {
        locationManager.removeUpdates(platformListener)
        geocodeExecutor.shutdown()
    }

    private fun geocode(location: Location) {
        geocodeExecutor.execute {
            val address = try {
                Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
            } catch (e: Exception) {
                null
            }
            val fix = WzLocation(
                location.latitude, location.longitude, address?.getAddressLine(0),
                address?.locality ?: address?.adminArea
            )
            mainHandler.post { listener?.invoke(fix) }
        }
    }
}
