/*
 * Holds one search result's title, coordinates, city and address, plus a mutable flag marking list
 * selection.
 */
package com.lorlelor.findlocation.bean

import com.tencent.tencentmap.mapsdk.maps.model.LatLng

class PoiItemBean(val title: String, val latLng: LatLng, val cityName: String, val address: String) {

    val addressDes: String
        get() = address

    var isCheck: Boolean = false
}
