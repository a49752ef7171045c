// Stand-in for the Wayz map SDK's initializer (the SDK is a renderer that can't be had): keeps the
// application context, as the SDK's setup does, and nothing more.
package com.wz.location.map.util

import android.content.Context

class WzManager private constructor(val context: Context) {
    companion object {
        private var instance: WzManager? = null

        @JvmStatic
        fun getInstance(context: Context): WzManager =
            instance ?: WzManager(context.applicationContext).also { instance = it }
    }
}
