package com.renlalio.baselibrary.bean

/**
 * One order request for the payment endpoints. body carries plan and user as
 * name_level_userId_channel_payType_stamp_userType, which the server parses.
 */
data class PayBean2(
    val body: String,
    val total_amount: Float,
    val subject: String,
    val package_name: String,
    val app_name: String,
    val quantity: Int,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "body" to body, "total_amount" to total_amount, "subject" to subject,
        "package_name" to package_name, "app_name" to app_name, "quantity" to quantity
    )
}
