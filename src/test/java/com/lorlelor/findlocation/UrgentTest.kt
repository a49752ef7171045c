/*
 * Exercises the emergency-contact screen under Robolectric against one stub server for the class:
 * adding from the contacts picker and by hand, deleting, sending a help call, the pay tip for
 * users without membership, and the login prompt with no user. Each test logs in through loginAs
 * or member, seeds or reads server state through server.call, opens the screen, and polls with
 * waitFor because server answers and toasts arrive on the main looper. Each test uses its own
 * mobiles, so the accounts it makes on the shared server stay apart.
 */
package com.lorlelor.findlocation

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.lorlelor.findlocation.activity.OpenMemberActivity
import com.lorlelor.findlocation.activity.UrgentActivity
import com.lorlelor.findlocation.bean.UrgentBean
import com.lorlelor.findlocation.dialog.AskConfirmDialog
import com.lorlelor.findlocation.dialog.PayTipDialog
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.bean.ad.PagerEnum
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UrgentTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val server = StubServer()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Logs in, buys a year (the payment platform's notify) and refreshes the user. */
    private fun member(mobile: String): UserInfo2 {
        // The notify must reach the server before the refresh below, or isVip would stay false and
        // the wait would time out.
        val me = loginAs(mobile)
        val order = server.call("/usercenter/payment/aliPaymentAndroid", mapOf("body" to "VIP_3_${me.user_id}_c_a_0_6"))
            .getJSONObject("data").getString("order_no")
        server.call("/usercenter/payment/notify", mapOf("order_no" to order))
        UserInfo2.visitorLogin()
        waitFor { UserInfo2.isVip }
        return me
    }

    /**
     * Waits rather than checks once, because the toast follows a server answer; the latest toast
     * must match the text exactly.
     */
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    private fun open() = Robolectric.buildActivity(UrgentActivity::class.java).setup().get()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * True when the switcher shows the list rather than the empty tip.
     */
    private fun Activity.listShown() =
        findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).currentView == findViewById<View>(R.id.listViewRoot)

    private fun Activity.list() = findViewById<RecyclerView>(R.id.urgentRecyclerView)
    private fun contacts(act: Activity) = (act.list().adapter as UrgentActivity.UrgentAdapter).data

    private fun messages(userId: Int) = server.call("/usercenter/app/messageList", mapOf("user_id" to userId)).getJSONArray("data")

    @Test
    fun addFromContactsAndByHandThenDelete() {
        member("13700137001")
        val friendId = server.account("13700137002")
        val act = open()
        // This tip text means the first list load has finished with no contacts.
        waitFor { act.findViewById<TextView>(R.id.notDataTip).text == "还没有添加紧急联系人，赶快添加吧" }
        act.click(R.id.addUrgent)
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<EditText>(R.id.urgentEditText)
        // the contacts button, as on the add friend screen
        Robolectric.setupContentProvider(FriendsTest.Contacts::class.java, "com.android.contacts")
        FriendsTest.Contacts.number = "+86 137-0013-7002"
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        dialog.findViewById<View>(R.id.phoneFriends).performClick()
        // Read through waitForValue because the started intent can be taken only once.
        val pick = waitForValue { shadowOf(act).nextStartedActivityForResult?.intent }
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
        assertEquals("13700137002", input.text.toString())

        // Ten digits, so the add is refused with a toast; the test then goes on using the same
        // dialog and input.
        input.setText("1370013700")
        dialog.findViewById<View>(R.id.urgentAddBtn).performClick()
        toast("请输入11位手机号码")
        act.click(R.id.addUrgent)
        input.setText("13700137002")
        dialog.findViewById<View>(R.id.urgentAddBtn).performClick()
        toast("添加成功")
        waitFor { contacts(act).isNotEmpty() }
        assertEquals(listOf(UrgentBean(friendId, "13700137002")), contacts(act)) // the account holding it
        assertTrue(act.listShown())

        // Measuring and laying out give the list a size so it creates its rows; without this
        // getChildAt(0) has no row to click.
        act.list().apply { measure(0, 0); layout(0, 0, 1000, 1000) }.getChildAt(0).findViewById<View>(R.id.urgentDelete).performClick()
        (ShadowDialog.getLatestDialog() as AskConfirmDialog).findViewById<View>(lib.comment.R.id.confirm).performClick()
        // After the delete is confirmed, the screen switches back to the empty tip once the list
        // is empty.
        waitFor { !act.listShown() }
        assertEquals(emptyList<UrgentBean>(), contacts(act))
    }

    @Test
    fun helpCallReachesContactsWithAnAccount() {
        val me = member("13700137011")
        val friendId = server.account("13700137012")
        val first = open()
        // The first screen's load must finish before sendHelp, so the toast reflects an empty
        // list.
        waitFor { !first.listShown() }
        first.click(R.id.sendHelp)
        toast("请先添加紧急联系人")
        for (phone in listOf("13700137012", "13700137013")) { // the second has no account
            // Seeded straight on the server, then a second screen is opened so its load sees both
            // contacts.
            server.call("/usercenter/app/urgentAdd", mapOf("user_id" to me.user_id, "fred_phone" to phone))
        }
        val act = open()
        waitFor { contacts(act).size == 2 }
        act.click(R.id.sendHelp)
        (ShadowDialog.getLatestDialog() as AskConfirmDialog).findViewById<View>(lib.comment.R.id.confirm).performClick()
        val views = ArrayList<View>()
        // Flag 1 asks findViewsWithText to match visible text in the result dialog's window.
        waitFor { ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(views, "求助信息已发送", 1); views.isNotEmpty() }
        val calls = messages(friendId)
        // Only the friend with an account receives the call: one message, type 2, sent by me.
        assertEquals(1, calls.length())
        assertEquals(listOf(2, me.user_id), calls.getJSONObject(0).run { listOf(getInt("type"), getInt("sendout_user_id")) })
        // The sender's summary counts both contacts, including the one without an account.
        assertEquals("您已向2位紧急联系人发出求助", messages(me.user_id).getJSONObject(0).getString("content"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(ShadowDialog.getLatestDialog().isShowing) // it closes itself
    }

    @Test
    fun userWhoCannotUseVipGetsThePayTipThenTheMemberScreen() {
        loginAs("13700137021")
        // Cleared first so the wait below passes only once the ad config from the server has
        // switched it on.
        PagerEnum.alertSwitch.state = false
        AdUtil.askADConfig()
        waitFor { PagerEnum.alertSwitch.state }
        val act = open()
        waitFor { !act.listShown() }
        act.click(R.id.addUrgent)
        val tip = ShadowDialog.getLatestDialog() as PayTipDialog
        assertTrue(tip.isShowing)
        tip.findViewById<View>(R.id.payTipNext).performClick()
        assertEquals(OpenMemberActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        // The tip is still the latest dialog, so no add dialog opened behind it.
        assertTrue(ShadowDialog.getLatestDialog() === tip) // no add dialog
    }

    @Test
    fun noUserIsAskedToLogIn() {
        waitFor { UserInfo2.userInfo != null }
        UserInfo2.logOut()
        // The device's number is what the one-click login sends as its token, so the login below
        // ends holding this mobile.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("13700137031")
        // Recreated after setup, and the prompt's context must be the new activity.
        val act = Robolectric.buildActivity(UrgentActivity::class.java).setup().recreate().get() // turned: made again
        toast("获取用户信息失败")
        assertFalse(act.listShown())
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("您还没有登录，登录后才能使用该功能，是否立即登录？", shadowOf(ask).message)
        assertTrue((ask.context as ContextWrapper).baseContext === act)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick() // one-click login with the device's number
        waitFor { UserInfo2.userInfo?.user_mobile == "13700137031" }
    }
}
