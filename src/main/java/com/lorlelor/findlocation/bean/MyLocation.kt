package com.lorlelor.findlocation.bean

/**
 * The last valid fix, kept as JSON by LocationFragment.
 */
data class MyLocation(val latitude: Double, val longitude: Double, val address: String)
