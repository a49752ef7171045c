/*
 * Starts Umeng with the manifest's UMENG_APPKEY meta-data and the app's channel, then registers
 * the device for push and logs either the device token or the failure.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import android.content.pm.PackageManager
import com.renlalio.baselibrary.BaseConstant
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent

object PushHelper {

    fun init(context: Context) {
        val appKey = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("UMENG_APPKEY") ?: ""
        UMConfigure.init(context, appKey, BaseConstant.channel, UMConfigure.DEVICE_TYPE_PHONE, "")
        PushAgent.getInstance(context).register(object : PushAgent.RegisterCallback {
            override fun onSuccess(deviceToken: String) {
                // Both callbacks log under the fixed tag given here, not under a class name.
                iLog("deviceToken:$deviceToken", "友盟推送")
            }

            override fun onFailure(code: String, msg: String) {
                eLog("注册失败:$code,$msg", "友盟推送")
            }
        })
    }
}
