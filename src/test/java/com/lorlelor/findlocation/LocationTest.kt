/*
 * Robolectric tests of location: a fix from the location service reaching the home screen and the
 * server, the track screen's line, markers and empty cases, the time pickers' limits, a friend
 * list that fails at start, and the map tab's range sheet and VIP lock. Positions are put on the
 * server through upload(), and tracks are opened with track(), which wraps a user as FriendInfo
 * for FriendTrackActivity. The WZMap is checked through the polylines and markers it holds.
 */
package com.lorlelor.findlocation

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lorlelor.findlocation.activity.FriendTrackActivity
import com.lorlelor.findlocation.activity.HomeActivity
import com.lorlelor.findlocation.activity.OpenMemberActivity
import com.lorlelor.findlocation.activity.PreviewFriendTrackActivity
import com.lorlelor.findlocation.dialog.PayTipDialog
import com.lorlelor.findlocation.fragment.DatePickerFragment
import com.lorlelor.findlocation.fragment.LocationFragment
import com.lorlelor.findlocation.fragment.TimePickerFragment
import com.lorlelor.findlocation.model.HomeViewModel
import com.lorlelor.findlocation.service.LocationUpdateService
import com.renlalio.baselibrary.MyDialog
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.wz.location.map.model.LatLng
import com.wz.location.map.view.WZMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val server = StubServer()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One hour in milliseconds: 3,600,000.
     */
    private val hour = TimeUnit.HOURS.toMillis(1)

    @get:Rule
    val screens = Screens()

    private fun <T : Activity> open(c: ActivityController<T>): T = screens.open(c).get()
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun map(a: Activity) = a.findViewById<WZMap>(R.id.wzMap)

    private fun upload(u: UserInfo2, lat: Double, lng: Double) =
        server.call("/usercenter/app/uploadLocation", mapOf("user_id" to u.user_id, "latitude" to lat, "longitude" to lng))

    /**
     * Opens u's track between start and end, both in milliseconds, under the fixed title that
     * ownTrack later checks.
     */
    private fun track(u: UserInfo2, start: Long, end: Long) = open(Robolectric.buildActivity(FriendTrackActivity::class.java,
        FriendTrackActivity.getIntent(app, FriendTrackActivity.FriendInfo(u.user_id, "我自己", "", "", ""), start, end)))

    /** Picks date and time in the two picker dialogs the tapped field opened. */
    private fun pick(a: FragmentActivity, c: Calendar) {
        // Settles first so the picker fragment is added; single fails when there is none or more
        // than one.
        fun shown(k: Class<*>) = settle().let { (a.supportFragmentManager.fragments.single { k.isInstance(it) } as DialogFragment).dialog!! }
        (shown(DatePickerFragment::class.java) as DatePickerDialog).run {
            // Calendar months count from 0, as DatePickerDialog also expects.
            updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        (shown(TimePickerFragment::class.java) as TimePickerDialog).run {
            updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Settles so the chosen time is checked and written back before the test reads it.
        settle()
    }

    @Test
    fun aFixReachesTheScreensTheServerAndTheFriendsList() {
        val (me, friend) = server.friendPair()
        // Both permissions are granted before home opens, so it can start the location service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        open(Robolectric.buildActivity(HomeActivity::class.java))
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationUpdateService::class.java.name, started.component!!.className)
        // Robolectric records the start but does not run the service, so it is built from the
        // recorded intent and given one start command with flags 0 and id 1.
        val service = Robolectric.buildService(LocationUpdateService::class.java, started).create().startCommand(0, 1)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9; longitude = 116.4; time = System.currentTimeMillis() })
        // The coordinates are stored as strings: 39.9 becomes "39.9".
        waitFor { HomeViewModel.myselfFriendBean.latitude == "39.9" }
        assertEquals("116.4", HomeViewModel.myselfFriendBean.longitude)
        assertEquals(39.9, LocationFragment.getLastLocation()!!.latitude, 0.0)
        // Read as the friend's list: row 0 must be me with the new position.
        val seen = { server.call("/usercenter/app/friendList", mapOf("user_id" to friend.user_id)).getJSONArray("data").getJSONObject(0) }
        waitFor { seen().getString("latitude") == "39.9" }
        assertEquals(me.user_id, seen().getInt("user_id"))
        assertEquals("116.4", seen().getString("longitude"))
        // Destroyed so the service stops before the next test.
        service.destroy()
    }

    @Test
    fun ownTrackPreviewDrawsTheLineAndBothEndsWithoutZeroPoints() {
        val me = loginAs(newPhone())
        // The 0,0 point sits between real ones and must show neither in the line nor as an end.
        listOf(30.0 to 120.0, 0.0 to 0.0, 30.1 to 120.1, 30.2 to 120.2).forEach { upload(me, it.first, it.second) }
        val preview = open(Robolectric.buildActivity(PreviewFriendTrackActivity::class.java))
        // The preview screen only forwards to the track screen and finishes.
        val next = shadowOf(preview).nextStartedActivity
        assertTrue(preview.isFinishing)
        val act = open(Robolectric.buildActivity(FriendTrackActivity::class.java, next))
        val map = map(act)
        waitFor { map.polylines.isNotEmpty() }
        act.findViewById<View>(R.id.getTrackBtn).performClick() // queried again: drawn anew, not twice
        // An enabled start field is taken as the sign that the second query is done.
        waitFor { act.findViewById<View>(R.id.startTime).isEnabled }
        assertEquals(listOf(LatLng(30.0, 120.0), LatLng(30.1, 120.1), LatLng(30.2, 120.2)), map.polylines.single().points)
        // Markers come end first; take(2) compares just the first two characters of each title.
        assertEquals(listOf("终点", "起点"), map.markers.map { it.options.title!!.take(2) })
        assertEquals(listOf(LatLng(30.2, 120.2), LatLng(30.0, 120.0)), map.markers.map { it.options.position })
        assertEquals("我自己", text(act, R.id.titleText))
        // The points were uploaded moments ago, so the last online time reads within one minute.
        assertEquals("最近在线时间:1分钟内", text(act, R.id.lastOnline))
    }

    @Test
    fun noPointInTheRangeOffersTheInviteAndOnePointOnlyTheToast() {
        val me = loginAs(newPhone())
        upload(me, 31.0, 121.0)
        val now = System.currentTimeMillis()
        // A range from 3 to 2 hours ago holds none of the just-uploaded points.
        val empty = track(me, now - 3 * hour, now - 2 * hour)
        waitFor { (ShadowDialog.getLatestDialog() as? MyDialog)?.isShowing == true }
        assertEquals("最近在线时间: 未知", text(empty, R.id.lastOnline))
        assertTrue(map(empty).polylines.isEmpty())

        // The last hour holds exactly the one uploaded point.
        val one = track(me, now - hour, now)
        waitFor { ShadowToast.getTextOfLatestToast() == "只查询到一条记录无法绘制轨迹" }
        assertTrue(map(one).polylines.isEmpty() && map(one).markers.isEmpty())
    }

    @Test
    fun pickersKeepTheEndNotAfterNowAndTheStartAnHourBeforeIt() {
        val me = loginAs(newPhone())
        val now = System.currentTimeMillis()
        // The screen starts 5 to 4 hours ago; the end is then picked as tomorrow.
        val act = track(me, now - 5 * hour, now - 4 * hour)
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        act.findViewById<View>(R.id.endTimeText).performClick()
        pick(act, Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) })
        assertEquals("选择的结束时间必须小于等于当前时间，已自动设为当前时间。", ShadowToast.getTextOfLatestToast())
        val end = format.parse(text(act, R.id.endTimeText))!!.time
        // The format keeps only minutes, so the shown end may lie up to two minutes before the
        // current time.
        assertTrue(System.currentTimeMillis() - end in 0..TimeUnit.MINUTES.toMillis(2))

        act.findViewById<View>(R.id.startTimeText).performClick()
        pick(act, Calendar.getInstance())
        // A start of now lies less than an hour before the end, so it is moved to the end minus
        // one hour, e.g. end 10:00 gives start 09:00.
        assertEquals("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。", ShadowToast.getTextOfLatestToast())
        assertEquals(format.format(end - hour), text(act, R.id.startTimeText))
    }

    @Test
    fun friendListFailingAtStartKeepsTheOwnRowAndTheRangeSheet() {
        val me = loginAs(newPhone())
        val up = server.baseUrl
        // a new process: userDataModel holds no value yet (set apart from earlier tests' lists)
        LiveData::class.java.declaredFields.associateBy { it.name }.run {
            values.forEach { it.isAccessible = true }
            // NOT_SET is LiveData's static marker for no value and -1 its start version, so
            // observers find nothing set.
            getValue("mData").set(HomeViewModel.userDataModel, getValue("NOT_SET").get(null))
            getValue("mVersion").setInt(HomeViewModel.userDataModel, -1)
        }
        // A free port is taken and closed at once, so requests to it are refused and the friend
        // list fails.
        System.setProperty("findlocation.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        try {
            val home = open(Robolectric.buildActivity(HomeActivity::class.java))
            val list = home.findViewById<RecyclerView>(R.id.friendRecyclerView)
            // Only the own row remains in the list.
            waitFor { list.adapter!!.itemCount == 1 }
            settle()
            assertEquals(me.user_mobile, text(list.findViewHolderForAdapterPosition(0)!!.itemView, R.id.friendItemName))
            home.findViewById<MyViewPager>(R.id.homeViewPager).currentItem = 1
            settle()
            home.findViewById<View>(R.id.rili).performClick()
            assertTrue(ShadowDialog.getLatestDialog() is BottomSheetDialog)
        } finally {
            // Put back even when the test fails, so later tests reach the stub server.
            System.setProperty("findlocation.server", up)
        }
    }

    @Test
    fun mapTabRangeSheetOpensTheTrackAndAFriendNeedsVip() {
        server.friendPair()
        // With the switch on, the friend's page is expected to answer the track button with the
        // pay tip.
        PagerEnum.alertSwitch.state = true
        try {
            val screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
            val home = screen.get()
            home.findViewById<MyViewPager>(R.id.homeViewPager).currentItem = 1
            val pager = home.findViewById<ViewPager2>(R.id.locationViewPager2)
            // Two pages: the own one and the friend's.
            waitFor { pager.adapter!!.itemCount == 2 }
            home.findViewById<View>(R.id.rili).performClick()
            val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
            sheet.findViewById<View>(R.id.query)!!.performClick()
            val next = shadowOf(home).nextStartedActivity
            assertEquals(FriendTrackActivity::class.java.name, next.component!!.className)
            // The sheet's default range is one day; up to 1000 ms more allows for the clock moving
            // between the two times.
            val range = next.getLongExtra("end_time_k", 0) - next.getLongExtra("start_time_k", 0)
            assertTrue(range - TimeUnit.DAYS.toMillis(1) in 0..1000)

            // next is clamped at the last page
            repeat(2) {
                settle()
                // ViewPager2's first child is its inner RecyclerView, which holds the pages.
                val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
                page.findViewById<View>(R.id.endBtn).performClick()
            }
            assertEquals(1, pager.currentItem)
            home.findViewById<View>(R.id.rili).performClick()
            // On the friend's page the same button gives the locked pay tip.
            val tip = ShadowDialog.getLatestDialog() as PayTipDialog
            assertEquals(PayTipDialog.PayTipType.suoding, tip.payType)
            tip.findViewById<View>(R.id.payTipNext).performClick()
            assertEquals(OpenMemberActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

            val map = map(home)
            assertTrue(map.markers.isNotEmpty())
            screen.pause().stop().destroy() // the tab's map goes with its view
            assertTrue(map.markers.isEmpty())
        } finally {
            // Reset even on failure so later tests run with the alert off.
            PagerEnum.alertSwitch.state = false
        }
    }
}
