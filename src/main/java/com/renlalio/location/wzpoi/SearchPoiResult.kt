package com.renlalio.location.wzpoi

/**
 * One place from the place search. geoPoint is "longitude,latitude"; address.content lists the
 * province, the city and the district.
 */
data class SearchPoiResult(val name: String?, val geoPoint: String?, val address: Addr?) {
    data class Addr(val name: String?, val content: List<Item>?)
    data class Item(val name: String?)
}
