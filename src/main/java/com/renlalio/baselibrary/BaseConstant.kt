/*
 * Holds app-wide constants and shared resources in a single object. The s-prefixed strings are
 * event names passed to clickStatistics; each value is its constant's name without the leading s.
 * The remaining properties expose the application context, display metrics, a main-thread handler,
 * a channel name and a Volley request queue. Const values are inlined where they are used, so only
 * the non-const members cause the object to initialize. context and displayMetrics are read during
 * that initialization, so BaseApplication.context must already be set.
 */
package com.renlalio.baselibrary

import android.app.Application
import android.os.Handler
import android.util.DisplayMetrics
import com.android.volley.RequestQueue

object BaseConstant {

    const val email = "contact@mail.example"
    const val companyName = "Example Corp"
    const val user_type = 6

    var oaid: String? = null

    /**
     * Login-flow events. The numeric prefix alone does not identify an event, because the payment
     * group below reuses 10000 to 10010.
     */
    const val s10000_goto_login = "10000_goto_login"
    const val s10001_quick_loginview_alert = "10001_quick_loginview_alert"
    const val s10002_quick_login_success = "10002_quick_login_success"
    const val s10003_sms_loginview_click = "10003_sms_loginview_click"
    const val s10004_sms_loginview_click = "10004_sms_loginview_click"
    const val s10005_get_sms_code_click = "10005_get_sms_code_click"
    const val s10006_get_sms_code_success = "10006_get_sms_code_success"
    const val s10007_get_sms_code_failed = "10007_get_sms_code_failed"
    const val s10008_sms_login_click = "10008_sms_login_click"
    const val s10009_sms_login_success = "10009_sms_login_success"
    const val s10010_sms_login_failed = "10010_sms_login_failed"

    /**
     * Payment-flow events, sent from the WeChat Pay callback among others.
     */
    const val s10000_pay_page = "10000_pay_page"
    const val s10002_select_wechatpay = "10002_select_wechatpay"
    const val s10003_wechatpay_success = "10003_wechatpay_success"
    const val s10004_wechatpay_fail = "10004_wechatpay_fail"
    const val s10005_wechatpay_cancel = "10005_wechatpay_cancel"
    const val s10006_select_alipay = "10006_select_alipay"
    const val s10007_alipay_success = "10007_alipay_success"
    const val s10008_alipay_fail = "10008_alipay_fail"
    const val s10009_cancel_alipay = "10009_cancel_alipay"
    const val s10010_on_trial = "10010_on_trial"

    const val s10011_sms_quick_login_click = "10011_sms_quick_login_click"


    /**
     * Friend-management events; the groups below use 21xxx for locations, 30xxx for purchases,
     * 40xxx for the map, 50xxx for urgent help and 60xxx for the profile page.
     */
    const val s20001_addfriends = "20001_addfriends"
    const val s20002_friend_phonenum_click = "20002_friend_phonenum_click"
    const val s20003_friend_track = "20003_friend_track"
    const val s20004_manage_click = "20004_manage_click"
    const val s20005_track = "20005_track"
    const val s20006_delete_friend = "20006_delete_friend"
    const val s20007_edit_remarks = "20007_edit_remarks"
    const val s20008_delete_blacklist = "20008_delete_blacklist"
    const val s20009_add_blacklist = "20009_add_blacklist"


    const val s21001_location_addlocation = "21001_location_addlocation"
    const val s21002_importaddressbook = "21002_importaddressbook"


    const val s30001_click_12months = "30001_click_12months"
    const val s30002_click_6months = "30002_click_6months"
    const val s30003_click_1months = "30003_click_1months"
    const val s30004_click_permanent = "30004_click_permanent"
    const val s30005_wechatpay_click = "30005_wechatpay_click"
    const val s30006_alipay_click = "30006_alipay_click"
    const val s30007_paysuccess = "30007_paysuccess"
    const val s30008_paycancel = "30008_paycancel"
    const val s30009_payerror = "30009_payerror"
    const val s30010_callback = "30010_callback"
    const val s30011_callback_exit = "30011_callback_exit"
    const val s30012_callback_opening = "30012_callback_opening"


    const val s40001_map_track = "40001_map_track"
    const val s40002_map_addfriend = "40002_map_addfriend"


    const val s50001_urgent_button_click = "50001_urgent_button_click"
    const val s50002_urgent_add = "50002_urgent_add"

    const val s50003_address = "50003_address"
    const val s50004_help = "50004_help"


    const val s60001_my_head_login = "60001_my_head_login"
    const val s60002_my_open_vip = "60002_my_open_vip"
    const val s60003_my_exit = "60003_my_exit"
    const val s60004_my_share = "60004_my_share"
    const val s60005_my_qa = "60005_my_qa"
    const val s60006_my_customer_service = "60006_my_customer_service"

    const val s60007_my_permission_setting = "60007_my_permission_setting"

    const val s60008_my_privacy_policy = "60008_my_privacy_policy"

    const val s60009_my_log_off = "60009_my_log_off"

    const val s99999_activation = "99999_activation"

    /**
     * 资源
     */

    val mainHandler: Handler by lazy {
        // Created once on first read through createMainHandler; Kotlin's default lazy is
        // synchronized, so concurrent first reads share one instance.
        this.createMainHandler()
    }

    /**
     * Captured when the object initializes; if BaseApplication.context is not yet available, that
     * initialization fails.
     */
    val context: Application = BaseApplication.context

    /**
     * Taken from the application resources once, at object initialization.
     */
    val displayMetrics: DisplayMetrics = context.resources.displayMetrics

    val channel: String by lazy {
        // Computed once by createChannel on first read and then reused.
        this.createChannel()
    }

    val volley: RequestQueue by lazy {
        // A single request queue shared by every caller, built on first use.
        this.createVolley()
    }

    val versionName: String
        get() {
            val packageManager = context.packageManager
            return packageManager.getPackageInfo(context.packageName, 0).versionName
        }


}
