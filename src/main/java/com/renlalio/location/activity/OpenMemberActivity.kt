/*
 * Shows a membership purchase screen. It loads plans from the server, lets the user pick a plan
 * and a payment method, asks the backend for an order, and hands that order to the Alipay SDK or
 * the WeChat SDK. VipItemAdapter draws the plans, and its currentIndex LiveData is the shared
 * selection that both the activity observer and startPay read. Alipay success is detected right
 * after PayTask returns, while WeChat success arrives through WXPayEntryActivity.wechatPayResult;
 * both set isAsk before showing successDialog. The overridden finish() uses isAsk and a discount
 * window, whose start time is stored in SPUtil, to decide whether to close or to show a retention
 * dialog first.
 */
package com.renlalio.location.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.lorlelor.findlocation.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.createDialog
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.forEach_
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.dialog.PayTipDialog
import java.text.NumberFormat
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The activity is its own CoroutineScope: coroutineContext delegates to mainScope, so each bare
 * launch runs on the main thread and is cancelled together in onDestroy.
 */
class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_member_new),CoroutineScope
{

    private val mainScope = MainScope()
    private var currentInfo: UserInfo2? = null
    // While false, finish() shows a retention dialog instead of closing. It becomes true after a
    // payment success, a trial success, or the showing or dismissal of a retention dialog, so the
    // next finish() closes the screen.
    var isAsk: Boolean = false
    private var payType = PayType.ali
    // Seeded with one VipList built from the constructor defaults (78 now, 98 original, level 4),
    // so startPay finds a plan at index 0 even before getList replies or if it fails.
    private val vipList by lazy {
        MutableLiveData<List<VipList>>(listOf(VipList()))
    }
    private val adapter by lazy {
        VipItemAdapter()
    }
    private val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setCancelable(false)
            setTitleText("请稍后...")
        }
    }
    // The OK button calls super.finish(), which is AppCompatActivity.finish, so it skips the
    // overridden finish() and closes the screen whatever the value of isAsk.
    private val successDialog by lazy {
        Dialog(this).apply {
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setContentView(R.layout.dialog_pay_success)
            findViewById<View>(R.id.ok).setOnClickListener {
                super.finish()
            }
        }
    }
    // The show listener sets isAsk, so closing this dialog through closeDialog makes the
    // overridden finish() close the activity at once. getAndPay starts payment with whichever
    // method is currently selected.
    private val discountDialog: Dialog by lazy {
        createDialog(R.layout.dialog_discount).apply {
            findViewById<ImageView>(R.id.closeDialog).setOnClickListener {
                dismiss()
                this@OpenMemberActivity.finish()
            }
            findViewById<TextView>(R.id.getAndPay).setOnClickListener {
                startPay(payType)
                dismiss()
            }
            // The job is held in the dialog's closure so the dismiss listener can stop the
            // countdown that the show listener started.
            var job: Job? = null
            setOnShowListener {
                isAsk = true
                // Count down the remaining discount time while the dialog is shown
                job = launch {
                    while (true) {
                        // discountStartTime stores the current time if none is saved yet. Example:
                        // 65 s after the start, remaining is 180000 − 65000 = 115000 ms, so
                        // seconds is 115 and the label shows 01:55.
                        val remaining = discountStartTime + 1000L * DISCOUNT_TERM_TIME - System.currentTimeMillis()
                        // When the window runs out, the dialog dismisses itself, which also
                        // cancels this job through the dismiss listener.
                        if (remaining <= 0) {
                            dismiss()
                            break
                        }
                        val seconds = remaining / 1000
                        findViewById<TextView>(R.id.countDown)?.text =
                            String.format("%02d:%02d", seconds / 60, seconds % 60)
                        delay(1000)
                    }
                }
            }
            setOnDismissListener {
                job?.cancel()
            }
        }
    }
    // Dismissing this dialog sets isAsk, so the next back press or close leaves the screen.
    private val payTipDialog: PayTipDialog by lazy {
        PayTipDialog(this, PayTipDialog.PayTipType.leave).apply {
            setOnDismissListener {
                isAsk = true
            }
        }
    }

    // Both rows are cleared first so that only the row matching value ends up selected.
    // findViewById is typed as nullable here, so a missing row is skipped rather than
    // dereferenced.
    private fun setPayType(value: PayType) {
        payType = value
        arrayOf<LinearLayout?>(
            findViewById(R.id.wechat),
            findViewById(R.id.alipay)
        ).forEach {
            it?.isSelected = false
        }
        when (value) {
            PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
            PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
        }?.isSelected = true
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        clickStatistics(BaseConstant.s10000_pay_page)
        // This takes a snapshot used in the order subject; the observer below replaces it whenever
        // the user changes. A null user opens the login screen without finishing this activity.
        currentInfo = UserInfo2.userInfo
        Glide.with(this).load(R.mipmap.ic_vip_evaluate).into(findViewById<ImageView>(R.id.laveMessage))
        UserInfo2.observe(this){
            if (it == null)
            {
                startActivity(Intent(this,PhoneLoginActivity::class.java))
            }
            else
            {
                currentInfo = it
            }
        }

        Glide.with(this).load(R.drawable.ic_open_vip_top).into(findViewById<ImageView>(R.id.gifView))

        when (payType)
        {
            PayType.ali -> findViewById<LinearLayout>(R.id.alipay)
            PayType.wx -> findViewById<LinearLayout>(R.id.wechat)
        }?.isSelected = true
        initListener()
        // Runs on each selection change. Only attached children are marked, so the childCount
        // check keeps getChildAt within range. Indexes 0 to 3 each log their own statistics event;
        // any other index logs nothing.
        adapter.currentIndex.observe(this)
        {
            forEach_(findViewById<RecyclerView>(R.id.vipListView)) { child ->
                child.isSelected = false
            }
            if (findViewById<RecyclerView>(R.id.vipListView).childCount > (it ?: 0))
            {
                findViewById<RecyclerView>(R.id.vipListView).getChildAt(it).isSelected = true
            }
            when (it)
            {
                0 ->
                {
                    clickStatistics(BaseConstant.s30004_click_permanent)
                }
                1 ->
                {
                    clickStatistics(BaseConstant.s30001_click_12months)
                }
                2 ->
                {
                    clickStatistics(BaseConstant.s30002_click_6months)
                }
                3 ->
                {
                    clickStatistics(BaseConstant.s30003_click_1months)
                }
                else ->
                {
                }
            }
        }
        getList()
        // && binds tighter than ||, so the tip shows on the "_vivo" channel only when
        // agreementSwitch is off, and on "_oppo" always.
        if (BaseConstant.channel == "_vivo" && !PagerEnum.agreementSwitch || BaseConstant.channel == "_oppo")
        {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.VISIBLE
        }
        else
        {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.GONE
        }
        findViewById<RecyclerView>(R.id.vipListView).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.vipListView).adapter = adapter
        findViewById<RecyclerView>(R.id.vipListView).itemAnimator = null
        vipList.observe(this)
        {
            adapter.setData(it)
        }

        findViewById<ViewAnimator>(R.id.viewAnimator)
            .setOutAnimation(this, R.anim.slide_out_up)
        findViewById<ViewAnimator>(R.id.viewAnimator)
            .setInAnimation(this, R.anim.slide_in_down)
        // Rotates viewAnimator every 1.5 s with the slide animations set above. The loop never
        // ends by itself; cancel() in onDestroy stops it.
        launch {
            delay(1500)
            while (true)
            {
                findViewById<ViewAnimator>(R.id.viewAnimator).showNext()
                delay(1500)
            }
        }
        AnimationUtils.loadAnimation(this,R.anim.pay_btn)?.let {anim->
            anim.repeatCount = -1
            anim.repeatMode = Animation.REVERSE
            findViewById<TextView>(R.id.toPay).startAnimation(anim)
        }



    }

    private fun initListener()
    {
        // The trial entry shows only when freetrialSwitch is on.
        findViewById<TextView>(R.id.tryUse).visibility =
            if (PagerEnum.freetrialSwitch.state) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tryUse).setOnClickListener {
            clickStatistics(BaseConstant.s10010_on_trial)
            // On success, isAsk is set first so the finish() that follows closes the screen
            // without a retention dialog.
            PagerEnum.tryTrial { success, _ ->
                if (success)
                {
                    isAsk = true
                    finish()
                }
            }
        }
        findViewById<ImageView>(R.id.closeTip).setOnClickListener {
            findViewById<RelativeLayout>(R.id.tipDowning).visibility = View.GONE
        }
        findViewById<LinearLayout>(R.id.wechat).setOnClickListener {
            setPayType(PayType.wx)
            clickStatistics(BaseConstant.s30005_wechatpay_click)
        }
        findViewById<LinearLayout>(R.id.alipay).setOnClickListener {
            setPayType(PayType.ali)
            clickStatistics(BaseConstant.s30006_alipay_click)
        }
        findViewById<TextView>(R.id.toPay).setOnClickListener {
            startPay(payType)
        }
        // WeChat results come from WXPayEntryActivity through this shared LiveData rather than
        // from payByWxOrAli2. Resetting it to false after handling keeps a later re-delivery of
        // the same value from showing the dialog again.
        WXPayEntryActivity.wechatPayResult.observe(this)
        {
            if (it == true)
            {
                isAsk = true
                successDialog.show()
                WXPayEntryActivity.wechatPayResult.value = false
            }
        }
    }

    private fun startPay(payType: PayType)
    {
        when (payType)
        {
            PayType.ali -> clickStatistics(BaseConstant.s10006_select_alipay)
            PayType.wx -> clickStatistics(BaseConstant.s10002_select_wechatpay)
        }
        // With no selection, the first plan is used.
        val vipIndex =
            adapter.currentIndex.value ?: 0
        val vip = vipList.value?.get(vipIndex)
        if (vip != null)
        {
            // The subject joins name_level_userId_channel_payType_suffix_6. The channel loses its
            // leading underscore, and the suffix is the last four digits of the epoch seconds.
            // Example: VIP, 4, user 123, "_vivo", ALI at 1234567890 s gives
            // "VIP_4_123_vivo_ALI_7890_6". A null user appears as "null".
            payByWxOrAli2(PayBean2(
                "${vip.name}_${vip.level}_${currentInfo?.user_id}_${
                    BaseConstant.channel.removePrefix(
                        "_"
                    )
                }_${payType.type}_${(System.currentTimeMillis() / 1000).toString().takeLast(4)}_6",
                vip.now_price, vip.describe
                , packageName, "射手快找定位找人", 1
            ), payType)
        }
        else
        {
            toast(this, "服务异常")
        }
    }

    // Posts the order to the endpoint for the chosen method; the success callback turns the reply
    // into an SDK call. Any parse or key error falls into that branch's catch and ends with a
    // failure toast.
    private fun payByWxOrAli2(bean: PayBean2, type: PayType) {
        val url: String = when (type) {
            PayType.ali -> "http://position.example/usercenter/payment/aliPaymentAndroid"
            PayType.wx -> "http://position.example/usercenter/payment/weixinPaymentAndroid"
        }
        iLog(this, "url:" + url, "支付请求")
        iLog(this, "参数:" + bean, "支付请求")
        LocationNetworkUtil.sendPostSecret(url, bean.toMap(), {
            iLog(this, it, "支付后台返回")
            when (type) {
                PayType.ali -> {
                    try {
                        // The Alipay order string is read from data.str.
                        val json = JSONObject(it).getJSONObject("data")
                        with(json.getString("str")) {
                            val orderInfo = this
                            // payV2 blocks until the Alipay flow ends, so it runs on a worker
                            // thread and the result is handled back on the UI thread. Only
                            // resultStatus "9000" counts as success.
                            thread {
                                val result = PayTask(this@OpenMemberActivity).payV2(orderInfo, true)
                                runOnUiThread {
                                    if (result["resultStatus"] == "9000") {
                                        isAsk = true
                                        successDialog.show()
                                    } else {
                                        clickStatistics(BaseConstant.s10008_alipay_fail)
                                        toast(this@OpenMemberActivity, "支付失败")
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        clickStatistics(BaseConstant.s10008_alipay_fail)
                        eLog(this, e.stackTraceToString())
                        toast(this, "支付失败")
                    }
                }
                PayType.wx -> {
                    try {
                        // notify_url is read but not used; because getString throws when the key
                        // is missing, a reply without it goes to the catch branch.
                        val json = JSONObject(it).getJSONObject("responseData")
                        json.getString("notify_url")
                        val json2 = json.getJSONObject("app_response")
                        val appid = json2.getString("appid")
                        val api = WXAPIFactory.createWXAPI(this, appid, false)
                        // The appid is stored on WXPayEntryActivity for use when the WeChat result
                        // comes back.
                        WXPayEntryActivity.appid = appid
                        api.registerApp(packageName)
                        // Each PayReq field is copied from the same-named key in app_response. Any
                        // missing key throws before sendReq, so no partial request is sent.
                        val req = PayReq()
                        req.appId = appid
                        req.partnerId = json2.getString("partnerid")
                        req.prepayId = json2.getString("prepayid")
                        req.nonceStr = json2.getString("noncestr")
                        req.timeStamp = json2.getString("timestamp")
                        req.packageValue = json2.getString("package")
                        req.sign = json2.getString("sign")
                        api.sendReq(req)
                    } catch (e: Exception) {
                        eLog(this,e.stackTraceToString())
                        // Shows the server's errorMsg if the reply has one, otherwise a generic
                        // server-error text.
                        toast(this, try {
                            JSONObject(it).getString("errorMsg")
                        } catch (_: Exception) {
                            "服务器异常"
                        })
                    }
                }
            }
        },{
            iLog(this,it,"支付失败")
        })
        // This runs right after the request is queued, whatever the reply turns out to be.
        // getPackageInfo throws when the wallet app is not installed, and that exception produces
        // the toast.
        when (type) {
            PayType.ali -> {
                try {
                    packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
                } catch (e: Exception) {
                    toast(this, "未安装支付宝")
                }
            }
            PayType.wx -> {
                try {
                    packageManager.getPackageInfo("com.tencent.mm", 0)
                } catch (e: Exception) {
                    toast(this, "未安装微信")
                }
            }
        }
    }

    // If isAsk is false, the screen does not close. The order is: the discount dialog while the
    // window is open or not yet started, then payTipDialog when alertSwitch is on, otherwise the
    // bottom dialog built here. Each of these paths sets isAsk, so a second call closes the
    // screen.
    override fun finish()
    {
        if (!isAsk)
        {
            clickStatistics(BaseConstant.s30010_callback)

            // A missing start time counts as having a discount. Showing the dialog then reads
            // discountStartTime, which starts the 180 s window.
            if (isHaveDiscount())
            {
                discountDialog.show()
                return
            }
            if (PagerEnum.alertSwitch.state)
            {
                payTipDialog.show()
            }
            else
            {
                // cancel_action calls AppCompatActivity.finish and leaves at once. confirm only
                // dismisses, which sets isAsk and keeps the user on the page.
                Dialog(this).apply {
                    window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                    window?.decorView?.setPadding(0, 0, 0, 0)
                    window?.setGravity(Gravity.BOTTOM)
                    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    setContentView(R.layout.dialog_open_member_new)
                    findViewById<View>(R.id.cancel_action).setOnClickListener {
                        clickStatistics(BaseConstant.s30011_callback_exit)
                        super.finish()
                    }
                    findViewById<View>(R.id.confirm).setOnClickListener {
                        clickStatistics(BaseConstant.s30012_callback_opening)
                        dismiss()
                    }
                    setOnDismissListener {
                        isAsk = true
                    }
                    show()
                }
            }
        }
        else
        {
            super.finish()
        }
    }

    // The loading dialog is non-cancelable and is dismissed on both the success and the failure
    // callback. A parse error leaves the previous list in vipList.
    private fun getList()
    {
        loadingDialog.show()
        LocationNetworkUtil.sendPostSecret("http://position.example/weilaixing/charge/memberList",
                mapOf("project" to "weilaichagang"), {
            try {
                iLog(this, it, "会员列表")
                val gson = Gson()
                val data = JSONObject(it).getJSONArray("data")
                val list: ArrayList<VipList> = arrayListOf()
                // Each array element is parsed on its own from its JSON string into a VipList with
                // Gson.
                repeat(data.length()) { ii ->
                    list.add(gson.fromJson(data.getString(ii), VipList::class.java))
                }
                // asReversed gives a reversed view, so adapter position 0 is the last plan the
                // server returned.
                vipList.value = list.asReversed()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            loadingDialog.dismiss()
        }, {
            loadingDialog.dismiss()
        })
    }

    override fun onDestroy()
    {
        super.onDestroy()

        // Cancels mainScope, which stops the viewAnimator ticker and any discount countdown still
        // running.
        cancel()
    }

    // Gson fills fields by name, so a JSON now_price lands in the backing field that the getter
    // below reads. Fields missing from the JSON take no value from these defaults.
    class VipList(
            now_price_: Float = 78f,
            var original_price: Float = 98f,
            var id: Int = 4,
            var name: String = "VIP",
            var describe: String = "终身",
            var expire: Int = 36500,
            var level: Int = 4
    )  {
        var now_price: Float = now_price_
            get()
            {
                // Both branches give the same factor: 0.95 while isRunDiscount is true, otherwise
                // 1.0. The product is formatted to at most two decimals and parsed back. Example:
                // 78 during the window gives 74.1, and afterwards 78.0.
                return ((field * if (arrayOf("13800000001", "13800000002").contains(UserInfo2.userInfo?.user_mobile)) if (isRunDiscount()) 0.95f else 1.0f else if (isRunDiscount()) 0.95f else 1.0f)).let {
                    NumberFormat.getNumberInstance().apply {
                        maximumFractionDigits = 2
                    }.format(it).toFloat()
                }
            }
    }
    enum class PayType(val type: String) {
        ali("ALI"), wx("WX")
    }

    companion object
    {
        private const val DISCOUNT_START_TIME_KEY = "discount_s_t_k"
        // The length of the discount window in seconds, so 3 * 60 is 180 s. Comparisons multiply
        // it by 1000 to get milliseconds.
        private const val DISCOUNT_TERM_TIME = 3 * 60
        // Reading this starts the window: the first read stores the current time and returns it,
        // and later reads return the stored value.
        internal val discountStartTime: Long
            get() = SPUtil.getInstance()
                .getLong(DISCOUNT_START_TIME_KEY, 0).let {
                    if (it == 0L)
                    {
                        SPUtil.getInstance()
                            .putLong(DISCOUNT_START_TIME_KEY, System.currentTimeMillis())
                        System.currentTimeMillis()
                    }
                    else
                    {
                        it
                    }
                }

        // True when no start time is stored yet, or when fewer than 180000 ms have passed since
        // the start.
        private fun isHaveDiscount(): Boolean
        {
            return SPUtil.getInstance()
                .getLong(DISCOUNT_START_TIME_KEY, 0).let {
                    if (it == 0L)
                    {
                        true
                    }
                    else
                    {
                        it + 1000 * DISCOUNT_TERM_TIME > System.currentTimeMillis()
                    }
                }
        }

        // Unlike isHaveDiscount, this is false before the window starts, so prices drop by 5% only
        // after the discount dialog has first been shown.
        private fun isRunDiscount(): Boolean
        {
            return SPUtil.getInstance()
                .getLong(DISCOUNT_START_TIME_KEY, 0).let {
                    if (it == 0L)
                    {
                        false
                    }
                    else
                    {
                        it + 1000 * DISCOUNT_TERM_TIME > System.currentTimeMillis()
                    }
                }
        }
    }

    // Draws the plans as scaled cards. currentIndex is the shared selection: the activity observes
    // it to mark children and log events, and startPay reads it to pick the plan.
    class VipItemAdapter : RecyclerView.Adapter<BaseViewHolder>()
    {
        private val listData = arrayListOf<VipList>()
        var currentIndex:MutableLiveData<Int> = MutableLiveData(0)
        fun setData(list: List<VipList>)
        {
            listData.clear()
            listData.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder
        {
            return BaseViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_vip_list_new, parent, false)
            )
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int)
        {
            // Unselected cards are scaled to 0.8 and the selected one to 1, so each selection
            // change needs a rebind of every item.
            if (currentIndex.value != position)
            {
                holder.itemView.isSelected = false
                holder.itemView.scaleX = 0.8f
                holder.itemView.scaleY = 0.8f

            }
            else
            {
                holder.itemView.isSelected = true
                holder.itemView.scaleX = 1f
                holder.itemView.scaleY = 1f
            }
            listData[position].let { vip ->
                holder.setText(R.id.des, vip.describe)
                // The per-day price is now_price / expire, with a floor of 0.01 and otherwise
                // rounded to two decimals by ×100, +0.5 and truncation. Example: 29.9 / 30 =
                // 0.9967 → 99.67 + 0.5 → 100 → 1.0. Example: 74.1 / 36500 ≈ 0.002 → 0.01.
                holder.setText(R.id.now, "￥${
                    (vip.now_price / vip.expire).let {
                        if (it<0.01f)
                        {
                            0.01f
                        }
                        else
                        {
                            it.times(100).plus(0.5f).toInt().div(100f)
                        }
                    }
                }/天")
                // The old view shows the current (possibly discounted) price, not original_price.
                holder.getView<TextView>(R.id.old).text = "￥${vip.now_price}"
                // Only level-4 plans show the tuijian and limitTime badges.
                if (vip.level == 4)
                {
                    holder.getView<View>(R.id.tuijian).visibility = View.VISIBLE
                    holder.getView<View>(R.id.limitTime).visibility = View.VISIBLE
                }
                else
                {
                    holder.getView<View>(R.id.tuijian).visibility = View.GONE
                    holder.getView<View>(R.id.limitTime).visibility = View.GONE
                }
            }
            holder.itemView.setOnClickListener {
                currentIndex.value?:0
                // Setting the value notifies the activity observer; notifyDataSetChanged then
                // rebinds every card so the scale and selection state follow the new position.
                currentIndex.value = position
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int
        {
            return listData.size
        }
    }

    // Shares mainScope's context, so cancel() in onDestroy cancels every coroutine started with
    // launch in this activity.
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext
}
