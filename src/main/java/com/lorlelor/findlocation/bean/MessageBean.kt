/*
 * Holds one message between two users: a friend request (type 1), an emergency alert (type 2), or
 * plain content (types 3 and 4). The display text depends on the type, on `status` (1, 2 or 3) and
 * on whether the signed-in user is the sender. `agree` and `reject` only change `status` on this
 * object.
 */
package com.lorlelor.findlocation.bean

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import java.text.SimpleDateFormat
import java.util.Locale

class MessageBean {
    var id = 0
    var receive_user_id = 0
        private set
    var sendout_user_id = 0
        private set
    var status = 0
    var type = 0
        private set
    var receive_phone = ""
    var sendout_phone = ""
    val content = ""
    val create_time = ""
    val update_time = ""

    fun getLastUpdateTime(): Long {
        return try {
            // Gives 0 for an empty or malformed `update_time`, using the shared lazy formatter.
            simpleDateFormat.parse(update_time)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    fun isMySelfSend(): Boolean {
        return UserInfo2.getUserInfo()?.user_id == sendout_user_id
    }

    fun getTextContent(): String {
        return when {
            type == 1 -> {
                when (status) {
                    // For an incoming pending request, the wording depends on
                    // `PagerEnum.agreementSwitch` and on whether `BaseConstant.channel` is
                    // "_vivo".
                    1 -> if (isMySelfSend()) "已成功向用户 $receive_phone 发送好友请求，请等待对方同意" else "用户 $sendout_phone 希望添加你为好友，${if (PagerEnum.agreementSwitch && BaseConstant.channel != "_vivo") "是否同意？" else "同意之后你的位置信息将被共享给对方。"}"
                    2 -> if (isMySelfSend()) "用户 $receive_phone 已同意您的好友请求" else "您已同意用户 $sendout_phone 的添加好友请求。"
                    3 -> if (isMySelfSend()) "用户 $receive_phone 已拒绝了您的好友请求" else "您已拒绝了用户 $sendout_phone 的添加好友请求。"
                    else -> ""
                }
            }
            type == 2 -> if (isMySelfSend()) "你已向紧急联系人发出了求助请求。" else "好友 $sendout_phone 需要紧急协助,请尽快联系TA!"
            type == 3 -> content
            // Types 3 and 4 show `content` unchanged, and unknown types show nothing.
            type == 4 -> content
            else -> ""
        }
    }

    fun isUrgent(): Boolean {
        return type == 2
    }

    /**
     * Null for any status outside 1–3.
     */
    fun getStatusResult(): String? {
        return when (status) {
            1 -> "待处理"
            2 -> "已同意"
            3 -> "已拒绝"
            else -> null
        }
    }

    fun isAgree(): Boolean {
        return status == 2
    }

    fun agree() {
        status = 2
    }

    fun reject() {
        status = 3
    }

    companion object {
        private val simpleDateFormat by lazy {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        }
    }
}
