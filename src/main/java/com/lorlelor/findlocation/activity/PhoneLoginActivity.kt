/*
 * Phone-number login screen that sends an SMS code and then logs in with it. onCreate builds the
 * clickable agreement line, watches UserInfo2 and calls initListener, which wires the consent
 * toggle and both buttons. The protocol row's selected state acts as the consent checkbox that the
 * login button checks first. Both requests go through LoginViewModel: the loading dialog is shown
 * before each one and dismissed in its success and failure callbacks. After a code is sent, a
 * background thread counts down on the code button while login success finishes the activity.
 */
package com.lorlelor.findlocation.activity

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.getOaid
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import kotlin.concurrent.thread
import kotlinx.coroutines.launch

class PhoneLoginActivity : AppCompatActivity(R.layout.activity_phone_number_login_base_new) {
    private val loginViewModel by lazy {
        ViewModelProvider(this)[LoginViewModel::class.java]
    }
    /**
     * Read once when the activity is constructed; a null id is sent to getVerifyCode as an empty
     * string.
     */
    private val userId = UserInfo2.getUserInfo()?.user_id
    /**
     * Lazy, so the dialog is only created the first time a request shows it.
     */
    private val loadingDialog by lazy {
        LoadingDialog(this).apply { setTitleText("请稍后...") }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any non-null user info that arrives after the screen opened closes it, whether it comes
        // from the login below or from elsewhere. Null updates are ignored, and so is the user
        // (this device's visitor account) already stored when it opened.
        val shownUserInfo = UserInfo2.getUserInfo()
        UserInfo2.observe(this) {
            // The check uses reference inequality, so even an equal but newly stored object counts
            // as new user info.
            if (it != null && it !== shownUserInfo) {
                finish()
            }
        }
        // Assembled in order: plain prefix, clickable user agreement title, joining word,
        // clickable privacy policy title.
        val spannableStringBuilder = SpannableStringBuilder()
        val userAgreementSpan = SpannableString("《用户协议》").apply {
            setSpan(
                object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // 在此处理用户协议链接点击事件
                        WebViewActivity.gotoUserAgreement(this@PhoneLoginActivity)
                    }
                },
                0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        val privacyPolicySpan = SpannableString("《隐私政策》").apply {
            setSpan(
                object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // 在此处理隐私政策链接点击事件
                        WebViewActivity.gotoPrivacyPolicy(this@PhoneLoginActivity)
                    }
                },
                0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // The colour span covers the same full range as the click span, so the whole bracketed
        // title is tinted and tappable.
        userAgreementSpan.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF285FF5")),
            0, userAgreementSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacyPolicySpan.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF285FF5")),
            0, privacyPolicySpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.agreement).text = spannableStringBuilder
            .append(SpannableString("登录即同意"))
            .append(userAgreementSpan)
            .append("和")
            .append(privacyPolicySpan)
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpans, and
        // the two links would not open.
        findViewById<TextView>(R.id.agreement).movementMethod = LinkMovementMethod.getInstance()
        initListener()
    }

    private fun initListener() {
        // Consent starts preselected from PagerEnum.getAgreementSwitch(), except on the "_huawei"
        // channel, where it always starts unselected and the user must tap it.
        findViewById<LinearLayout>(R.id.protocol).isSelected =
            if (BaseConstant.channel == "_huawei") false else PagerEnum.getAgreementSwitch()
        findViewById<LinearLayout>(R.id.protocol).setOnClickListener {
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.getVerifyCode).setOnClickListener {
            val inputPhoneNumber = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            // Only the length is checked, so any 11-character text passes and a 10-digit entry
            // gets the toast. Sending a code does not require consent; only login does.
            if (inputPhoneNumber.length != 11) {
                toast(this, "请输入11位的手机号")
                return@setOnClickListener
            }
            // Disabled before the request so repeated taps cannot send again. Failure re-enables
            // it at once, success only after the countdown.
            findViewById<TextView>(R.id.getVerifyCode).isEnabled = false
            loadingDialog.show()
            clickStatistics(BaseConstant.s10005_get_sms_code_click)
            loginViewModel.getVerifyCode(userId?.toString() ?: "",
                inputPhoneNumber,
                {
                    toast(this, "验证码已成功发送到你的手机上")
                    clickStatistics(BaseConstant.s10006_get_sms_code_success)
                    loadingDialog.dismiss()
                    // 启动新的线程执行60秒倒计时
                    thread {
                        // 倒计时60秒
                        for (i in 60 downTo 1) {
                            // A closed screen ends the countdown, so the thread lets it go.
                            if (isDestroyed) return@thread
                            // The loop runs for i from 60 down to 1, so the label goes from "60s…"
                            // to "1s…" over about 60 seconds. Each update is posted to the UI
                            // thread because views cannot be touched from this thread.
                            runOnUiThread {
                                findViewById<TextView>(R.id.getVerifyCode).text = "${i}s后重新获取"
                            }
                            Thread.sleep(1000) // 线程暂停1秒钟
                        }
                        // 倒计时结束，修改获取验证码按钮状态
                        runOnUiThread {
                            // Only reached if the loop ran to the end. An early return on a
                            // destroyed activity skips this reset.
                            findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                            findViewById<TextView>(R.id.getVerifyCode).text = "获取验证码"
                        }
                    }
                },
                {
                    clickStatistics(BaseConstant.s10007_get_sms_code_failed)
                    loadingDialog.dismiss()
                    // No countdown on failure: the button is usable again as soon as the error
                    // toast appears.
                    findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                    toast(this, "验证码发送失败，$it")
                }
            )
        }
        findViewById<TextView>(R.id.toLogin).setOnClickListener {
            // The checks run in order (consent, number length, code), so only the first failing
            // one shows its toast.
            if (!findViewById<LinearLayout>(R.id.protocol).isSelected) {
                toast(this, "请先同意用户协议")
                return@setOnClickListener
            }
            val inputPhoneNumber = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            if (inputPhoneNumber.length != 11) {
                toast(this, "请输入11位的手机号")
                return@setOnClickListener
            }
            val inputVerifyCode = findViewById<EditText>(R.id.inputVerifyCode).text.toString()
            // isBlank rejects empty or whitespace-only input; the code's length and content are
            // left to the server.
            if (inputVerifyCode.isBlank()) {
                toast(this, "请输入验证码")
                return@setOnClickListener
            }
            loadingDialog.show()
            clickStatistics(BaseConstant.s10008_sms_login_click)
            // Launched in lifecycleScope, so the coroutine is tied to this activity's lifecycle.
            lifecycleScope.launch {
                loginViewModel.phoneLogin(inputPhoneNumber, inputVerifyCode, getOaid(), {
                    clickStatistics(BaseConstant.s10009_sms_login_success)
                    loadingDialog.dismiss()
                    this@PhoneLoginActivity.finish()
                }, {
                    clickStatistics(BaseConstant.s10010_sms_login_failed)
                    loadingDialog.dismiss()
                    // The failure message from the view model is shown as-is, with no prefix.
                    toast(this@PhoneLoginActivity, it)
                })

            }
        }
    }

}
