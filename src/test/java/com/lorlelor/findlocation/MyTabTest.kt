/*
 * Tests the My tab of HomeActivity and the screens it opens, plus two views that can be built on
 * their own. Most tests open the tab with myTab, click a view, take the next started intent from
 * the application's shadow and build the target activity from that intent with opened, so its
 * extras arrive. Pages that show a link are checked through the URL their WebView last loaded.
 * home is set only by myTab, so myTab must run before home is used. loginAs is mostly called after
 * the tab already exists, so the assertions also show that the tab follows changes to the login.
 */
package com.lorlelor.findlocation

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lorlelor.findlocation.activity.*
import com.lorlelor.findlocation.fragment.MyFragment
import com.lorlelor.findlocation.view.SelectorTextWindow
import com.renlalio.baselibrary.AboutActivity
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.dp2Px
import org.junit.Assert.*
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MyTabTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val server = StubServer()
    }

    /**
     * A getter, so each read returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by myTab; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var home: ActivityController<HomeActivity>

    @get:Rule
    val screens = Screens()

    /** HomeActivity on the My tab, once the start's visitor login is done; the tab's view. */
    private fun myTab(): View {
        waitFor { UserInfo2.userInfo != null }
        home = screens.open(Robolectric.buildActivity(HomeActivity::class.java))
        // Index 3 of the pager holds MyFragment; idling lets that fragment attach and bind before
        // requireView is called.
        home.get().findViewById<ViewPager>(R.id.homeViewPager).currentItem = 3
        shadowOf(getMainLooper()).idle()
        return home.get().supportFragmentManager.fragments.first { it is MyFragment }.requireView()
    }

    /**
     * performClick returns true only when a click listener ran, so a view with no listener fails
     * the test here instead of doing nothing.
     */
    private fun View.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    /**
     * The Activity forms search the window's decor view, which covers everything set as content.
     */
    private fun Activity.click(id: Int) = window.decorView.click(id)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.text(id: Int) = window.decorView.text(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Presses the positive button of the latest AlertDialog, then idles the main looper so any
     * work the button posted has run.
     */
    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
    }
    /**
     * nextStartedActivity removes the intent it returns, so each call gives the next unread one;
     * peekNextStartedActivity looks without removing.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /** The activity the last click started, checked to be c, then built from that intent. */
    private fun <T : Activity> opened(c: Class<T>): T {
        val intent = started()
        assertEquals(c.name, intent.component?.className)
        // Built from that very intent, so the screen sees the extras the click put in.
        return Robolectric.buildActivity(c, intent).setup().get()
    }

    /**
     * The WebView is the first child of the content frame; its shadow reports the last URL handed
     * to it.
     */
    private fun webUrl() = opened(WebViewActivity::class.java).findViewById<ViewGroup>(android.R.id.content)
        .getChildAt(0).let { shadowOf(it as WebView).lastLoadedUrl }

    @Test
    fun myTabShowsTheUserAndLogsOut() {
        val tab = myTab()
        val user = loginAs("13800000001")
        // The tab was built before loginAs, so its name line follows the login without being
        // reopened.
        assertEquals("13800000001", tab.text(R.id.userName))
        assertEquals("开通vip", tab.text(R.id.vipValidity))
        // A long press on the avatar toasts the user's id.
        tab.findViewById<View>(R.id.userIcon).performLongClick()
        assertEquals("ID:${user.user_id}", toast())
        tab.click(R.id.vipValidity) // forwards to openHuiy: a non-member buys
        assertEquals(OpenMemberActivity::class.java.name, started().component?.className)
        tab.click(R.id.logOut)
        // After the confirmed log-out the user is gone and the name line invites a login; a second
        // log-out only toasts that nobody is logged in.
        confirm()
        assertNull(UserInfo2.userInfo)
        assertEquals("点击登录", tab.text(R.id.userName))
        tab.click(R.id.logOut)
        assertEquals("您还未登录", toast())
        tab.click(R.id.openHuiy) // logged out: one-click login has no number, so SMS login
        assertEquals(PhoneLoginActivity::class.java.name, started().component?.className)
    }

    @Test
    fun membershipLineShowsTrialEndDateAndLifelong() {
        val tab = myTab()
        val user = loginAs("13800000002")
        var trial = false
        // tryTrial reports through its callback; the wait ends once it has reported success.
        PagerEnum.tryTrial { ok, _ -> trial = ok }
        waitFor { trial }
        // The tab is refreshed by the pause and resume and then shows the trial's end with month,
        // day and time.
        home.pause().resume()
        val end = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(UserInfo2.userInfo!!.user_trialExpire)
        assertEquals(end, tab.text(R.id.vipValidity))
        for (level in listOf(1, 4)) { // a month's plan, then the lifelong one, paid on the server
            // Orders are made and notified on the server directly; the level is the second field
            // of the body, and only level 4 makes the user permanent.
            val order = server.call("/usercenter/payment/aliPaymentAndroid", mapOf("body" to "VIP_${level}_${user.user_id}_c_1_0_6"))
            server.call("/usercenter/payment/notify", mapOf("order_no" to order.getJSONObject("data").getString("order_no")))
            UserInfo2.visitorLogin()
            // The wait also checks isPermanentVip, so the line is not read before the refreshed
            // user matches the level just paid.
            waitFor { UserInfo2.isVip && UserInfo2.userInfo!!.isPermanentVip == (level == 4) }
            // A permanent member sees 永久会员; any other member sees the end date in yyyy-MM-dd form.
            val line = if (level == 4) "永久会员" else SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(UserInfo2.userInfo!!.vipExpire)
            assertEquals(line, tab.text(R.id.vipValidity))
        }
        // A permanent member who taps to buy gets only a toast.
        tab.click(R.id.openHuiy)
        assertEquals("您已经是永久会员", toast())
    }

    @Test
    fun shareSendsTheServersText() {
        myTab().click(R.id.shareFriend)
        // peek looks without removing, so started() below still gets the share intent; the wait
        // allows for the share text arriving later.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val share = started()
        assertEquals(Intent.ACTION_SEND, share.action)
        // The text must name this app's package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("package=${app.packageName}"))
    }

    @Test
    fun questionOpensItsAnswerMarked() {
        myTab().click(R.id.question)
        // Child 2 is the third question; the answer screen then marks question3 with the highlight
        // colour.
        opened(QuestionActivity::class.java).findViewById<LinearLayout>(R.id.questionList).getChildAt(2).performClick()
        val answers = opened(AnswerActivity::class.java)
        // Idled so work posted on the answer screen runs before the background is read.
        shadowOf(getMainLooper()).idle()
        assertEquals(Color.parseColor("#c9e7ff"), (answers.findViewById<View>(R.id.question3).background as ColorDrawable).color)
    }

    @Test
    fun customerServiceSendsFeedbackMailsAndCopies() {
        myTab().click(R.id.feedback)
        val feedback = opened(FeedbackActivity::class.java)
        shadowOf(app).checkActivities(true) // only the manifest's activities: no mail app, no browser
        feedback.click(R.id.sendMail)
        // With no mail app installed, sending mail only toasts a hint.
        assertEquals("请先安装邮箱应用", toast())
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // endIcon2 copies the email address shown on the screen; endIcon3 copies a fixed number.
        feedback.click(R.id.endIcon2)
        assertEquals(feedback.text(R.id.email), clipboard.primaryClip!!.getItemAt(0).text)
        feedback.click(R.id.endIcon3)
        assertEquals("123456789", clipboard.primaryClip!!.getItemAt(0).text)
        feedback.click(R.id.sendQQ)
        // sendQQ opens a support page in the app's WebViewActivity.
        assertTrue(webUrl().startsWith("https://support.example/webim/"))
        feedback.click(R.id.sendFeedback)
        val send = opened(SendFeedbackActivity::class.java)
        send.click(R.id.feedbackSubmit)
        // An empty submission is refused with a toast; with content and a contact, the screen
        // finishes and thanks the user.
        assertEquals("请输入反馈内容", toast())
        send.findViewById<EditText>(R.id.feedbackContent).setText("定位不准")
        send.findViewById<EditText>(R.id.feedbackContact).setText("13800000003")
        send.click(R.id.feedbackSubmit)
        waitFor { send.isFinishing }
        assertEquals("感谢您的反馈", toast())
    }

    @Test
    fun aboutOpensDocumentsAndAboutPage() {
        myTab().click(R.id.aboutUs)
        val info = opened(AppInfoActivity::class.java)
        info.click(R.id.privacy)
        // Both documents open in WebViewActivity, with the package name in their path and a query
        // after it.
        assertTrue(webUrl().startsWith("http://privacy.example/privacy_policy/aaa_jianbao/${app.packageName}/privacy_policy.html?"))
        info.click(R.id.yonghu)
        assertTrue(webUrl().contains("/${app.packageName}/user_agreement.html?"))
        info.click(R.id.aboutUs)
        val about = opened(AboutActivity::class.java)
        assertEquals("3.4", about.text(R.id.version))
        about.click(R.id.appBeiAn)
        // The filing link leaves the app through an intent whose data is the URL.
        assertEquals("https://beian.miit.gov.cn/#/Integrated/recordQuery", started().dataString)
    }

    @Test
    fun logOffDeletesTheAccount() {
        val tab = myTab()
        val user = loginAs("13800000004")
        tab.click(R.id.myMessage)
        val account = opened(AccountManagerActivity::class.java)
        // The account screen shows the mobile number and the id from the login.
        assertEquals("13800000004", account.text(R.id.accountMobile))
        assertEquals("${user.user_id}", account.text(R.id.accountId))
        account.click(R.id.logOff)
        confirm()
        // A confirmed deletion finishes the screen and logs the user out.
        waitFor { account.isFinishing }
        assertNull(UserInfo2.userInfo)
        assertEquals("点击登录", tab.text(R.id.userName))
        // Deleting again on the server reports the user missing, which shows the account is gone
        // there too.
        assertEquals("用户不存在", server.call("/usercenter/app/deleteAccount", mapOf("user_id" to user.user_id)).getString("msg"))
        tab.click(R.id.myMessage)
        // Once logged out, the account screen refuses the deletion with a toast.
        opened(AccountManagerActivity::class.java).click(R.id.logOff)
        assertEquals("您还未登录", toast())
    }

    @Test
    fun tutorialHasFiveTitledPagesScaledToTheScreen() {
        myTab().click(R.id.useTutorial)
        val tutorial = opened(UseTutorialsActivity::class.java)
        val tabs = tutorial.findViewById<TabLayout>(R.id.useTabLayout)
        assertEquals(5, tabs.tabCount)
        // The fifth tab's title is read through its custom view.
        assertEquals("删除好友", tabs.getTabAt(4)!!.customView!!.findViewById<TextView>(R.id.useTabTitle).text)
        // inJustDecodeBounds reads only the image's size, not its pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(tutorial.resources, R.mipmap.ic_use_add_friends, bounds)
        val height = tutorial.findViewById<ImageView>(R.id.tabItemContent).layoutParams.height
        assertTrue(height > 0)
        // The image's height is scaled to the screen width while keeping its ratio: a 750×1500
        // image on a 1080-pixel-wide screen gives 1500 / 750 × 1080 = 2160; toInt truncates any
        // fraction.
        assertEquals((bounds.outHeight.toFloat() / bounds.outWidth * tutorial.resources.displayMetrics.widthPixels).toInt(), height)
    }

    @Test
    fun permissionsAskThenOpenTheSystemSettings() {
        myTab().click(R.id.permission)
        val screen = opened(SetPermissionActivity::class.java)
        val location = screen.findViewById<TextView>(R.id.locationState)
        // 去开启 marks a permission that is not yet granted, and 已开启 one that is.
        assertEquals("去开启", location.text)
        location.performClick()
        confirm() // requestPermission's explaining dialog
        val asked = shadowOf(screen).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in asked.requestedPermissions)
        // The permissions are granted on the application shadow and the result is delivered by
        // hand; IntArray(2) holds two zeros, and each zero equals
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2))
        assertEquals("已开启", location.text)
        // Contacts is still not granted, so only the location line changed.
        assertEquals("去开启", screen.text(R.id.contactsState))
        // Clicking a permission that is already granted sends the user to this app's details page
        // in the system settings.
        location.performClick()
        val settings = started()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
    }

    @Test
    fun selectorWindowReportsAndMarksTheTappedText() {
        // The window needs only an anchor view in a running activity, so a plain Activity is
        // enough.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val anchor = View(activity).also { activity.setContentView(it) }
        val window = SelectorTextWindow(activity, listOf("13800000005", "13800000006"))
        var picked = ""
        window.setSelectorTextListener { picked = it }
        window.show(anchor)
        // Idled so the shown window's list has laid out its rows.
        shadowOf(getMainLooper()).idle()
        val list = window.view.findViewById<RecyclerView>(R.id.windowRecycler)
        val row = list.getChildAt(1)
        // Tapping a row reports its text and selects it; tapping another row moves the selection
        // and clears the first.
        row.performClick()
        assertEquals("13800000006", picked)
        assertTrue(row.isSelected)
        list.getChildAt(0).performClick()
        assertFalse(row.isSelected)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun textIconIsARoundBadge() {
        val icon = getTextIcon("李")
        // The badge is 36 dp wide; (0, 0) lies outside a circle that fills it, while (size / 2, 2)
        // sits two pixels below the top centre, inside it.
        val size = dp2Px(36f)
        assertEquals(size, icon.width)
        assertEquals(Color.TRANSPARENT, icon.getPixel(0, 0)) // outside the circle
        assertNotEquals(0, Color.alpha(icon.getPixel(size / 2, 2))) // inside its top edge
    }
}
