/*
 * Builders for BaseConstant's shared objects: a Handler on the main looper, the build flavor used
 * as the channel, and a Volley queue that newRequestQueue starts on creation.
 */
package com.renlalio.baselibrary

import android.os.Handler
import android.os.Looper
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

fun BaseConstant.createMainHandler(): Handler = Handler(Looper.getMainLooper())

fun BaseConstant.createChannel(): String = com.renlalio.mybase.BuildConfig.FLAVOR

fun BaseConstant.createVolley(): RequestQueue = Volley.newRequestQueue(context)
