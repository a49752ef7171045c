/*
 * Lets a user choose a VIP plan and pay for it, and tries to keep them on the page when they
 * leave. The plan list is loaded by the view model into `vipList`, which feeds `VipItemAdapter`,
 * and the adapter's `currentIndex` decides which plan `startPay` charges. A 180-second discount
 * window has its start time stored through `SPUtil`; while it runs, plan prices drop by 5%, and it
 * drives the countdown dialog that `finish` can show. `finish` is overridden: until `isAsk` is set
 * by a payment success, a trial that ends the page or a retention dialog, it shows a dialog
 * instead of closing. Coroutines come from `MainScope` and are cancelled in `onDestroy`.
 */
package com.lorlelor.findlocation.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.dialog.AskConfirmDialog
import com.lorlelor.findlocation.dialog.PayTipDialog
import com.lorlelor.findlocation.model.LakalaPay
import com.lorlelor.findlocation.model.OpenMemberViewModel
import com.lorlelor.findlocation.model.OpenMemberViewModel.WeChatType
import com.lorlelor.findlocation.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.createDialog
import com.renlalio.baselibrary.utils.forEach_
import com.renlalio.baselibrary.utils.toast
import java.text.NumberFormat
import kotlinx.android.synthetic.main.activity_open_member_new.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Launched coroutines run on the main dispatcher of `MainScope`, so they can update views
 * directly, and `onDestroy` cancels all of them together.
 */
class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_member_new),
    CoroutineScope by MainScope() {
    private var currentInfo: UserInfo2? = null
    /**
     * Starts as Alipay; later changes go through `setPayType`, and `startPay` reads it to choose
     * the payment route.
     */
    private var payType: PayType = PayType.ali
    /**
     * Deselects both payment buttons before selecting the one for `t`, so exactly one looks
     * chosen; the `?.` skips a button view that is null.
     */
    private fun setPayType(t: PayType) {
        payType = t
        listOf(wechat, alipay).forEach { it?.isSelected = false }
        when (t) {
            PayType.ali -> alipay
            PayType.wx -> wechat
        }?.isSelected = true
    }

    /**
     * Seeded with one default plan, so the adapter has an item and `startPay` can index
     * `vipList.value!!` before `getList` returns; a successful load replaces the whole list.
     */
    private val vipList = MutableLiveData<List<VipList>>(listOf(VipList()))

    /**
     * One purchasable plan; the defaults describe a level-4 plan whose `expire` of 36500 is used
     * as a day count when the adapter computes the per-day price.
     */
    class VipList(
        now_price: Float = 78f,
        var original_price: Float = 98f,
        var id: Int = 4,
        var name: String = "VIP",
        var describe: String = "终身",
        var expire: Int = 365 * 100,
        var level: Int = 4,
    ) {
        // The getter applies the 5% discount only while `isRunDiscount` is true, then rounds to at
        // most two decimals by formatting and parsing back; e.g. 98 becomes 93.1 during the window
        // and stays 98 outside it.
        var now_price: Float = now_price
            get() {
                val floatVal =
                    if ((arrayOf("13800000000", "13900000000").contains(
                            UserInfo2.userInfo?.user_mobile
                        ))
                    ) {
                        (if (!isRunDiscount()) field else (field * 0.95f))
                    } else
                        (if (!isRunDiscount()) field else (field * 0.95f))
                return NumberFormat.getNumberInstance().apply {
                    maximumFractionDigits = 2
                }.format(floatVal).toFloat()
            }
    }

    private val adapter by lazy { VipItemAdapter() }
    private val viewModel by lazy {
        ViewModelProvider(this).get(OpenMemberViewModel::class.java)
    }

    private var lakalaPay: LakalaPay<UserInfo2>? = null
    private var isAsk = false
    /**
     * Builds the payment helper lazily and caches it; with no logged-in user it returns null and
     * caches nothing, so a later call can try again once a user exists.
     */
    private fun getLakalaPay(): LakalaPay<UserInfo2>? {
        if (lakalaPay != null) {
            return lakalaPay
        }
        val userInfo = UserInfo2.userInfo
        return if (userInfo == null) {
            lakalaPay = null
            null
        } else {
            LakalaPay(this, userInfo).also {
                lakalaPay = it
                // A successful payment sets `isAsk` before showing the success dialog, so the
                // overridden `finish` no longer intercepts the exit.
                it.setPaySuccessCall {
                    isAsk = true
                    successDialog.show()
                }
            }
        }
    }

    /**
     * Not cancelable, so the user cannot dismiss it while the plans load; `getList` dismisses it
     * on both success and failure.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this).apply {
            setCancelable(false)
            setTitleText("请稍后...")
        }
    }
    /**
     * Full-width dialog with a transparent, unpadded window; its OK button calls `super.finish`,
     * which closes the page without the retention logic in the overridden `finish`.
     */
    private val successDialog by lazy {
        Dialog(this).apply {
            window?.decorView?.run {
                setPadding(0, 0, 0, 0)
                setBackgroundColor(Color.TRANSPARENT)
            }
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setContentView(R.layout.dialog_pay_success)
            findViewById<View>(R.id.ok).setOnClickListener { super.finish() }
        }
    }

    /**
     * One clickable span that opens the membership agreement in `WebViewActivity`; the page
     * address is built from this app's package name and label. The same instance is appended to
     * both agreement texts.
     */
    private val fuwu by lazy {
        SpannableString("《会员服务协议》").apply {
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.gotoH5(
                        this@OpenMemberActivity,
                        "http://privacy.example/privacy_policy/aaa_jianbao/${packageName}/pay_protocol.html?appName=${packageManager.getApplicationLabel(applicationInfo)}&companyName=ExampleCorp&email=contact@mail.example"
                    )
                }
            }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Shown by `startPay` when the agreement box is visible but unticked. Confirming ticks
     * `payAgreement` and calls `startPay` again, which then passes the agreement check.
     */
    private val askConfirmDialog by lazy {
        this.let { activity ->
            AskConfirmDialog(this).setTitleText("提示")
                .setMsg(SpannedString(SpannableStringBuilder().apply {
                    append("同意")
                    val mColor = ForegroundColorSpan(Color.parseColor("#FF338BFF"))
                    // `cs` is taken before `fuwu` is appended, so the colour span covers only the
                    // agreement title and not the surrounding words.
                    val cs = this.length
                    append(fuwu)
                    setSpan(mColor, cs, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    append("并继续?")
                }))
                .setConfirmText("继续") {
                    activity.payAgreement.setSelected(true)
                    startPay()
                }.setCancelText("取消") { }
                .apply { contentTextView.movementMethod = LinkMovementMethod.getInstance() }
        }
    }
    /**
     * Offered from `finish` while a discount is available. Closing it calls `act.finish`, which
     * exits for real because showing the dialog already set `isAsk`; the pay button starts payment
     * for the selected plan.
     */
    private val discountDialog: Dialog by lazy {
        this.let { act ->
            createDialog(this, R.layout.dialog_discount).also { dia ->
                dia.findViewById<ImageView>(R.id.closeDialog).setOnClickListener {
                    dia.dismiss(); act.finish()
                }
                dia.findViewById<TextView>(R.id.getAndPay).setOnClickListener {
                    startPay(); dia.dismiss()
                }
                var job: Job? = null
                // Showing the dialog sets `isAsk` and starts the countdown; `getDiscountStartTime`
                // fixes the window's start on its first call, so the 180 seconds begin the first
                // time this dialog appears.
                dia.setOnShowListener {
                    isAsk = true
                    job = launch {
                        val start = getDiscountStartTime()
                        // Milliseconds left in the window; e.g. with 75,000 ms left, the minute
                        // field shows "01" and the second field "15", because `nf` pads each value
                        // to two digits.
                        var left = start + 180 * 1000 - System.currentTimeMillis()
                        val nf = NumberFormat.getInstance()
                        nf.minimumIntegerDigits = 2
                        while (left > 0) {
                            dia.findViewById<TextView>(R.id.discountMinute).text =
                                nf.format((left / 1000) / 60)
                            dia.findViewById<TextView>(R.id.discountSecond).text =
                                nf.format((left / 1000) % 60)
                            delay(1000L)
                            left = start + 180 * 1000 - System.currentTimeMillis()
                        }
                        // When the time runs out, the loop ends, the user gets a toast and the
                        // dialog is dismissed.
                        act.toast("折扣已到期")
                        dia.dismiss()
                    }
                }
                // Cancels the countdown however the dialog is closed, so the coroutine does not
                // keep updating a hidden dialog.
                dia.setOnDismissListener { job?.cancel() }
            }
        }
    }

    /**
     * Checks the agreement first, then picks a route: WeChat with the `lakala` setting goes
     * through `LakalaPay`; every other case goes through `viewModel.startPay` with success and
     * error callbacks.
     */
    private fun startPay() {
        if (payAgreement.visibility == View.VISIBLE && !payAgreement.isSelected) {
            askConfirmDialog.show()
            return
        }


        if (payType == PayType.wx && OpenMemberViewModel.weChatPayType.value == WeChatType.lakala) {
            // The plan is the adapter's current index, falling back to 0. The lambda refreshes the
            // login state and reports success when the user is a VIP and the received user's
            // `user_vipExpire` differs from the current one.
            getLakalaPay()?.startWxPay(
                viewModel.getPayBean(
                    this,
                    vipList.value!![adapter.currentIndex.value ?: 0],
                    payType
                )
            ) {
                UserInfo2.visitorLogin()
                it.user_vipExpire != UserInfo2.userInfo?.user_vipExpire && UserInfo2.isVip()
            }
        } else {
            viewModel.startPay(
                this,
                vipList.value!![adapter.currentIndex.value ?: 0],
                payType,
                {
                    isAsk = true
                    successDialog.show()
                }) { toast(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        clickStatistics(BaseConstant.s10000_pay_page)

        currentInfo = UserInfo2.userInfo
        Glide.with(this).load(R.mipmap.ic_vip_evaluate).into(laveMessage)
        // A null user sends the visitor to the phone login page; otherwise the cached user info is
        // refreshed.
        UserInfo2.observe(this) {
            if (it == null) {
                startActivity(Intent(this, PhoneLoginActivity::class.java))
            } else {
                currentInfo = it
            }
        }
        Glide.with(this).load(R.drawable.ic_open_vip_top).into(gifView)

        // Marks the default payment button as selected without calling `setPayType`, because
        // `payType` already holds that value.
        let {
            when (payType) {
                PayType.ali -> alipay
                PayType.wx -> wechat
            }?.isSelected = true
        }
        initListener()
        // Moves the highlight to the chosen child and records a statistics event per index; the
        // `childCount` check skips the highlight when fewer children than the index have been laid
        // out.
        adapter.currentIndex.observe(this) {
//            0 => 终身
//            1 => 年卡
//            2 => 半年
//            3 => 月卡
            vipListView.forEach_ { it.isSelected = false }
            if (vipListView.childCount > (it ?: 0)) vipListView.getChildAt(it!!).isSelected = true
            when (it) {
                0 -> {
                    clickStatistics(BaseConstant.s30004_click_permanent)
                }
                1 -> {
                    clickStatistics(BaseConstant.s30001_click_12months)
                }
                2 -> {
                    clickStatistics(BaseConstant.s30002_click_6months)
                }
                3 -> {
                    clickStatistics(BaseConstant.s30003_click_1months)
                }
            }
        }
        // The plans are requested before the `vipList` observer is added; LiveData still hands the
        // latest list to that observer once it becomes active.
        getList()
        // The download tip is shown only when `agreementSwitch` is off; the `closeTip` button can
        // hide it.
        if (!PagerEnum.agreementSwitch) {
            tipDowning.isVisible = true
        } else {
            tipDowning.isGone = true
        }

        vipListView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        vipListView.adapter = adapter
        // With no item animator, the rebinds from `notifyDataSetChanged` apply the new scale and
        // selection at once instead of animating them.
        vipListView.itemAnimator = null

        vipList.observe(this) {
            adapter.setData(it)
        }

        viewAnimator.setOutAnimation(this, R.anim.slide_out_up)
        viewAnimator.setInAnimation(this, R.anim.slide_in_down)
        // Flips `viewAnimator` every 1.5 s without end; the loop stops only when `onDestroy`
        // cancels the scope.
        launch {
            delay(1500L)
            while (true) {
                viewAnimator.showNext()
                delay(1500L)
            }
        }
        // The pay button pulses forever, reversing at each end of the `pay_btn` animation.
        findViewById<TextView>(R.id.toPay).startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.pay_btn
            ).also {
                it.repeatCount = Animation.INFINITE
                it.repeatMode = Animation.REVERSE
            })

        agreementText.text = SpannedString(SpannableStringBuilder().apply {
            append("同意")
            val mColor = ForegroundColorSpan(Color.parseColor("#FF338BFF"))
            val cs = this.length
            append(fuwu)
            setSpan(mColor, cs, this.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        })
        agreementText.movementMethod = LinkMovementMethod.getInstance()

        // The checkbox state is kept in `isSelected`, which `startPay` reads as the user's
        // agreement.
        payAgreement.setOnClickListener { it.isSelected = !it.isSelected }

        OpenMemberViewModel.wePaySwitch
        // When WeChat pay is turned off (`not`), the payment choice is hidden and Alipay is
        // forced; any other value shows the choice.
        OpenMemberViewModel.weChatPayType.observe(this) {
            when (it) {
                WeChatType.not -> {
                    payWay.isGone = true
                    setPayType(PayType.ali)
                }
                else -> {
                    payWay.isVisible = true
                }
            }
        }
    }

    private fun initListener() {
        // The trial button is shown only when `freetrialSwitch` is on; a successful trial closes
        // the page through `super.finish`, bypassing retention.
        findViewById<TextView>(R.id.tryUse).isVisible = PagerEnum.freetrialSwitch.state
        tryUse.setOnClickListener {
            clickStatistics(BaseConstant.s10010_on_trial)
            PagerEnum.tryTrial { fd, msg ->
                this@OpenMemberActivity.toast(msg)
                if (fd) {
                    super@OpenMemberActivity.finish()
                }
            }
        }
        closeTip.setOnClickListener { tipDowning.isGone = true }
        wechat.setOnClickListener {
            setPayType(PayType.wx)
            clickStatistics(BaseConstant.s30005_wechatpay_click)
        }
        alipay.setOnClickListener {
            setPayType(PayType.ali)
            clickStatistics(BaseConstant.s30006_alipay_click)
        }
        toPay.setOnClickListener {
            startPay()
        }
        // The result sits in a LiveData on `WXPayEntryActivity`; resetting it to false after
        // handling stops a later observer from seeing the same success again.
        WXPayEntryActivity.wechatPayResult.observe(this) {
            if (it == true) {
                isAsk = true
                successDialog.show()
                WXPayEntryActivity.wechatPayResult.value = false
            }
        }
    }

    /**
     * Dismissing this tip sets `isAsk`, so the next back press closes the page.
     */
    private val payTipDialog by lazy {
        PayTipDialog(this, PayTipDialog.PayTipType.leave).apply {
            setOnDismissListener {
                isAsk = true
            }
        }
    }

    /**
     * The first exit attempt shows one retention dialog, in this order of priority: the discount
     * countdown, then the pay tip if `alertSwitch` is on, then a bottom sheet. Each one sets
     * `isAsk` (the discount dialog when shown, the others when dismissed), so the next `finish`
     * goes straight to `super.finish`.
     */
    override fun finish() {
        if (!isAsk) {
            clickStatistics(BaseConstant.s30010_callback)
            if (isHaveDiscount()) {
                discountDialog.show()
            } else {
                if (PagerEnum.alertSwitch.state == true) {
                    payTipDialog.show()
                } else {
                    Dialog(this).also { dia ->
                        dia.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                        dia.window?.decorView?.setPadding(0, 0, 0, 0)
                        dia.window?.setGravity(Gravity.BOTTOM)
                        dia.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        dia.setContentView(R.layout.dialog_open_member_new)
                        // In the bottom sheet, the cancel action exits right away; confirm only
                        // dismisses the sheet, which keeps the user on the page.
                        dia.findViewById<View>(lib.comment.R.id.cancel_action).setOnClickListener {
                            clickStatistics(BaseConstant.s30011_callback_exit)
                            super@OpenMemberActivity.finish()
                        }
                        dia.findViewById<View>(lib.comment.R.id.confirm).setOnClickListener {
                            clickStatistics(BaseConstant.s30012_callback_opening)
                            dia.dismiss()
                        }
                        dia.setOnDismissListener {
                            isAsk = true
                        }
                    }.show()
                }
            }
        } else {
            super.finish()
        }
    }

    /**
     * Shows the loading dialog and, on success, replaces `vipList`, which the observer in
     * `onCreate` passes to the adapter.
     */
    @SuppressLint("SetTextI18n")
    private fun getList() {
        loadingDialog.show()
        viewModel.getList({
            vipList.value = it
            loadingDialog.dismiss()
        }) { loadingDialog.dismiss() }
    }

    companion object {
        /**
         * The stored value is the discount start time in epoch milliseconds; 0 means the window
         * has never started.
         */
        private const val DISCOUNT_START_TIME_KEY = "discount_s_t_k"
        private const val DISCOUNT_TERM_TIME = 180
        /**
         * On its first call it stores and returns the current time; later calls return the saved
         * start time.
         */
        private fun getDiscountStartTime(): Long {
            var l = SPUtil.getInstance().getLong(DISCOUNT_START_TIME_KEY, 0)
            if (l == 0L) {
                l = System.currentTimeMillis()
                SPUtil.getInstance().putLong(DISCOUNT_START_TIME_KEY, System.currentTimeMillis())
            }
            return l
        }

        /**
         * True if the window has never started, so the first exit offers the discount, or if it is
         * still open; e.g. start 1,000,000 and now 1,150,000 gives 1,180,000 > now, so true.
         */
        private fun isHaveDiscount(): Boolean {
            return if (SPUtil.getInstance()
                    .getLong(DISCOUNT_START_TIME_KEY, 0) == 0L
            ) true else (SPUtil.getInstance()
                .getLong(
                    DISCOUNT_START_TIME_KEY,
                    0
                ) + DISCOUNT_TERM_TIME * 1000) > System.currentTimeMillis()
        }

        /**
         * Unlike `isHaveDiscount`, this returns false before the window starts, so prices drop
         * only after the countdown dialog has set a start time.
         */
        private fun isRunDiscount(): Boolean {
            return if (SPUtil.getInstance()
                    .getLong(DISCOUNT_START_TIME_KEY, 0) == 0L
            ) false else SPUtil.getInstance()
                .getLong(DISCOUNT_START_TIME_KEY, 0) + DISCOUNT_TERM_TIME * 1000 > System.currentTimeMillis()
        }
    }

    /**
     * Holds its own copy of the plans; `currentIndex` is LiveData, so the activity reacts to the
     * user's choice.
     */
    class VipItemAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val listData = ArrayList<VipList>()
        var currentIndex = MutableLiveData<Int>(0)

        @SuppressLint("NotifyDataSetChanged")
        fun setData(newData: List<VipList>) {
            listData.clear()
            listData.addAll(newData)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            BaseViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_vip_list_new,
                    parent,
                    false
                )
            )

        /**
         * The selected item is drawn at full size and the others at 80%.
         */
        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            if (currentIndex.value != position) {
                holder.itemView.isSelected = false
                holder.itemView.scaleX = 0.8f
                holder.itemView.scaleY = 0.8f
            } else {
                holder.itemView.isSelected = true
                holder.itemView.scaleX = 1f
                holder.itemView.scaleY = 1f
            }

            listData[position].let {
                holder.setText(R.id.des, it.describe)
                // Per-day price is `now_price / expire`, rounded to cents by adding 0.5 and
                // truncating, with a minimum of 0.01; e.g. 98/365 ≈ 0.2685 gives 0.27, and
                // 78/36500 gives 0.01.
                holder.setText(R.id.now,
                    "￥" + (it.now_price / it.expire).let { r -> if (r < 0.01f) 0.01f else ((r * 100 + 0.5f).toInt() / 100f) } + "/天")
                holder.getView<TextView>(R.id.old).text = "￥" + it.now_price
                // Level 4 plans show both the recommended and the limited-time badges; other
                // levels hide them.
                if (it.level == 4) {
                    holder.getView<View>(R.id.tuijian).visibility = View.VISIBLE
                    holder.getView<View>(R.id.limitTime).visibility = View.VISIBLE
                } else {
                    holder.getView<View>(R.id.tuijian).visibility = View.GONE
                    holder.getView<View>(R.id.limitTime).visibility = View.GONE
                }
            }

            // A click stores the position captured at bind time and rebinds every item, so the
            // highlight moves to the clicked plan.
            holder.itemView.setOnClickListener {
                currentIndex.value = position
                notifyDataSetChanged()
            }
        }

        override fun getItemCount() = listData.size
    }

    /**
     * `startPay` passes the chosen value to the view model and to `LakalaPay`'s pay bean.
     */
    enum class PayType(val type: String) {
        ali("ALI"), wx("WX")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels `MainScope`, which stops the view flip loop and any running discount countdown.
        cancel()
    }
}
