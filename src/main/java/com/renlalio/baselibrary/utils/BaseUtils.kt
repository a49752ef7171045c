/*
 * Small helpers for toasts, logging, analytics events, dp conversion, phone numbers, permission
 * prompts and bare dialogs. Most come as a Kotlin extension plus a @JvmName twin, so Java can call
 * them as static functions that take the receiver as the first argument.
 */
package com.renlalio.baselibrary.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.renlalio.baselibrary.BaseConstant
import com.umeng.analytics.MobclickAgent

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

/**
 * A fragment that has no context, because it is not attached, shows nothing.
 */
fun Fragment.toast(msg: String) {
    (context ?: return).toast(msg)
}

@JvmName("toastOf")
fun toast(context: Context, msg: String) = context.toast(msg)

@JvmName("toastOf")
fun toast(fragment: Fragment, msg: String) = fragment.toast(msg)

fun longToast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}

/**
 * The tag defaults to the simple name of the receiver's runtime class.
 */
fun Any.iLog(msg: String, tag: String = javaClass.simpleName) {
    Log.i(tag, msg)
}

@JvmName("iLogOf")
fun iLog(obj: Any, msg: String?, tag: String = obj.javaClass.simpleName) {
    // A null msg is logged as "null".
    Log.i(tag, msg.toString())
}

fun Any.eLog(msg: String, tag: String = javaClass.simpleName) {
    Log.e(tag, msg)
}

@JvmName("eLogOf")
fun eLog(obj: Any, msg: String, tag: String) = obj.eLog(msg, tag)

/** Sends the event to Umeng analytics. */
fun String.clickStatistics() {
    MobclickAgent.onEvent(BaseConstant.context, this)
}

@JvmName("clickStatisticsOf")
fun clickStatistics(event: String) = event.clickStatistics()

/**
 * Adding 0.5 rounds to the nearest pixel: 10f at density 2.75 gives 27.5, plus 0.5 is 28.
 */
fun Float.dp2Px(): Int = (this * BaseConstant.displayMetrics.density + 0.5f).toInt()

@JvmName("dp2PxOf")
fun dp2Px(dp: Float): Int = dp.dp2Px()

/** "+86 138-0013-8000" -> "13800138000" */
fun String.formatPhoneNum(): String = replace(Regex("[\\s-]"), "").replace(Regex("^\\+?86"), "")

@JvmName("formatPhoneNumOf")
fun formatPhoneNum(phone: String): String = phone.formatPhoneNum()

/** Explains why with [msg], then asks for [permissions]; the answer reaches onRequestPermissionsResult with [requestCode]. */
fun Activity.requestPermission(permissions: Array<String>, msg: String, requestCode: Int) {
    // Cancel only closes the box, so no permission request is made and onRequestPermissionsResult
    // is not called.
    AlertDialog.Builder(this)
        .setTitle("权限申请")
        .setMessage(msg)
        .setPositiveButton("去申请") { _, _ -> ActivityCompat.requestPermissions(this, permissions, requestCode) }
        .setNegativeButton("取消", null)
        .show()
}

@JvmName("requestPermissionOf")
fun requestPermission(activity: Activity, permissions: Array<String>, msg: String, requestCode: Int) =
    activity.requestPermission(permissions, msg, requestCode)

private fun plainDialog(context: Context) = Dialog(context).apply {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    // The transparent decor lets only the layout's own background show around the content.
    window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
}

/** A dialog showing [layoutId], not yet shown. */
fun createDialog(context: Context, @LayoutRes layoutId: Int): Dialog = plainDialog(context).apply {
    setContentView(layoutId)
}

/** [block] sets the content and shows the dialog. */
fun Context.showCustomDialog(block: Dialog.() -> Unit) {
    // Nothing is shown unless block calls show.
    plainDialog(this).block()
}

inline fun ViewGroup.forEach_(action: (View) -> Unit) {
    // The range is read from childCount once, before the loop. Because action is inlined, a return
    // inside it leaves the caller.
    for (i in 0 until childCount) action(getChildAt(i))
}
