/*
 * A full-width upsell dialog whose icon, button text, title and description all come from the one
 * PayTipType chosen at construction. The close icon always dismisses it. The next button runs
 * nextBtnAction and dismisses unless that returns false. Dismiss listeners set from outside are
 * stored and forwarded by a wrapper installed in init. doNotVipShowDialog either shows the dialog
 * or runs the action directly, depending on VIP access and the alert switch.
 */
package com.lorlelor.findlocation.dialog

import android.content.Context
import android.content.DialogInterface
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lorlelor.findlocation.R
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.eLog

class PayTipDialog(context: Context,
                   val payType: PayTipType,
) : Dialog(context) {
    var nextBtnAction: (() -> Boolean)? = null


    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0,0,0,0)
        this.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setContentView(R.layout.dialog_pay_tip_new)

        // A failed image load is only logged, so the dialog still appears with its texts.
        try {
            Glide.with(context).load(payType.resIcon).into(findViewById<ImageView>(R.id.payTip))
        }catch (e:Exception){
            eLog(e.stackTraceToString())
        }



        findViewById<TextView>(R.id.payTipNext).text = payType.nextBtnText
        findViewById<TextView>(R.id.dialogTitle).text = payType.title
        findViewById<TextView>(R.id.dialogDes).text = payType.des

        // The real listener is registered once, here. The override below only swaps the stored
        // field, so each later call replaces the target without removing this forwarder.
        super.setOnDismissListener {
            dismissListener?.onDismiss(it)
        }
    }

    override fun show() {
        super.show()
    }

    private var dismissListener: DialogInterface.OnDismissListener? = null

    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        this.dismissListener = listener
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Click handlers are wired in onCreate, which runs when the dialog is first shown, so
        // nextBtnAction may be assigned any time before the click.
        findViewById<ImageView>(R.id.closeDialog).setOnClickListener {
            this.dismiss()
        }

        findViewById<TextView>(R.id.payTipNext).setOnClickListener {
            // dismiss unless the action explicitly returns false
            if (nextBtnAction?.invoke() != false) {
                this.dismiss()
            }
        }
    }

    /**
     * When the dialog is skipped, the action runs at once and its Boolean result is ignored.
     */
    fun doNotVipShowDialog(action:() -> Boolean) {
        if (UserInfo2.isCanUseVip().not() && PagerEnum.alertSwitch.state) {
            nextBtnAction = action
            this.show()
        }else{
            action()
        }
    }

    enum class PayTipType (val resIcon: Int, val nextBtnText: String, val title: String, val des: String) {
        leave(R.mipmap.ic_pay_leave_friend,"继续定位","您即将定位到好友位置","确定要离开吗？"),
        place(R.mipmap.ic_pay_place,"立即查看","原来ta都去过这些地方","输入手机号码,实时查询位置"),
        suoding(R.mipmap.ic_pay_suoding,"去解锁","您关心的人即将锁定","赶紧解锁查看实时位置"),
        location(R.mipmap.ic_pay_location,"去解锁","即将帮您定位到ta的位置","即刻获取权限解锁"),
    }
}
