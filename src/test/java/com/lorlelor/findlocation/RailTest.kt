/*
 * Tests the screens that keep places, each with a reminder distance, around a friend: the list,
 * the add and edit screen and the address picker, plus the server's arrive and leave messages.
 * Accounts are made on the server through its SMS login, and friends are handed to screens as
 * FriendBean. Results pass between screens by taking the intent a screen started and feeding the
 * finished screen's result back with receiveResult. pick runs the picker from whichever screen
 * opened it, so adding and editing share one path. The last test uses only the server.
 */
package com.lorlelor.findlocation

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.lorlelor.findlocation.activity.AddAddressActivity
import com.lorlelor.findlocation.activity.ChoiceAddressActivity
import com.lorlelor.findlocation.activity.RailAddressActivity
import com.lorlelor.findlocation.bean.FriendBean
import com.renlalio.location.wzpoi.SearchPoiResult
import com.wz.location.map.model.LatLng
import com.wz.location.map.view.WZMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Another account, made through the server's SMS login; its id. */
fun StubServer.account(mobile: String): Int {
    // A code is requested first; smsCode then returns the code the stub holds for that number,
    // which bindMobile needs, and a device id built from the number goes with it.
    call("/usercenter/app/sendCode", mapOf("mobile" to mobile))
    return call("/usercenter/app/bindMobile", mapOf("mobile" to mobile, "code_key" to smsCode(mobile),
        "user_unique" to "device$mobile")).getJSONObject("data").getInt("user_id")
}

@RunWith(RobolectricTestRunner::class)
class RailTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val server = StubServer()
    }

    /** A new account as the friend list hands it on. */
    private fun account(mobile: String): FriendBean = Gson().fromJson(
        """{"user_id":${server.account(mobile)},"user_mobile":"$mobile"}""", FriendBean::class.java)

    /**
     * The condition is the text of the latest toast, so any earlier toast does not count.
     */
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /**
     * T comes from the call site, as in view<EditText>(...).
     */
    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    /** The screen `from` started last, and the intent it was started with. */
    private inline fun <reified A : Activity> opened(from: Activity): Pair<A, Intent> {
        // Takes, and removes, the next intent that from started; the intent is returned as well,
        // since receiveResult needs it to match the request.
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(A::class.java, intent).setup().get() to intent
    }

    /** Lays the list out so its rows exist, then gives row i. */
    private fun RecyclerView.row(i: Int): View {
        // measure(0, 0) is an unspecified spec of size 0; the fixed 1000 by 1500 layout then
        // creates the rows, so getChildAt can find them.
        measure(0, 0)
        layout(0, 0, 1000, 1500)
        return getChildAt(i)
    }

    private fun RecyclerView.text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()

    /** Runs the address picker `from` opened: city, keyword, the first tip, submit; hands the result back. */
    private fun pick(from: Activity, city: String, keyword: String): ChoiceAddressActivity {
        val (choice, request) = opened<ChoiceAddressActivity>(from)
        choice.view<EditText>(R.id.cityNameEt).setText(city)
        choice.view<EditText>(R.id.searchEditText).setText(keyword)
        val tips = choice.view<RecyclerView>(R.id.inputTipRecyclerView)
        // Tips come in after typing, and the list is shown only once there are some.
        waitFor { tips.isVisible }
        tips.row(0).performClick()
        choice.view<View>(R.id.submit).performClick()
        // Hands the picker's result code and data to the opener as the answer to its request.
        shadowOf(from).receiveResult(request, shadowOf(choice).resultCode, shadowOf(choice).resultIntent)
        return choice
    }

    private fun railScreen(friend: FriendBean) = Robolectric.buildActivity(RailAddressActivity::class.java,
        RailAddressActivity.getIntent(RuntimeEnvironment.getApplication(), friend)).setup().get()

    @Test
    fun addAPlaceThroughThePicker() {
        loginAs("13900139001")
        val rail = railScreen(account("13900139002"))
        val switcher = rail.view<ViewSwitcher>(R.id.addressViewSwitcher)
        val list = rail.view<RecyclerView>(R.id.addressRecycler)
        waitFor { switcher.currentView != list } // no rails yet: the empty page
        rail.view<View>(R.id.addAddress).performClick()
        val (add, request) = opened<AddAddressActivity>(rail) // it opens the picker at once
        val choice = pick(add, "北京", "天安门")
        add.view<EditText>(R.id.distanceText).setText("250") // typed after the pick
        val map = choice.view<WZMap>(R.id.wzMap)
        // Picking a tip puts the tip's city, written with 市, in the city field, and moves the map
        // to the place with one marker.
        assertEquals("北京市", choice.view<EditText>(R.id.cityNameEt).text.toString())
        assertEquals(LatLng(39.903179, 116.397755), map.cameraTarget)
        assertEquals(1, map.markers.size)
        assertEquals("天安门广场(北京市东城区东长安街)", add.view<TextView>(R.id.addressContent).text.toString())
        add.view<View>(R.id.addAddress).performClick()
        // Adding reports success and sets RESULT_OK, which is passed to the rail screen so that it
        // reloads its list.
        toast("添加成功")
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        shadowOf(rail).receiveResult(request, Activity.RESULT_OK, null)
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(list, switcher.currentView)
        assertEquals("天安门广场(北京市东城区东长安街)", list.text(0, R.id.railPlace))
        assertEquals("提醒范围：200米", list.text(0, R.id.railDistance)) // rounded down to hundreds
    }

    @Test
    fun editThenDeleteTheLastRail() {
        val me = loginAs("13900139003")
        val friend = account("13900139004")
        // The rail is made on the server directly, with me as owner and the friend as
        // fred_user_id.
        server.call("/usercenter/app/railAdd", mapOf("user_id" to me.user_id, "fred_user_id" to friend.user_id,
            "distance" to 500, "place_str" to "北京站", "longitude" to "116.427287", "latitude" to "39.902779"))
        val rail = railScreen(friend)
        val list = rail.view<RecyclerView>(R.id.addressRecycler)
        waitFor { list.adapter!!.itemCount == 1 }
        // Tapping a row opens the same add screen in edit mode, with its button reading 修改.
        list.row(0).performClick()
        val (edit, request) = opened<AddAddressActivity>(rail)
        assertEquals("修改", edit.view<TextView>(R.id.addAddress).text.toString())
        assertEquals("500", edit.view<EditText>(R.id.distanceText).text.toString()) // left as it is
        pick(edit, "上海", "外滩")
        edit.view<View>(R.id.addAddress).performClick()
        toast("修改成功")
        shadowOf(rail).receiveResult(request, Activity.RESULT_OK, null)
        // The edited place replaces the old one in the list, and the distance keeps its 500.
        waitFor { list.text(0, R.id.railPlace) == "外滩(上海市黄浦区中山东一路)" }
        assertEquals("提醒范围：500米", list.text(0, R.id.railDistance))

        // Deleting asks first; after the confirmation the list is empty and the switcher is back
        // on the empty page.
        list.row(0).findViewById<View>(R.id.railDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast("删除成功")
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(rail.view<ViewSwitcher>(R.id.addressViewSwitcher).currentView != list)
    }

    @Test
    fun pickerChecksAndCancelling() {
        // Built with no intent, since the picker works on its own.
        val choice = Robolectric.buildActivity(ChoiceAddressActivity::class.java).setup().get()
        // Submitting with nothing picked only toasts.
        choice.view<View>(R.id.submit).performClick()
        toast("请先选择地址")
        assertFalse(choice.isFinishing)
        val search = choice.view<EditText>(R.id.searchEditText)
        search.setText("天安门")
        // A keyword typed with no city toasts instead of searching.
        toast("请先输入城市名")
        choice.view<EditText>(R.id.cityNameEt).setText("广州")
        search.setText("北京") // only the places of the city
        val tips = choice.view<RecyclerView>(R.id.inputTipRecyclerView)
        waitFor { tips.isVisible }
        // The keyword matches a single place in 广州.
        assertEquals(1, tips.adapter!!.itemCount)
        assertEquals("北京路步行街", tips.text(0, R.id.tipInputText))
        search.setText("没有这个地方")
        // A search with no results hides the list.
        waitFor { !tips.isVisible }
        // a tip whose address names no city leaves the city and the map as they are
        choice.tipListLiveData.value = listOf(SearchPoiResult("北京", "116.4,39.9",
            SearchPoiResult.Addr("北京市", listOf(SearchPoiResult.Item("北京市")))))
        tips.row(0).performClick()
        assertEquals("广州", choice.view<EditText>(R.id.cityNameEt).text.toString())
        assertTrue(choice.view<WZMap>(R.id.wzMap).markers.isEmpty())

        // cancelling the picker closes the add screen
        val add = Robolectric.buildActivity(AddAddressActivity::class.java, AddAddressActivity.getIntent(
            RuntimeEnvironment.getApplication(), FriendBean())).setup().get()
        // The intent the add screen started on creation is its picker request; a cancelled result
        // for it finishes the add screen.
        shadowOf(add).receiveResult(shadowOf(add).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertTrue(add.isFinishing)
    }

    @Test
    fun friendsFixesAcrossARailNotifyTheOwner() {
        // Neither account is logged in on the device; everything goes through the server.
        val owner = account("13900139005")
        val friend = account("13900139006")
        server.call("/usercenter/app/railAdd", mapOf("user_id" to owner.user_id, "fred_user_id" to friend.user_id,
            "distance" to 500, "place_str" to "天安门广场", "longitude" to "116.397755", "latitude" to "39.903179"))
        // outside, ~140 m inside, still inside (~280 m), then ~5 km away
        for ((lng, lat) in listOf(116.5 to 39.95, 116.399 to 39.904, 116.4 to 39.905, 116.45 to 39.93)) {
            // Four fixes against a 500 m rail: outside, inside, inside, outside; only the move in
            // and the move out give a message, hence two.
            server.call("/usercenter/app/uploadLocation", mapOf("user_id" to friend.user_id, "longitude" to lng, "latitude" to lat))
        }
        val messages = server.call("/usercenter/app/messageList", mapOf("user_id" to owner.user_id)).getJSONArray("data")
        assertEquals(2, messages.length())
        val (leave, arrive) = (0..1).map { messages.getJSONObject(it) } // newest first
        // Type 3 is the arrival message and type 4 the leaving one; both carry the friend's id as
        // sender.
        assertEquals(3, arrive.getInt("type"))
        assertEquals("13900139006已到达天安门广场（500米范围）", arrive.getString("content"))
        assertEquals(4, leave.getInt("type"))
        assertEquals("13900139006已离开天安门广场（500米范围）", leave.getString("content"))
        assertEquals(friend.user_id, leave.getInt("sendout_user_id"))
    }
}
