/*
 * Pairs an emergency contact's friend id with their phone.
 */
package com.lorlelor.findlocation.bean

data class UrgentBean(
    val fred_id: Int,
    val fred_phone: String)
