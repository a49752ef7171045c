// Stand-in for the Wayz map SDK's model classes (LatLng, MarkerOptions, Marker, PolylineOptions,
// Polyline).
// The SDK is a renderer and can't be had; these plain holders let the app's code run and tests read
// what was put on the map.
package com.wz.location.map.model

import android.graphics.Bitmap
import com.wz.location.map.view.WZMap

data class LatLng(val latitude: Double, val longitude: Double)

class MarkerOptions {
    var title: String? = null
        private set
    var position: LatLng? = null
        private set
    var icon: Bitmap? = null
        private set

    fun title(title: String?) = apply { this.title = title }
    fun position(position: LatLng) = apply { this.position = position }
    fun icon(icon: Bitmap?) = apply { this.icon = icon }
}

class Marker(private val map: WZMap, val options: MarkerOptions) {
    var isInfoWindowShown = false
        private set

    fun showInfoWindow() { isInfoWindowShown = true }
    fun hideInfoWindow() { isInfoWindowShown = false }
    fun remove() { map.markers.remove(this) }
}

class PolylineOptions {
    val points = ArrayList<LatLng>()
    var color = 0
        private set
    var width = 0f
        private set

    fun addAll(points: List<LatLng>) = apply { this.points.addAll(points) }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}

class Polyline(private val map: WZMap, val options: PolylineOptions) {
    fun remove() { map.polylines.remove(options) }
}
