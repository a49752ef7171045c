// Stand-in for the Wayz map SDK's map view (a renderer and a device, which can't be had). A plain
// View that keeps its markers, polylines and camera target, calls its ready listener once it is
// attached, and has no Mapbox renderer behind it (mapboxMap stays null).
package com.wz.location.map.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.wz.location.map.model.LatLng
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.model.Polyline
import com.wz.location.map.model.PolylineOptions

class WZMap @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val mapboxMap: MapboxMap? = null
    val markers = ArrayList<Marker>()
    val polylines = ArrayList<PolylineOptions>()
    var cameraTarget: LatLng? = null
    var markerClickListener: ((Marker?) -> Boolean)? = null
        private set
    private var ready = false
    private var readyListener: (() -> Unit)? = null

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onDestroy() {
        markers.clear()
        polylines.clear()
    }

    fun setMapReadyListener(listener: () -> Unit) {
        readyListener = listener
        if (ready) listener()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!ready) {
            ready = true
            readyListener?.invoke()
        }
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also { markers.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also { polylines.add(options) }

    fun setOnMarkerClickListener(listener: (Marker?) -> Boolean) {
        markerClickListener = listener
    }
}
