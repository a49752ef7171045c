/*
 * Extends the AMap search PoiItem with mutable label styling, a background drawable and text
 * color, which start as the first label with white text.
 */
package com.renlalio.location.amap

import android.graphics.Color
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.renlalio.location.R

class MyPoiItem(
    poiId: String, latLonPoint: LatLonPoint, title: String, snippet: String
) : PoiItem(poiId, latLonPoint, title, snippet) {
    var backgroundRes = R.drawable.ic_label_1
    var textColor = Color.WHITE
}
