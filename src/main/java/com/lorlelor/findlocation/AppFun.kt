/*
 * Gates user actions behind login and membership, and adds two small helpers. toSeeFriendTrack,
 * vipFun, onLoginAction and openVip all check UserInfo2.userInfo first and start the one-click
 * login flow when it is null. vipFun then runs its action only when UserInfo2.isCanUseVip,
 * otherwise it opens the membership screen. getTextIcon draws a gradient circle with text into a
 * bitmap. getOaid resolves the device OAID and caches it in a file-level variable, trying the
 * identification library on the "_honor" channel before falling back to the Umeng SDK callback.
 */
package com.lorlelor.findlocation

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import androidx.activity.ComponentActivity
import com.lorlelor.findlocation.activity.FriendTrackActivity
import com.lorlelor.findlocation.activity.OpenMemberActivity
import com.lorlelor.findlocation.activity.PhoneLoginActivity
import com.lorlelor.findlocation.bean.FriendBean
import com.lorlelor.findlocation.model.HomeViewModel
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.listener.OnGetOaidListener
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import lib.comment.AutoServiceManager

fun ComponentActivity.toSeeFriendTrack(
    friendBean: FriendBean
) {
    // Wrapped in a lambda so the same login and permission checks can run either directly or
    // behind the VIP gate.
    val function = {
        if (UserInfo2.userInfo == null) {
            OneClickLogin(this).getLoginToken()
        } else {
            if (friendBean.seePermission()) {
                startActivity(
                    FriendTrackActivity.getIntent(
                        this,
                        FriendTrackActivity.FriendInfo(
                            friendBean.user_id,
                            friendBean.remark,
                            friendBean.user_mobile,
                            friendBean.address,
                            friendBean.create_time
                        )
                    )
                )
            } else {
                // Without permission the user only sees a notice; its button does nothing beyond
                // dismissing the dialog.
                AlertDialog.Builder(this)
                    .setMessage("抱歉，您没有权限查看对方的轨迹，请联系对方，允许您查看对方轨迹。")
                    .setPositiveButton("确认") { dialog, which ->

                    }
                    .show()
            }
        }
    }
    // Viewing one's own track skips the membership check; the comparison uses FriendBean's equals.
    if (friendBean == HomeViewModel.myselfFriendBean) {
        function()
    } else {
        vipFun { function() }
    }
}

/**
 * Returns true only when the action actually ran; false covers both the login redirect and the
 * membership redirect.
 */
fun ComponentActivity.vipFun(action: () -> Unit): Boolean {
    return if (UserInfo2.userInfo == null) {
        OneClickLogin(this).getLoginToken()
        false
    } else {
        if (UserInfo2.isCanUseVip) {
            action()
            true
        } else {
            startActivity(Intent(this, OpenMemberActivity::class.java))
            false
        }
    }
}

fun ComponentActivity.onLoginAction(action: () -> Unit) {
    if (UserInfo2.userInfo == null) {
        OneClickLogin(this).getLoginToken()
    } else {
        action()
    }
}

/**
 * Returns false when no user is logged in and true otherwise, even when the only effect is a toast
 * for permanent members. Activities that are not a ComponentActivity open the phone login screen
 * instead of one-click login.
 */
fun Activity.openVip(): Boolean {
    val userInfo = UserInfo2.userInfo
    return if (userInfo == null) {
        if (this is ComponentActivity) {
            OneClickLogin(this).getLoginToken()
        } else {
            startActivity(
                Intent(
                    this,
                    PhoneLoginActivity::class.java
                ))
        }
        false
    } else {
        if (userInfo.isPermanentVip) {
            toast("您已经是永久会员")
        } else {
            startActivity(Intent(this, OpenMemberActivity::class.java))
        }
        true
    }
}

/**
 * Produces a 36dp square bitmap: a filled circle with a yellow-to-red gradient, with the text
 * drawn on top in white 15dp type.
 */
fun getTextIcon(text: String): Bitmap {
    val size = dp2Px(36f)
    val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val paint = Paint().apply {
        shader = LinearGradient(
            0f, 0f, size.toFloat(), size.toFloat(),
            Color.parseColor("#EABD00"), Color.parseColor("#FF5536"),
            Shader.TileMode.REPEAT
        )
        style = Paint.Style.FILL
    }
    val textPaint = Paint().apply {
        textSize = dp2Px(15f).toFloat()
        color = Color.WHITE
    }
    Canvas(result).apply {
        save()
        // Rotating 90 degrees about the centre turns the top-left-to-bottom-right gradient into
        // one running from top-right to bottom-left; save/restore keeps the rotation away from the
        // text.
        rotate(90f, size / 2f, size / 2f)
        drawCircle(size / 2f, size / 2f, size / 2f, paint)
        restore()
        Rect().apply {
            textPaint.getTextBounds(text, 0, text.length, this)
            // Centres the text using its measured bounds; for example, with a 36px canvas and
            // 20x14 bounds the text starts at x=8 on baseline y=25.
            drawText(text, size / 2f - width() / 2, size / 2f + height() / 2, textPaint)
        }
    }
    return result
}

/**
 * Process-wide cache, mirrored into BaseConstant.oaid; once it is non-null, getOaid returns it
 * without asking any SDK.
 */
private var oaid: String? = null

suspend fun Context.getOaid(): String {
    if (oaid != null) {
        return oaid!!
    }
    // Only the "_honor" channel tries the identification library first; a null result falls
    // through to Umeng.
    if (BaseConstant.channel == "_honor") {
        oaid = AutoServiceManager.getXinTongIdentification()?.getOaid(this)
        BaseConstant.oaid = oaid
    }
    if (oaid != null) {
        return oaid!!
    }
    // Suspends until Umeng's listener fires; the resumed value is not used here because the
    // listener has already stored it in oaid.
    suspendCoroutine<String?> { coroutine ->
        var continuation: Continuation<String?>? = coroutine
        UMConfigure.getOaid(BaseConstant.context, object : OnGetOaidListener {
            override fun onGetOaid(id: String?) {
                this@getOaid.iLog("oaid:${id}")
                oaid = id
                BaseConstant.oaid = oaid
                // resume at most once
                continuation?.resume(id)
                continuation = null
            }
        })
    }

    // Reaching this point on the honor channel means the identification library returned null.
    if (BaseConstant.channel == "_honor") {
        iLog("信通院oaid获取失败，使用友盟的:${oaid}")
    }
    // A null Umeng result yields "unknown", which is not cached, so the next call asks the SDKs
    // again.
    return oaid?:"unknown"
}
