/*
 * Tests the membership purchase screen, the trial button, the pay tips and the WeChat switch under
 * Robolectric, against a server stub shared by the whole class. Each test logs in with its own
 * number, so orders and memberships made on the server do not mix between tests. Before each test,
 * six server switches are put back to defaults and the app fetches them again; a test that needs
 * other values calls switches again in the same way. For payments, the order number is read from
 * the order info last handed to PayTask, and the server is then asked about that order or notified
 * of it.
 */
package com.lorlelor.findlocation

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alipay.sdk.app.PayTask
import com.lorlelor.findlocation.activity.HomeActivity
import com.lorlelor.findlocation.activity.OpenMemberActivity
import com.lorlelor.findlocation.dialog.AskConfirmDialog
import com.lorlelor.findlocation.dialog.EnterAppPayDialogUtil
import com.lorlelor.findlocation.dialog.PayTipDialog
import com.lorlelor.findlocation.fragment.MyFragment
import com.lorlelor.findlocation.model.OpenMemberViewModel
import com.lorlelor.findlocation.model.OpenMemberViewModel.WeChatType
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MemberTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val server = StubServer()
    }

    /**
     * A per-test rule; HomeActivity is opened through it rather than built alone.
     */
    @get:Rule
    val screens = Screens()

    @Before
    fun reset() {
        // Cleared so that a value one test set on PayTask does not carry into the next.
        PayTask.answer = null
        switches("agreementSwitch" to 0, "alertSwitch" to 1, "alertSwitch_time" to 600,
            "freetrialSwitch" to 1, "freetrialSwitch_time" to 3600, "wechat" to "wechat")
    }

    /** Sets the server's switches, then lets the app fetch them as the splash does. */
    private fun switches(vararg s: Pair<String, Any>) {
        server.call("/test/switches", mapOf(*s))
        // -1 is below anything the wait accepts, so the wait cannot pass on a time left over from
        // an earlier fetch; it ends only after the new config has stored a value of 0 or more.
        PagerEnum.alertSwitch.time = -1
        AdUtil.askADConfig()
        waitFor { PagerEnum.alertSwitch.time >= 0 }
    }

    /**
     * Runs everything queued on the main looper, so posted callbacks and dialogs have happened
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(): OpenMemberActivity = Robolectric.buildActivity(OpenMemberActivity::class.java).setup().get()

    /** The plan list once the server's plans are in, laid out so its rows exist. */
    private fun plans(act: OpenMemberActivity): RecyclerView = act.findViewById<RecyclerView>(R.id.vipListView).apply {
        // The list holds exactly four plans once the server's reply is bound, so row 3 is the last
        // one.
        waitFor { adapter!!.itemCount == 4 }
        // A RecyclerView creates no child views until it is measured and laid out; an exact 2000
        // by 600 pixel size lets getChildAt return the rows the tests read.
        measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 2000, 600)
    }

    /**
     * row is a child index and is valid only after plans has laid the list out.
     */
    private fun RecyclerView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id).text.toString()

    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /** The order the payment platform was handed last. */
    private fun lastOrder() = Regex("out_trade_no\\W+(\\w+)")
        .find(URLDecoder.decode(PayTask.lastOrderInfo!!, "UTF-8"))!!.groupValues[1]

    /**
     * Asks the server, not the app, whether the order is paid, reading data.paid from the reply.
     */
    private fun paid(order: String) =
        server.call("/usercenter/payment/orderQuery", mapOf("order_no" to order)).getJSONObject("data").getBoolean("paid")

    @Test
    fun plansComeFromTheServer() {
        loginAs("13800138001")
        val list = plans(open())
        // Rows 0, 1 and 3 are checked; R.id.now shows a price per day and R.id.old the former
        // price.
        assertEquals("终身", list.text(0, R.id.des))
        assertEquals("￥0.01/天", list.text(0, R.id.now))
        assertEquals("年卡", list.text(1, R.id.des))
        assertEquals("￥0.16/天", list.text(1, R.id.now))
        assertEquals("￥58.0", list.text(1, R.id.old))
        assertEquals("月卡", list.text(3, R.id.des))
    }

    @Test
    fun alipayOrderStaysUnpaid() {
        loginAs("13800138002")
        val act = open()
        plans(act)
        act.findViewById<View>(R.id.toPay).performClick()
        // the agreement box is not ticked: the confirm dialog, whose 继续 ticks it and pays
        (ShadowDialog.getLatestDialog() as AskConfirmDialog).findViewById<View>(R.id.confirm).performClick()
        assertTrue(act.findViewById<View>(R.id.payAgreement).isSelected)
        // The payment reports failure, and the server agrees that the order it was handed is
        // unpaid.
        toast("支付失败")
        assertFalse(paid(lastOrder()))
        // visitorLogin is called again to refresh the user; waiting for the mobile number makes
        // sure the refreshed record is the one whose isVip is read.
        UserInfo2.visitorLogin()
        idle()
        waitFor { UserInfo2.userInfo?.user_mobile == "13800138002" }
        assertFalse(UserInfo2.isVip)
        // A failed payment keeps the purchase screen open.
        assertFalse(act.isFinishing)
    }

    @Test
    fun notifyMakesTheUserAMemberShownInTheMyTab() {
        loginAs("13800138003")
        val act = open()
        plans(act).getChildAt(1).performClick() // the year plan
        // The agreement box is ticked by hand here, so paying brings up no confirm dialog.
        act.findViewById<View>(R.id.payAgreement).performClick()
        act.findViewById<View>(R.id.toPay).performClick()
        toast("支付失败")
        val order = lastOrder()
        // Notifying the server of the order marks it paid; code 200 means the notify was accepted.
        assertTrue(server.call("/usercenter/payment/notify", mapOf("order_no" to order)).getInt("code") == 200)
        assertTrue(paid(order))
        UserInfo2.visitorLogin()
        waitFor { UserInfo2.isVip }
        // A year plan makes the user a member, but not a permanent one.
        assertFalse(UserInfo2.userInfo!!.isPermanentVip)
        val home = screens.open(Robolectric.buildActivity(HomeActivity::class.java)).get()
        // Page 3 of the home pager holds MyFragment, which is then found by its type.
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 3
        idle()
        val my = home.supportFragmentManager.fragments.first { it is MyFragment }.requireView()
        // A year in milliseconds is 365 × 86 400 000 = 31 536 000 000, beyond the Int range, so
        // the L suffix keeps the product a Long; the expected text is today plus one year in
        // yyyy-MM-dd form.
        val year = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(System.currentTimeMillis() + 365 * 86_400_000L)
        assertEquals(year, my.findViewById<TextView>(R.id.vipValidity).text.toString())
    }

    @Test
    fun trialOncePerAccount() {
        switches("freetrialSwitch" to 0)
        loginAs("13800138004")
        // With the trial switch off, the trial button is hidden.
        assertFalse(open().findViewById<View>(R.id.tryUse).isVisible)
        switches("freetrialSwitch" to 1, "freetrialSwitch_time" to 3600)
        val act = open()
        act.findViewById<View>(R.id.tryUse).performClick()
        toast("试用开通成功")
        assertTrue(act.isFinishing)
        // 3 500 000 ms is 3500 s, just under the 3600 trial length set above, which leaves 100 s
        // for time spent during the test.
        assertTrue(PagerEnum.trialExpireTime() > System.currentTimeMillis() + 3_500_000)
        assertTrue(UserInfo2.isCanUseVip)
        // A second screen for the same account: the trial is refused and the screen stays open.
        val again = open()
        again.findViewById<View>(R.id.tryUse).performClick()
        toast("您已经试用过了")
        assertFalse(again.isFinishing)
    }

    @Test
    fun payTipsFollowTheSwitchesAndTheMembership() {
        // A tip interval of 1, so two seconds away is enough for another tip.
        switches("alertSwitch_time" to 1)
        loginAs("13800138005")
        // a new process: the tip shows on the first HomeActivity start only
        EnterAppPayDialogUtil::class.java.getDeclaredField("isOpenApp").apply { isAccessible = true }
            .setBoolean(EnterAppPayDialogUtil, true)
        val home = screens.open(Robolectric.buildActivity(HomeActivity::class.java))
        val tips = { ShadowDialog.getShownDialogs().count { it is PayTipDialog && it.payType == PayTipDialog.PayTipType.place } }
        idle()
        // Only PayTipDialogs of the place kind are counted, so tips of other kinds do not change
        // the numbers below.
        assertEquals(1, tips())
        val tip = ShadowDialog.getShownDialogs().last { it is PayTipDialog } as PayTipDialog
        tip.findViewById<View>(R.id.payTipNext).performClick()
        // The tip's next button starts the purchase screen from home.
        assertEquals(OpenMemberActivity::class.java.name, shadowOf(home.get()).nextStartedActivity.component!!.className)
        val awayAndBack = { seconds: Long ->
            home.pause().stop()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            home.restart().resume()
            idle()
        }
        // Each return stops home, moves the clock on and resumes it: after 2 s a second tip shows;
        // with alertSwitch off, none shows; once a trial is active, none shows either.
        awayAndBack(2)
        assertEquals(2, tips())
        switches("alertSwitch" to 0)
        awayAndBack(2)
        assertEquals(2, tips())
        switches("alertSwitch" to 1)
        var done = false
        PagerEnum.tryTrial { ok, _ -> done = ok }
        waitFor { done }
        awayAndBack(2)
        assertEquals(2, tips())
    }

    @Test
    fun leavingAsksOnce() {
        loginAs("13800138006")
        // the discount offer first (its window starts now and runs 180 s)
        var act = open()
        // The first finish is held back by the discount offer, recognised by its getAndPay view;
        // the second finish goes through, so the offer is asked only once.
        act.finish()
        idle()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.getAndPay) != null)
        assertFalse(act.isFinishing)
        act.finish()
        assertTrue(act.isFinishing)
        // the window is over: the pay tip while alertSwitch is on
        SPUtil.instance.putLong("discount_s_t_k", System.currentTimeMillis() - 200_000)
        act = open()
        act.finish()
        val tip = ShadowDialog.getLatestDialog() as PayTipDialog
        assertEquals(PayTipDialog.PayTipType.leave, tip.payType)
        // Once the tip is dismissed, finishing again closes the screen.
        tip.dismiss()
        idle()
        act.finish()
        assertTrue(act.isFinishing)
        // else the bottom sheet
        switches("alertSwitch" to 0)
        act = open()
        act.finish()
        // With alertSwitch off, leaving shows a dialog that is not a PayTipDialog; its cancel
        // action closes the screen.
        assertFalse(ShadowDialog.getLatestDialog() is PayTipDialog)
        ShadowDialog.getLatestDialog().findViewById<View>(lib.comment.R.id.cancel_action).performClick()
        assertTrue(act.isFinishing)
    }

    @Test
    fun weChatChannelComesFromTheServer() {
        switches("wechat" to "not")
        loginAs("13800138007")
        // The value is held in a companion and outlives a screen, so it is cleared here; otherwise
        // the wait could pass on a value left by an earlier test.
        OpenMemberViewModel.weChatPayType.value = null
        var act = open()
        waitFor { OpenMemberViewModel.weChatPayType.value == WeChatType.not }
        // With the channel set to not, the pay way choice is hidden and the alipay option is
        // selected.
        assertFalse(act.findViewById<View>(R.id.payWay).isVisible)
        assertTrue(act.findViewById<View>(R.id.alipay).isSelected)
        switches("wechat" to "wechat")
        act = open()
        waitFor { OpenMemberViewModel.weChatPayType.value == WeChatType.wechat }
        assertTrue(act.findViewById<View>(R.id.payWay).isVisible)
        act.findViewById<View>(R.id.wechat).performClick()
        act.findViewById<View>(R.id.payAgreement).performClick()
        act.findViewById<View>(R.id.toPay).performClick()
        // the order is made, but without the WeChat app nothing comes back: unpaid
        toast("未安装微信")
        // No membership comes of the WeChat order.
        assertFalse(UserInfo2.isCanUseVip)
    }
}
