/*
 * Guards features behind login and membership state read from UserInfo2, and builds a text icon
 * bitmap. With no signed-in user, the guard functions start a login flow instead of running
 * anything. With a user, they run the caller's action, open OpenMemberActivity, or show a notice.
 * toSeeFriendTrack builds its own action and sends it through vipFun, except for the user's own
 * entry. getTextIcon is separate from the guards and draws text on a round gradient background.
 */
package com.renlalio.location

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader

import androidx.activity.ComponentActivity

import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel

/**
 * Returns true only when the lambda ran; false means a login or purchase screen was started
 * instead, so callers can stop their own flow.
 */
fun ComponentActivity.vipFun(function: () -> Unit): Boolean {
    if (UserInfo2.getUserInfo() == null) {
        //登录
        OneClickLogin(this).loginToken
        return false
    } else if (UserInfo2.isCanUseVip) {
        function()
        return true
    } else {
        //开通
        startActivity(Intent(this, OpenMemberActivity::class.java))
        return false
    }
}
fun ComponentActivity.onLoginAction(function: () -> Unit){
    if (UserInfo2.getUserInfo() == null) {
        //登录
        OneClickLogin(this).loginToken
    } else {
        function()
    }
}
/**
 * Unlike vipFun, returns true whenever a user exists, even when a permanent member only gets a
 * toast; false only when login was started.
 */
fun Activity.openVip(): Boolean {
    val userInfo = UserInfo2.getUserInfo()
    if (userInfo == null) {
        //登录
        if (this is ComponentActivity){
            OneClickLogin(this).loginToken
        }else{
            startActivity(Intent(this, PhoneLoginActivity::class.java))
        }
        return false
    } else {
        if (userInfo.isPermanentVip){
            toast("您已经是永久会员")
        }else{
            //开通
            startActivity(Intent(this, OpenMemberActivity::class.java))
        }
        return true
    }
}


fun ComponentActivity.toSeeFriendTrack(userBean: UserBean) {
    // The login check is repeated inside the action because the self branch below skips vipFun's
    // check.
    val action:()->Unit = {
        // 只有登录，并且购买的会员或者被分享者共享了权限才能看到
        val userInfo = UserInfo2.getUserInfo()
        if (userInfo == null) {
            OneClickLogin(this).loginToken
        } else {
            // Even a member is refused when seePermission() on the friend is false, and sees a
            // dialog instead of the track screen.
            if (userBean.seePermission()) {
                val friend = FriendTrackActivity.FriendInfo(
                    userBean.user_id,
                    userBean.remark,
                    userBean.user_mobile,
                    userBean.address,
                    userBean.create_time
                )
                startActivity(
                    FriendTrackActivity.getIntent(
                        this,
                        friend
                    )
                )
            } else {
                AlertDialog.Builder(this)
                    .setMessage("抱歉，您没有权限查看对方的轨迹，请联系对方，允许您查看对方轨迹。")
                    .setPositiveButton("确认") { dialog, which -> }.show()
            }
        }
    }

    // Viewing one's own entry skips the membership gate but still needs a login through the
    // action.
    if (userBean == HomeViewModel.myselfUserBean){
        action()// 自己随便看
    }else{
        this.vipFun {
            action()
        }
    }
}


fun getTextIcon(text: String): Bitmap {
    // Pixel size of the square 36dp bitmap, used for both sides and as the circle's diameter.
    val width = dp2Px(36f)
    val icon = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(icon)
    val bgPaint = Paint()
    bgPaint.setShader(
        LinearGradient(
            0F, 0F, width.toFloat(), width.toFloat(),
            Color.parseColor("#EABD00"), Color.parseColor("#FF5536"), Shader.TileMode.REPEAT
        )
    )

    bgPaint.style = Paint.Style.FILL

    val textPaint = Paint()
    textPaint.setTextSize(dp2Px(15f).toFloat())
    textPaint.setColor(Color.WHITE)
    canvas.save() //保存画布状态，设置旋转角度
    // Rotating 90° clockwise about the centre makes the gradient run from top-right to
    // bottom-left, and restore comes before drawing the text so the text stays upright.
    canvas.rotate(90f, width / 2F, width / 2F)
    canvas.drawCircle(width / 2F, width / 2F, width / 2F, bgPaint)
    canvas.restore() // 绘制完成，恢复

    val rect = Rect()
    textPaint.getTextBounds(text, 0, text.length, rect)
    val textW = rect.width() // 文字的宽度
    // The text is centred with its measured bounds, e.g. width 100 and bounds 40×30 give x 30 and
    // baseline 65.
    canvas.drawText(
        text, width / 2f - textW / 2,
        width / 2f + rect.height() / 2, textPaint
    )
    return icon
}
