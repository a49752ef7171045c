/*
 * Robolectric tests of the friend features against one class-wide stub server: asking a friend by
 * phone and agreeing in messages, renaming, hiding one's track, deleting, the add screen's checks,
 * the invite share and the contacts import. Helpers open activities through the Screens rule, read
 * the friend rows the RecyclerView has bound, and open a row's settings popup. Tests switch user
 * with loginAs while one HomeActivity stays open, so its list is expected to follow the logged-in
 * account.
 */
package com.lorlelor.findlocation

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.lorlelor.findlocation.activity.AddFriendsActivity
import com.lorlelor.findlocation.activity.HomeActivity
import com.lorlelor.findlocation.view.MosaicTextView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.yanzhenjie.permission.bridge.BridgeActivity
import com.yanzhenjie.permission.bridge.BridgeService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val server = StubServer()
    }

    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    @get:Rule
    val screens = Screens()

    private fun <T : Activity> open(c: Class<T>): T = screens.open(Robolectric.buildActivity(c)).get()
    /**
     * Runs main-looper work due within 50 ms of fake time, so posted UI updates land before a
     * check.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun click(v: View, id: Int) = v.findViewById<View>(id).performClick()

    /**
     * Makes the current user a member: tryTrial starts the trial with an ignored callback, then
     * the test waits until isCanUseVip holds.
     */
    private fun member() {
        PagerEnum.tryTrial { _, _ -> }
        waitFor { UserInfo2.isCanUseVip }
    }

    /**
     * Only positions with a bound view holder give a row; mapNotNull drops the rest, so a long
     * list can give fewer rows than itemCount.
     */
    private fun rows(a: Activity, id: Int = R.id.friendRecyclerView): List<View> {
        settle()
        val rv = a.findViewById<RecyclerView>(id)
        return (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun names(a: Activity) = rows(a).map { text(it, R.id.friendItemName) }

    /** Opens row i's settings popup; gives its entry id. */
    private fun setting(home: Activity, i: Int, id: Int): View {
        click(rows(home)[i], R.id.friendItemPermission)
        // The popup is the latest one the app showed, as Robolectric's shadow records it.
        return shadowOf(app).latestPopupWindow.contentView.findViewById(id)
    }

    /**
     * Gives the open add screen and a function that types a number and taps add, so one screen can
     * be tried with several numbers.
     */
    private fun addFriends(): Pair<AddFriendsActivity, (String) -> Unit> {
        val act = open(AddFriendsActivity::class.java)
        return act to { p: String ->
            act.findViewById<EditText>(R.id.inputPhoneNumber).setText(p)
            click(act.window.decorView, R.id.addFriendBtn)
        }
    }

    @Test
    fun aAsksBByPhoneBAgreesInMessagesAndBothListsShowEachOther() {
        val a = newPhone()
        val b = newPhone()
        // b logs in first so its account exists when a, the last login, asks for it.
        loginAs(b)
        loginAs(a)
        member()
        val add = addFriends().second
        add(b)
        // The add tap only opens a confirm dialog; the request is sent on confirm.
        click(ShadowDialog.getLatestDialog().window!!.decorView, R.id.confirm)
        waitFor { toast() == "好友申请信息发送成功" }

        loginAs(b)
        val home = open(HomeActivity::class.java)
        // The dot on the message tab (index 2) must turn enabled for the new request and off again
        // once that tab is opened.
        val dot = home.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(2)!!.customView!!.findViewById<View>(R.id.redMsg)
        waitFor { dot.isEnabled }
        home.findViewById<MyViewPager>(R.id.homeViewPager).currentItem = 2
        assertFalse(dot.isEnabled)
        val message = { rows(home, R.id.messageRecycler).firstOrNull() }
        waitFor { message() != null }
        // The request text names the asker by phone number, and the status shows the pending
        // label.
        assertTrue(text(message()!!, R.id.messageContent).startsWith("用户 $a 希望添加你为好友"))
        assertEquals("待处理", text(message()!!, R.id.messageStatus))
        // entering the tab again reloads the list; 同意 is tapped once that answer has come (it
        // waits in the main looper), before it is shown
        val row = message()!!
        home.findViewById<MyViewPager>(R.id.homeViewPager).currentItem = 0
        home.findViewById<MyViewPager>(R.id.homeViewPager).currentItem = 2
        Thread.sleep(500)
        click(row, R.id.messageAgree)
        waitFor { text(message()!!, R.id.messageStatus) == "已同意" }
        // After agreeing, the agree button is gone, not only disabled.
        assertEquals(View.GONE, message()!!.findViewById<View>(R.id.messageAgree).visibility)

        home.findViewById<MyViewPager>(R.id.homeViewPager).currentItem = 0
        // Each list starts with the viewer's own row, then the friend.
        waitFor { names(home) == listOf(b, a) }
        // B is no member: only the own row's address is readable
        val address = rows(home).map { it.findViewById<MosaicTextView>(R.id.friendItemAddress).paint.maskFilter }
        assertNull(address[0])
        assertNotNull(address[1])
        loginAs(a)
        // The same home screen follows the login switch without being reopened.
        waitFor { names(home) == listOf(a, b) }
    }

    @Test
    fun renameIsStoredOnTheViewersSideAndBlankIsRefused() {
        // The first of the pair is the one logged in, so row 0 is a's own and row 1 is b.
        val (a, b) = server.friendPair()
        val home = open(HomeActivity::class.java)
        waitFor { names(home).size == 2 }
        setting(home, 1, R.id.modifyRemarks).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Spaces alone count as blank: refused with a toast while the dialog stays for the second
        // try.
        dialog.findViewById<EditText>(R.id.inputRemark).setText("  ")
        click(dialog.window!!.decorView, R.id.tv_sure)
        assertEquals("请输入新昵称", toast())
        dialog.findViewById<EditText>(R.id.inputRemark).setText("老同学")
        click(dialog.window!!.decorView, R.id.tv_sure)
        waitFor { toast() == "修改备注成功" }
        // The friend's row now shows the remark instead of the phone number.
        assertEquals(listOf(a.user_mobile, "老同学"), names(home))
        // Read as b sees the relation: the new remark sits in host_remark_guest while
        // guest_remark_host stays empty, so the remark belongs to one side only.
        val relation = server.call("/usercenter/app/friendList", mapOf("user_id" to b.user_id))
            .getJSONArray("data").getJSONObject(0)
        assertEquals("老同学", relation.getString("host_remark_guest"))
        assertEquals("", relation.getString("guest_remark_host"))
    }

    @Test
    fun friendDeniedTheLookIsRefusedTheTrack() {
        val (a, b) = server.friendPair()
        val home = open(HomeActivity::class.java)
        waitFor { names(home).size == 2 }
        // The entry's label flips with the setting, so reopening the popup shows the change took.
        val notSee = setting(home, 1, R.id.notSee) as TextView
        assertEquals("不让ta看", notSee.text)
        notSee.performClick()
        waitFor { toast() == "设置成功" }
        assertEquals("让ta看", (setting(home, 1, R.id.notSee) as TextView).text)
        shadowOf(app).latestPopupWindow.dismiss()

        // As the friend, now a member, tapping a's row must give the refusal dialog instead of a
        // track.
        loginAs(b.user_mobile!!)
        member()
        waitFor { names(home) == listOf(b.user_mobile, a.user_mobile) }
        rows(home)[1].performClick()
        assertEquals("抱歉，您没有权限查看对方的轨迹，请联系对方，允许您查看对方轨迹。",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun deleteEndsTheFriendshipOnBothSides() {
        val (a, b) = server.friendPair()
        val home = open(HomeActivity::class.java)
        waitFor { names(home).size == 2 }
        setting(home, 1, R.id.deleteFriends).performClick()
        // The positive button confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { toast() == "删除成功" }
        assertEquals(listOf(a.user_mobile), names(home))
        // b's list on the server is empty as well, so the link is gone on both sides.
        assertEquals(0, server.call("/usercenter/app/friendList", mapOf("user_id" to b.user_id)).getJSONArray("data").length())
    }

    @Test
    fun addFriendChecksThePhoneTheMembershipAndTheAccount() {
        loginAs(newPhone())
        val (act, add) = addFriends()
        // A letter in the number, then ten digits: each is refused with its own toast before any
        // request, checked without waiting.
        add("1380013800a")
        assertEquals("请输入正确的手机号", toast())
        add("1380013800")
        assertEquals("请输入11位手机号码", toast())
        // no member while the pay alert is on: nothing is sent, home shows the find-friend animation
        val home = open(HomeActivity::class.java)
        // The switch is turned off right after the tap so the steps that follow run with it off.
        PagerEnum.alertSwitch.state = true
        add(newPhone())
        PagerEnum.alertSwitch.state = false
        assertTrue(act.isFinishing)
        assertEquals(1, home.findViewById<MyViewPager>(R.id.homeViewPager).currentItem)

        member()
        // As a member, a fresh number passes the checks, but the server holds no account for it.
        addFriends().second(newPhone())
        click(ShadowDialog.getLatestDialog().window!!.decorView, R.id.confirm)
        waitFor { toast() == "该手机号还未注册，请邀请对方下载使用" }
    }

    @Test
    fun inviteSharesTheServersText() {
        loginAs(newPhone())
        val act = addFriends().first
        click(act.window.decorView, R.id.addWechatFriend)
        // as? gives null until a bottom sheet is the latest dialog, so the wait ends only once the
        // share sheet shows.
        waitFor { (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.isShowing == true }
        click(ShadowDialog.getLatestDialog().window!!.decorView, R.id.confirm)
        val sent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        val text = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text must begin with the app's label as the package manager reports it.
        assertTrue(text.startsWith(app.applicationInfo.loadLabel(app.packageManager).toString()))
        assertTrue(text.contains("http://"))
    }

    /**
     * Answers every query with one row of display_name and data1, where data1 is the number the
     * test sets in the companion; the other operations change nothing.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("display_name", "data1")).apply { addRow(arrayOf("张三", number)) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        /**
         * Kept in the companion so the test can change the answer between two results.
         */
        companion object { var number = "" }
    }

    @Test
    fun contactImportAsksThenFillsOnlyMobileNumbers() {
        loginAs(newPhone())
        // Registered under the com.android.contacts authority, so the picked content URI is
        // answered by Contacts.
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        // AndPermission asks through its bridge service, bound here as the system binds it: by the
        // manifest's entry for the library's action
        val bind = Intent(app.packageName + ".andpermission.bridge").setPackage(app.packageName)
        // The manifest must declare a service for this action; the !! fails the test when it does
        // not.
        val service = app.packageManager.resolveService(bind, 0)!!.serviceInfo
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(service.packageName, service.name),
            Robolectric.buildService(BridgeService::class.java).create().get().onBind(bind))
        val act = addFriends().first
        click(act.window.decorView, R.id.toContact)
        click(ShadowDialog.getLatestDialog().window!!.decorView, R.id.myAlertOk) // the explanation first
        // The permission request starts BridgeActivity, which Robolectric only records; it is then
        // built from that recorded intent.
        val prompt = waitForValue { shadowOf(app).nextStartedActivity }
        assertEquals(BridgeActivity::class.java.name, app.packageManager.resolveActivity(prompt, 0)!!.activityInfo.name)
        val bridge = screens.open(Robolectric.buildActivity(BridgeActivity::class.java, prompt)).get()
        val asked = shadowOf(bridge).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())
        // Granted first, so a later permission check agrees with the GRANTED result passed next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS) // the user allows it
        bridge.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Only an ACTION_PICK started for result counts as the contact picker.
        val pick = waitForValue { shadowOf(act).nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_PICK } }
        val input = act.findViewById<EditText>(R.id.inputPhoneNumber)
        // A mobile number with +86, spaces and dashes must fill the field as its 11 digits, e.g.
        // "+86 138-0013-8000" gives 13800138000; a landline leaves the field empty.
        for ((number, field) in listOf("+86 138-0013-8000" to "13800138000", "0571-88888888" to "")) {
            Contacts.number = number
            // The same pick request is answered twice with the same data URI; only Contacts.number
            // changes between the rounds.
            shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
            assertEquals(field, input.text.toString())
        }
        // The landline round also leaves the format dialog as the latest one.
        assertEquals("手机号码格式不正确",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
    }
}
