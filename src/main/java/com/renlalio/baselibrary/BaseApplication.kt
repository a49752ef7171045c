package com.renlalio.baselibrary

import android.app.Application

open class BaseApplication : Application() {

    companion object {
        lateinit var context: Application
    }

    override fun onCreate() {
        // BaseConstant reads this when it first initializes, so it is set before anything else.
        context = this
        super.onCreate()
    }
}
