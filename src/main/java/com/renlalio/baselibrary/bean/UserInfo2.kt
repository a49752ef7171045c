package com.renlalio.baselibrary.bean

import android.provider.Settings
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The logged-in user as the server answers it. The companion keeps it in SPUtil (as JSON) and
 * publishes it to observers; null means nobody is logged in.
 */
class UserInfo2 {
    var user_id: Int = 0
    var user_mobile: String? = null
    /** "yyyy-MM-dd HH:mm:ss", or empty when the user never was a member. */
    var user_vipExpire: String? = null
    /** 1 = lifelong member. */
    var user_forever: Int = 0
    /** End of the free trial in ms, 0 when there is none. */
    var user_trialExpire: Long = 0

    /** user_vipExpire in ms, 0 when there is none. */
    val vipExpire: Long
        get() = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(user_vipExpire ?: "")?.time ?: 0
        } catch (e: Exception) {
            0
        }

    val isPermanentVip: Boolean
        get() = user_forever == 1

    companion object {
        private const val KEY = "user_info2"

        /** The application the live data belongs to: a new one starts from what SPUtil holds. */
        private var app: Any? = null
        private lateinit var data: MutableLiveData<UserInfo2?>

        private fun live(): MutableLiveData<UserInfo2?> {
            if (app !== BaseApplication.context) {
                app = BaseApplication.context
                val json = SPUtil.instance.getString(KEY)
                data = MutableLiveData(if (json.isNullOrEmpty()) null else Gson().fromJson(json, UserInfo2::class.java))
            }
            return data
        }

        @get:JvmName("userInfoProp")
        val userInfo: UserInfo2?
            get() = live().value

        fun getUserInfo(): UserInfo2? = userInfo

        @get:JvmName("isVipProp")
        val isVip: Boolean
            get() = userInfo?.let { it.isPermanentVip || it.vipExpire > System.currentTimeMillis() } ?: false

        fun isVip(): Boolean = isVip

        /** A member, or a trial not yet over. */
        @get:JvmName("isCanUseVipProp")
        val isCanUseVip: Boolean
            get() = isVip || PagerEnum.trialExpireTime() > System.currentTimeMillis()

        fun isCanUseVip(): Boolean = isCanUseVip

        fun observe(owner: LifecycleOwner, observer: (UserInfo2?) -> Unit) {
            live().observe(owner) { observer(it) }
        }

        fun updateUserInfo(json: String) {
            val user = Gson().fromJson(json, UserInfo2::class.java)
            SPUtil.instance.putString(KEY, json)
            live().value = user
        }

        fun logOut() {
            SPUtil.instance.putString(KEY, null)
            live().value = null
        }

        /**
         * Logs this device in (its id and the app fields, as keyLogin and bindMobile send them) and
         * stores the user the server answers: the stored user again when there is one, else the
         * device's own account. Also used to refresh the stored user.
         */
        fun visitorLogin() {
            val context = BaseApplication.context
            val params = mapOf(
                "user_id" to userInfo?.user_id,
                "user_unique" to Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
                "user_version" to BaseConstant.versionName,
                "user_platform" to BaseConstant.channel,
                "user_package" to context.packageName,
                "user_system" to 1,
                "user_pkg_chn" to context.applicationInfo.loadLabel(context.packageManager),
                "user_type" to BaseConstant.user_type
            )
            LocationNetworkUtil.sendPostSecret("http://api.example/usercenter/app/visitorLogin", params, { response ->
                iLog(this, response)
                try {
                    val json = JSONObject(response)
                    if (json.getInt("code") == 200) {
                        updateUserInfo(json.getString("data"))
                    }
                } catch (e: Exception) {
                    iLog(this, e.toString())
                }
            }, { iLog(this, it) })
        }
    }
}
