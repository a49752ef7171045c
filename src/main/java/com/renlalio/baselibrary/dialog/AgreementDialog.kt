/*
 * Shows a bottom-anchored, full-width consent dialog whose message holds two tappable links to the
 * user agreement and privacy policy pages. The companion's showDialog is the entry point: it reads
 * a stored boolean flag and runs the caller's action at once when consent was already given.
 * Otherwise it shows the dialog; accepting stores the flag before running the action, and refusing
 * finishes the host activity.
 */
package com.renlalio.baselibrary.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.utils.SPUtil

class AgreementDialog(context: Context): Dialog(context) {

    /**
     * The content view is set here rather than in onCreate, so the button lookups in
     * setOnPositiveClick and setOnNegativeClick already find their views before show() is called.
     */
    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setContentView(R.layout.dialog_agreement_new)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // loadLabel returns the app's display label as a CharSequence, which is interpolated into
        // the greeting below.
        val appName = context.applicationInfo.loadLabel(context.packageManager)

        val user_service = SpannableString("《用户服务协议》")
        val privacy_policy = SpannableString("《隐私政策》")
        val clickableSpanUserService = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.gotoUserAgreement(context)
            }
        }
        // Both spans cover the whole string, brackets included; EXCLUSIVE_EXCLUSIVE keeps text
        // appended next to it from inheriting the link or the colour.
        user_service.setSpan(clickableSpanUserService, 0, user_service.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        user_service.setSpan(ForegroundColorSpan(Color.BLACK), 0, user_service.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val clickableSpanPrivacyPolicy = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.gotoPrivacyPolicy(context)
            }
        }
        privacy_policy.setSpan(clickableSpanPrivacyPolicy, 0, privacy_policy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacy_policy.setSpan(ForegroundColorSpan(Color.BLACK), 0, privacy_policy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val message = SpannableStringBuilder()
            .append("尊敬的用户欢迎使用“$appName“\n在您使用前请仔细阅读")
            .append(user_service)
            .append("和")
            .append(privacy_policy)
            .append(",包括将严格遵守您同意的各项条款使用您的信息,以便为您提供更好的服务。“温馨提示:根据相关法律和隐私政策规定,定位功能需要双方下载,在线使用且同意授权“\n点击“同意”意味着您以阅读并同意。")
        findViewById<TextView>(R.id.agreementContent).text = message
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan objects,
        // so the links would render but open nothing.
        findViewById<TextView>(R.id.agreementContent).movementMethod = LinkMovementMethod.getInstance()
    }

    fun setOnPositiveClick(unit: (Dialog) -> Unit) {
        findViewById<TextView>(R.id.yes).setOnClickListener {
            unit(this)
        }
    }
    fun setOnNegativeClick(unit: (Dialog) -> Unit) {
        findViewById<TextView>(R.id.no).setOnClickListener {
            unit(this)
        }
    }

    companion object {
        private const val AGREEMENT_KEY = "AGREEMENT_KEY"
        /**
         * A true flag under AGREEMENT_KEY means consent was recorded earlier; in that case no
         * dialog is built and agreementAction runs synchronously.
         */
        fun showDialog(activity: Activity, agreementAction: () -> Unit) {
            if (SPUtil.instance.getBoolean(AGREEMENT_KEY)) {
                agreementAction()
            } else {
                val dialog = AgreementDialog(activity)
                // Non-cancelable, so a back press or an outside touch cannot close it without a
                // choice.
                dialog.setCancelable(false)
                dialog.setOnPositiveClick {
                    it.dismiss()
                    // The flag is written only on acceptance; refusing leaves it unset, so the
                    // dialog appears again on the next call.
                    SPUtil.instance.putBoolean(AGREEMENT_KEY, true)
                    agreementAction()
                }
                dialog.setOnNegativeClick {
                    it.dismiss()
                    activity.finish()
                }
                dialog.show()
            }
        }
    }
}
