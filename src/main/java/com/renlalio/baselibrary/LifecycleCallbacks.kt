package com.renlalio.baselibrary

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock

/**
 * Counts the started activities to tell when the app comes back from the background.
 */
class LifecycleCallbacks private constructor() : Application.ActivityLifecycleCallbacks {

    interface AppEnterQuit {
        fun onActivityStarted(activity: Activity)

        /** [time]: ms since the last activity stopped. */
        fun enterForeground(activity: Activity, time: Long)
    }

    private val listeners = LinkedHashSet<AppEnterQuit>()
    private var application: Application? = null
    private var startedCount = 0
    /** elapsedRealtime when the app went to the background, -1 while it never has. */
    private var backgroundSince = -1L

    fun addEnterQuitListener(listener: AppEnterQuit) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        // a new Application (a new process) starts counting afresh
        if (activity.application !== application) {
            application = activity.application
            startedCount = 0
            backgroundSince = -1L
        }
        if (startedCount++ == 0 && backgroundSince >= 0) {
            val away = SystemClock.elapsedRealtime() - backgroundSince
            listeners.toList().forEach { it.enterForeground(activity, away) }
        }
        listeners.toList().forEach { it.onActivityStarted(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity.application === application && startedCount > 0 && --startedCount == 0) {
            backgroundSince = SystemClock.elapsedRealtime()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private val instance = LifecycleCallbacks()

        @JvmStatic
        fun getInstance(): LifecycleCallbacks = instance
    }
}
