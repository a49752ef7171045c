/*
 * Stores boolean, long and string settings in the application's private "base_sp" preferences
 * through one shared instance; writes use apply(), which updates memory at once and saves to disk
 * later.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import android.content.SharedPreferences
import com.renlalio.baselibrary.BaseApplication

class SPUtil private constructor() {

    // looked up on each use, so it always belongs to the running application
    private val sp: SharedPreferences
        get() = BaseApplication.context.getSharedPreferences("base_sp", Context.MODE_PRIVATE)

    /**
     * An absent key reads as false.
     */
    fun getBoolean(key: String): Boolean = sp.getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    fun getLong(key: String, def: Long = 0L): Long = sp.getLong(key, def)

    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    /**
     * An absent key reads as null.
     */
    fun getString(key: String): String? = sp.getString(key, null)

    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()

    companion object {
        // Static field for Java callers.
        @JvmField
        val instance = SPUtil()

        fun getInstance() = instance
    }
}
