package com.lorlelor.findlocation.model

import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.BaseConstant

class MyViewModel : ViewModel() {

    /**
     * The share text (the app's name and its download link) comes from the server.
     */
    fun requestShareLink(doOnFinish: (String) -> Unit, doOnError: (String) -> Unit) {
        val context = BaseConstant.context
        sendAppRequest("shareText", mapOf(
            "user_package" to context.packageName,
            "user_pkg_chn" to context.applicationInfo.loadLabel(context.packageManager)
        ), { if (it.isNullOrEmpty()) doOnError("获取分享链接失败") else doOnFinish(it) }, doOnError)
    }
}
