/*
 * Sets up the process at startup: after base setup it loads the identification library, registers
 * the shared activity lifecycle callbacks and logs in as a visitor, then installs a crash handler.
 * For each uncaught throwable, that handler logs the stack trace and appends it to a per-day text
 * file in the external cache directory. It then passes the crash on to the previously installed
 * handler, so the default crash behaviour still follows.
 */
package com.lorlelor.findlocation

import android.app.Application
import com.lorlelor.findlocation.dialog.EnterAppPayDialogUtil
import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.eLog
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import lib.comment.AutoServiceManager

class AppApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        AutoServiceManager.getXinTongIdentification()?.loadLibrary()
        registerActivityLifecycleCallbacks(LifecycleCallbacks.getInstance())
        UserInfo2.visitorLogin()
        // Captured before it is replaced so the new handler can chain to it; it may be null.
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        val context: Application = this
        Thread.setDefaultUncaughtExceptionHandler{t: Thread?, e: Throwable ->
            val content = e.stackTraceToString()
            context.eLog(content, "闪退")
            val sdf = SimpleDateFormat("yyyy_MM_dd_", Locale.CHINA)
            File(context.externalCacheDir, sdf.format(System.currentTimeMillis()) + "错误日志.txt").also {
                FileOutputStream(it, true).use { outputStream ->
                    outputStream.write("${content}\n\n".toByteArray())
                }
            }
            defaultUncaughtExceptionHandler?.uncaughtException(t, e)
        }
        EnterAppPayDialogUtil.init()
    }
}
