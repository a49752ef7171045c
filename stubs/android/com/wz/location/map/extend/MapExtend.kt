// Stand-in for the Wayz map SDK's Kotlin camera extension (the SDK is a renderer that can't be
// had): moves the stand-in map's kept camera target.
package com.wz.location.map.extend

import com.wz.location.map.model.LatLng
import com.wz.location.map.view.WZMap

fun WZMap.kAnimateCamera(longitude: Double, latitude: Double) {
    cameraTarget = LatLng(latitude, longitude)
}
