/*
 * Renders the account page. An observer on UserInfo2, tied to the view lifecycle, keeps the phone
 * number and the VIP label in line with the current user, and onResume may replace that label with
 * a trial expiry time. initListener wires each row to a statistics event plus navigation, a share
 * request, or a login/logout flow. The userInfo field cached by the observer decides which flow
 * runs.
 */
package com.lorlelor.findlocation.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lorlelor.findlocation.OneClickLogin
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.activity.AccountManagerActivity
import com.lorlelor.findlocation.activity.AppInfoActivity
import com.lorlelor.findlocation.activity.FeedbackActivity
import com.lorlelor.findlocation.activity.QuestionActivity
import com.lorlelor.findlocation.activity.SetPermissionActivity
import com.lorlelor.findlocation.activity.UseTutorialsActivity
import com.lorlelor.findlocation.model.MyViewModel
import com.lorlelor.findlocation.openVip
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import kotlinx.android.synthetic.main.fragment_my.*
import java.text.SimpleDateFormat
import java.util.Locale

class MyFragment : Fragment(R.layout.fragment_my) {

    /**
     * Latest value pushed by the observer; it is null until the first delivery, and the click
     * handlers treat null as logged out.
     */
    private var userInfo: UserInfo2? = null

    /**
     * Scoped to the host activity, so this fragment shares the instance with anything else using
     * that activity's provider.
     */
    private val myViewModel by lazy {
        ViewModelProvider(requireActivity())[MyViewModel::class.java]
    }
    /**
     * Created on the first share tap and then reused; it is not cancelable, so it stays up until
     * one of the two share callbacks dismisses it.
     */
    internal val loadingDialog by lazy {
        LoadingDialog(requireContext())
            .setTitleText("请稍后...")
            .setCancelable(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
        // Bound to viewLifecycleOwner so updates stop touching the synthetic views once the view
        // is destroyed.
        UserInfo2.observe(this.viewLifecycleOwner) {
            userInfo = it
            userName.text = it?.user_mobile ?: "点击登录"
            // Expiry is shown only when the VIP flag is set and a user is present; otherwise the
            // label acts as a shortcut to openHuiy, and the listener removal below clears that
            // shortcut after becoming VIP.
            if (UserInfo2.isVip && it != null) {
                vipValidity.setOnClickListener(null)
                if (it.isPermanentVip) {
                    vipValidity.text = "永久会员"
                } else {
                    vipValidity.text =
                        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(it.vipExpire)
                }
            } else {
                vipValidity.text = "开通vip"
                vipValidity.setOnClickListener {
                    openHuiy.performClick()
                }
            }
        }

        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.pay_btn)
        // INFINITE plus REVERSE makes the pulse run forward and then backward without end, instead
        // of jumping back to its first frame.
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.REVERSE
        liji.startAnimation(animation)
    }


    override fun onResume() {
        super.onResume()
        // For a non-VIP user with an unexpired trial, the label shows the trial end as month-day
        // time and overwrites the observer's text; whichever of the two runs later decides what is
        // shown.
        if (!UserInfo2.isVip && PagerEnum.trialExpireTime() > System.currentTimeMillis()) {
            vipValidity.text =
                SimpleDateFormat(
                    "MM-dd HH:mm:ss",
                    Locale.CHINA
                ).format(PagerEnum.trialExpireTime())
        }
    }

    private fun initListener() {

        // A long press toasts the user id, read from UserInfo2 rather than from the cached field.
        userIcon.setOnLongClickListener {
            toast("ID:${UserInfo2.getUserInfo()?.user_id}")
            true
        }

        openHuiy.setOnClickListener {
            clickStatistics(BaseConstant.s60002_my_open_vip)
            activity?.openVip()
        }


        //分享
        shareFriend.setOnClickListener {
            clickStatistics(BaseConstant.s60004_my_share)
            loadingDialog.show()
            // The first lambda receives the share text and sends it as a plain-text ACTION_SEND
            // intent; the second receives an error message to toast. Both dismiss the loading
            // dialog first.
            myViewModel.requestShareLink({
                loadingDialog.dismiss()
                Intent(Intent.ACTION_SEND).run {
                    putExtra(Intent.EXTRA_TEXT, it)
                    type = "text/plain"
                    startActivity(this)
                }
            }, {
                loadingDialog.dismiss()
                toast(it)
            })
        }

        //Q&A
        question.setOnClickListener {
            clickStatistics(BaseConstant.s60005_my_qa)
            startActivity(Intent(requireContext(), QuestionActivity::class.java))
        }

        //客服
        feedback.setOnClickListener {
            clickStatistics(BaseConstant.s60006_my_customer_service)
            startActivity(Intent(requireContext(), FeedbackActivity::class.java))
        }
        userName.setOnClickListener {
            // Tapping the name behaves exactly like tapping the avatar.
            userIcon.performClick()
        }
        userIcon.setOnClickListener {
            // A non-empty mobile number counts as logged in and leads to a logout confirmation;
            // the return below keeps that path from also starting one-click login.
            if (userInfo?.user_mobile != null && userInfo!!.user_mobile!!.isNotEmpty()) {
                clickStatistics(BaseConstant.s60003_my_exit)
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        UserInfo2.logOut()
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
                return@setOnClickListener
            }
            clickStatistics(BaseConstant.s60001_my_head_login)
            OneClickLogin(requireActivity()).getLoginToken()
        }

        logOut.setOnClickListener {
            // 是否已经登陆
            if (userInfo?.user_mobile != null && userInfo!!.user_mobile!!.isNotEmpty()) {
                clickStatistics(BaseConstant.s60003_my_exit)
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        UserInfo2.logOut()
                        // Unlike the avatar path, this also scrolls the page back to the top after
                        // logging out.
                        scrollView.scrollTo(0, 0)
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            } else {
                toast("您还未登录")
            }
        }


        aboutUs.setOnClickListener {
            startActivity(Intent(requireContext(), AppInfoActivity::class.java))
        }


        myMessage.setOnClickListener {
            startActivity(Intent(requireContext(), AccountManagerActivity::class.java))
        }

        useTutorial.setOnClickListener {
            startActivity(Intent(requireContext(), UseTutorialsActivity::class.java))
        }

        permission.setOnClickListener {
            clickStatistics(BaseConstant.s60007_my_permission_setting)
            startActivity(Intent(requireContext(), SetPermissionActivity::class.java))
        }

    }

}
