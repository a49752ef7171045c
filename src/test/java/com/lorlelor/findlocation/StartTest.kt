/*
 * Drives the app's first screens under Robolectric against the stub server: the splash's agreement
 * dialog, where the splash goes next, and the guide pager. Most tests wait for UserInfo2 to hold a
 * user, shape that state by logging out or restoring, build a screen, then advance the main looper
 * before reading the next started activity.
 */
package com.lorlelor.findlocation

import android.app.Application
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import com.lorlelor.findlocation.activity.GuideActivity
import com.lorlelor.findlocation.activity.HomeActivity
import com.renlalio.baselibrary.bean.UserInfo2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        /**
         * JUnit wants a class rule as a static member; the get: target with JvmStatic puts the
         * annotation on a static getter, so one stub server runs for the whole class.
         */
        @get:ClassRule
        @JvmStatic
        val server = StubServer()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the splash through setup, then answers the latest dialog, the agreement shown on first
     * start, with its yes or no button, and returns the controller.
     */
    private fun startSplash(agree: Boolean) = Robolectric.buildActivity(SplashActivity::class.java).setup().also {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(if (agree) R.id.yes else R.id.no).performClick()
    }

    @Test
    fun firstStartAgreeGoesHomeOnceTheVisitorIsLoggedIn() {
        // The start's visitor login must finish first, since with nobody logged in the splash goes
        // to the guide instead.
        waitFor { UserInfo2.getUserInfo() != null }
        val splash = startSplash(agree = true).get()
        // Advances the paused main looper clock by 1.5 s so work the splash posted with a delay
        // runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
        // the answer is remembered: the next start shows no agreement
        ShadowDialog.reset()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun firstStartDisagreeClosesTheApp() {
        val splash = startSplash(agree = false).get()
        assertTrue(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun splashGoesToTheGuideWhenNobodyIsLoggedIn() {
        waitFor { UserInfo2.getUserInfo() != null }
        UserInfo2.logOut()
        startSplash(agree = true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(GuideActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun guidePagesToItsLastPageThenLeavesWhenTheUserArrives() {
        waitFor { UserInfo2.getUserInfo() != null }
        val user = UserInfo2.getUserInfo()!!
        UserInfo2.logOut()
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val pager = guide.findViewById<ViewPager2>(R.id.guideViewPager)
        // Three clicks move the pager from page 0 to page 3; each finds the current page's row in
        // the pager's inner RecyclerView, its first child.
        repeat(3) {
            val next = (pager.getChildAt(0) as androidx.recyclerview.widget.RecyclerView)
                .findViewHolderForAdapterPosition(pager.currentItem)!!.itemView.findViewById<TextView>(R.id.next)
            assertEquals("下一步", next.text.toString())
            next.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(3, pager.currentItem)
        assertFalse(guide.isFinishing)
        // Stores the saved user again as JSON; nothing else happens before the checks, so the
        // guide must start the home screen on this alone.
        UserInfo2.updateUserInfo(com.google.gson.Gson().toJson(user))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(guide.isFinishing)
    }
}
