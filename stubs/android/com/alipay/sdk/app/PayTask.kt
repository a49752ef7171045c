// Stand-in for the Alipay SDK's PayTask (a billing service that is not served here). No payment
// happens: payV2 answers unpaid (resultStatus 6001, user cancelled) unless a test's own call set
// `answer`. It keeps the last order info it was handed, as the payment platform would see it.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    companion object {
        @JvmStatic
        var answer: Map<String, String>? = null

        @JvmStatic
        var lastOrderInfo: String? = null
    }

    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
        lastOrderInfo = orderInfo
        return answer ?: mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户中途取消")
    }
}
