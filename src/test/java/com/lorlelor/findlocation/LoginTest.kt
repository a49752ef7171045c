/*
 * Robolectric tests of login against one class-wide stub server: the visitor account tied to the
 * device id, the SMS login that binds a number to it, the login form's checks, one-click login
 * from the guide, and logout from the My tab. Most tests first wait for the start's visitor login
 * and log out. visitor() repeats that login and returns the account, and myTab() opens page 3 of
 * home and returns MyFragment's view.
 */
package com.lorlelor.findlocation

import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lorlelor.findlocation.activity.GuideActivity
import com.lorlelor.findlocation.activity.HomeActivity
import com.lorlelor.findlocation.activity.PhoneLoginActivity
import com.lorlelor.findlocation.fragment.MyFragment
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.model.LoginViewModel
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val server = StubServer()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Waits for the app start's visitor login, then logs out: the state the login screens start from. */
    private fun loggedOut() {
        waitFor { UserInfo2.userInfo != null }
        UserInfo2.logOut()
    }

    /** Runs the visitor login an app start runs; gives the account it answers. */
    private fun visitor(): UserInfo2 {
        UserInfo2.visitorLogin()
        return waitForValue { UserInfo2.userInfo }
    }

    private fun loginScreen() = Robolectric.buildActivity(PhoneLoginActivity::class.java).setup().get()

    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @get:Rule
    val screens = Screens()

    /**
     * A home screen is opened only when none is given; page 3 is set and the looper idled so the
     * fragment is created.
     */
    private fun myTab(home: HomeActivity = screens.open(Robolectric.buildActivity(HomeActivity::class.java)).get()): View {
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 3
        shadowOf(Looper.getMainLooper()).idle()
        // first fails if MyFragment has not been added.
        return home.supportFragmentManager.fragments.first { it is MyFragment }.requireView()
    }

    @Test
    fun visitorLoginGivesThisDeviceOneAccountWithoutMobile() {
        loggedOut()
        // A fixed device id, so both visitor logins come from the same device.
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "visitor-device")
        val first = visitor()
        assertNull(first.user_mobile)
        assertTrue(GuideActivity.isLogin())
        UserInfo2.logOut()
        // Logging out and in again as visitor gives the same user_id: the account follows the
        // device.
        assertEquals(first.user_id, visitor().user_id)
    }

    @Test
    fun smsLoginBindsTheMobileToTheVisitorsAccount() {
        loggedOut()
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "sms-device")
        // Kept to check that the SMS login keeps this user_id.
        val visitor = visitor().user_id
        val screen = loginScreen()
        assertTrue(!screen.isFinishing)
        val root = screen.window.decorView
        root.type(R.id.inputPhoneNumber, "13800000001")
        root.findViewById<View>(R.id.getVerifyCode).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码已成功发送到你的手机上" }
        // The send button stays disabled after a code was sent.
        assertTrue(!root.findViewById<View>(R.id.getVerifyCode).isEnabled)
        // The code the server made for this number.
        root.type(R.id.inputVerifyCode, server.smsCode("13800000001"))
        // The agreement is ticked by setting selected directly.
        root.findViewById<View>(R.id.protocol).isSelected = true
        root.findViewById<View>(R.id.toLogin).performClick()
        waitFor { screen.isFinishing }
        assertEquals("13800000001", UserInfo2.userInfo?.user_mobile)
        assertEquals(visitor, UserInfo2.userInfo?.user_id)
    }

    @Test
    fun loginScreenChecksPhoneAgreementAndCode() {
        loggedOut()
        val root = loginScreen().window.decorView
        root.type(R.id.inputPhoneNumber, "1380000000")
        root.findViewById<View>(R.id.getVerifyCode).performClick()
        // A 10-digit number is refused at once, and the button stays enabled.
        assertEquals("请输入11位的手机号", ShadowToast.getTextOfLatestToast())
        assertTrue(root.findViewById<View>(R.id.getVerifyCode).isEnabled)
        root.findViewById<View>(R.id.protocol).isSelected = false
        root.findViewById<View>(R.id.toLogin).performClick()
        assertEquals("请先同意用户协议", ShadowToast.getTextOfLatestToast())
        // A click ticks the agreement again, so the blank code is the next thing refused.
        root.findViewById<View>(R.id.protocol).performClick()
        root.type(R.id.inputPhoneNumber, "13800000002")
        root.type(R.id.inputVerifyCode, "  ")
        root.findViewById<View>(R.id.toLogin).performClick()
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongCodeShowsTheServersMessage() {
        loggedOut()
        server.call("/usercenter/app/sendCode", mapOf("mobile" to "13800000003"))
        // Any code but the server's own: 111111 when the real one is 000000, else 000000.
        val wrong = if (server.smsCode("13800000003") == "000000") "111111" else "000000"
        val screen = loginScreen()
        val root = screen.window.decorView
        root.type(R.id.inputPhoneNumber, "13800000003")
        root.type(R.id.inputVerifyCode, wrong)
        root.findViewById<View>(R.id.protocol).isSelected = true
        root.findViewById<View>(R.id.toLogin).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        // No account after the failed login, since the test began logged out.
        assertNull(UserInfo2.userInfo)
        assertTrue(!screen.isFinishing)
    }

    @Test
    fun oneClickLoginFromTheGuideLogsIntoTheDevicesNumber() {
        loggedOut()
        // The shadow's line number is the device number the login is expected to use.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("13800000005")
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val pager = guide.findViewById<ViewPager2>(R.id.guideViewPager)
        // Jumps to page 3 without smooth scrolling; the looper idles so its view holder is bound.
        pager.setCurrentItem(3, false)
        shadowOf(Looper.getMainLooper()).idle()
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(3)!!
            .itemView.findViewById<TextView>(R.id.next).performClick()
        waitFor { guide.isFinishing }
        assertEquals("13800000005", UserInfo2.userInfo?.user_mobile)
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // the login answers once: a refused token fails alone, a good one succeeds once
        val answers = ArrayList<String>()
        for (token in listOf("phone:1380", "phone:13800000005")) {
            val before = answers.size
            // The second argument is null; success appends "ok", failure appends its message.
            LoginViewModel().oneClickLogin(token, null, { answers += "ok" }, { answers += it })
            // Each token waits for its own answer, seen as the list growing.
            waitFor { answers.size > before }
        }
        assertEquals(listOf("一键登录失败，请使用验证码登录", "ok"), answers)
    }

    @Test
    fun oneClickLoginWithoutANumberOpensTheSmsScreen() {
        loggedOut()
        myTab().findViewById<View>(R.id.userIcon).performClick()
        assertEquals(PhoneLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun logoutFromTheMyTab() {
        val user = loginAs("13800000004").user_id
        val home = screens.open(Robolectric.buildActivity(HomeActivity::class.java)).get()
        val tab = myTab(home)
        assertEquals("13800000004", tab.findViewById<TextView>(R.id.userName).text.toString())
        tab.findViewById<View>(R.id.logOut).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles so the confirmed logout reaches the tab's views.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(UserInfo2.userInfo)
        assertEquals("点击登录", tab.findViewById<TextView>(R.id.userName).text.toString())
        // the map tab keeps the own row: its track button still opens the range sheet
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<View>(R.id.rili).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is BottomSheetDialog)

        // the next start's visitor login gives this device an account without the mobile
        assertNull(visitor().user_mobile)
        assertEquals("点击登录", myTab(home).findViewById<TextView>(R.id.userName).text.toString())
        assertEquals(user, loginAs("13800000004").user_id) // the number finds its account again
    }

    @Test
    fun logoutWithoutAMobileSaysNotLoggedIn() {
        loggedOut()
        // Fully logged out, so the tab answers with a toast instead of the confirm dialog.
        myTab().findViewById<View>(R.id.logOut).performClick()
        assertEquals("您还未登录", ShadowToast.getTextOfLatestToast())
    }
}
