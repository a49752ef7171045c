/*
 * Shows one friend's recorded location track on a map for a time range the user picks. The
 * activity is opened through getIntent with the friend as JSON and an optional start and end time.
 * onCreate fixes the range and waits for the map to be ready before the first load. updateTrack
 * then asks FriendTrackViewModel for the points and passes them to drawTrack, which draws a
 * polyline and start and end markers. startTimeValue and endTimeValue are shared by the pickers,
 * the request and the marker titles; the end must be set before the start, because the start is
 * clamped against it.
 */
package com.lorlelor.findlocation.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.bean.PathBean
import com.lorlelor.findlocation.fragment.DatePickerFragment
import com.lorlelor.findlocation.fragment.TimePickerFragment
import com.lorlelor.findlocation.model.FriendTrackViewModel
import com.lorlelor.findlocation.model.MyViewModel
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.model.Polyline
import com.wz.location.map.model.PolylineOptions
import com.wz.location.map.view.WZMap
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.MyDialog
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.baselibrary.utils.toast
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 好友运动轨迹
 */
class FriendTrackActivity : AppCompatActivity(R.layout.activity_friend_track_new) {

    /**
     * Intent extra keys shared by getIntent and by the friend and onCreate readers; both sides
     * must use the same strings.
     */
    companion object {
        private const val FRIEND_INFO_KEY = "friend_key"
        private const val START_TIME_KEY = "start_time_k"
        private const val END_TIME_KEY = "end_time_k"

        fun getIntent(context: Context, friend: FriendInfo): Intent {
            return Intent(context, FriendTrackActivity::class.java).apply {
                putExtra(FRIEND_INFO_KEY, Gson().toJson(friend))
            }
        }

        /**
         * Adds a requested range in epoch milliseconds; onCreate uses it only if it passes its
         * checks, otherwise it falls back to the last 24 hours.
         */
        fun getIntent(context: Context, friend: FriendInfo, startTime: Long, endTime: Long): Intent {
            return Intent(context, FriendTrackActivity::class.java).apply {
                putExtra(FRIEND_INFO_KEY, Gson().toJson(friend))
                putExtra(START_TIME_KEY, startTime)
                putExtra(END_TIME_KEY, endTime)
            }
        }
    }

    /**
     * Carried between activities as Gson JSON, so the property names are the JSON keys both when
     * writing and when reading.
     */
    data class FriendInfo(
        val friendId: Int,//好友ID
        val remark: String,//好友备注
        val phone: String,//好友手机号
        val address: String,//好友地址
        val time: String//时间
    )

    //好友信息
    private val friend: FriendInfo? by lazy {
        /**
         * Any exception while parsing makes friend null; the title and address then stay empty and
         * updateTrack sends no request.
         */
        val json = intent.getStringExtra(FRIEND_INFO_KEY)
        try {
            Gson().fromJson(json,FriendInfo::class.java)
        }catch (e: Exception) {
            null
        }
    }

    private val friendTrackViewModel by lazy {
        ViewModelProvider(this).get(FriendTrackViewModel::class.java)
    }

    /**
     * Created in onCreate before initListener, so the time fields' click handlers always find it
     * set.
     */
    private lateinit var datePickerDialog: DatePickerFragment

    private val timePickerDialog by lazy {
        TimePickerFragment()
    }

    private val myViewModel by lazy {
        ViewModelProvider(this).get(MyViewModel::class.java)
    }

    private val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setTitleText("请稍后...")
        }
    }

    private val cal by lazy {
        Calendar.getInstance()
    }

    /**
     * Start of the query range in epoch milliseconds; it stays 0 until onCreate calls the setter.
     */
    private var startTimeValue = 0L

    /**
     * Keeps the start at least one hour before endTimeValue, so it must run after endTimeValue is
     * set; for example, with an end of 12:00, a pick of 11:30 becomes 11:00.
     */
    fun setStartTimeValue(value: Long) {
        var startTime = value
        if (startTime > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
            longToast(this, "选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
            startTime = endTimeValue - TimeUnit.HOURS.toMillis(1)
        }
        startTimeValue = startTime

        // Shows the value to the minute; seconds and milliseconds still count in the stored value.
        findViewById<TextView>(R.id.startTimeText)?.text = SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA).format(startTimeValue)
    }

    private val notTrackDialog by lazy {
        MyDialog(this).apply {
            setTitle("当前时间段没有运动轨迹")
            setContextText("请查看其他时间段，或排查如下原因：\n1、没有在后台运行APP\n2、没有开启定位权限\n3、没有联网")
            setConfirmAction {
                loadingDialog.show()
                // Shows the loading dialog while a share link is fetched; both the success and
                // error callbacks dismiss it.
                myViewModel.requestShareLink({ link ->
                    loadingDialog.dismiss()
                    val wechatIntent = Intent()
                    with(wechatIntent) {
                        // Targets one sharing screen of another app directly, with the link as the
                        // text extra.
                        component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, link)
                        putExtra("Kdescription", link)
                    }
                    try {
                        startActivity(wechatIntent)
                    }catch (e: Exception) {
                        // If that screen cannot be started, for example because the app is not
                        // installed, the user goes to AddFriendsActivity instead.
                        startActivity(AddFriendsActivity.getIntent(this@FriendTrackActivity,true))
                    }
                }, {error->
                    loadingDialog.dismiss()
                    toast(this@FriendTrackActivity,error)
                })
            }

            setCancelText("知道了")
            setConfirmText("去邀请")
        }
    }

    /**
     * Any end at or before the current start, or later than now, is replaced by the current time
     * and the user is told.
     */
    fun setEndTimeValue(value: Long) {
        var endTime = value
        if (endTime <= startTimeValue) {
            longToast(this, "选择的结束时间必须大于开始时间，已自动设为当前时间。")
            endTime = System.currentTimeMillis()
        } else if (endTime > System.currentTimeMillis()){
            longToast(this, "选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
            endTime = System.currentTimeMillis()
        }
        endTimeValue = endTime
        findViewById<TextView>(R.id.endTimeText)?.text = SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.CHINA).format(endTimeValue)
    }

    /**
     * End of the query range in epoch milliseconds; setStartTimeValue clamps against it.
     */
    private var endTimeValue = 0L

    /**
     * Stays null until the map-ready callback, so drawTrack's camera moves are skipped if it runs
     * earlier.
     */
    private var mapboxMap: MapboxMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        datePickerDialog = DatePickerFragment()
        findViewById<TextView>(R.id.titleText).text = friend?.remark
        findViewById<TextView>(R.id.lastAddress).text = friend?.address?.let { "最后位置:$it" }

        // A missing extra reads as -1, which fails the range check and leads to the default range.
        val startTime = intent?.getLongExtra(START_TIME_KEY, -1) ?: -1
        val endTime = intent?.getLongExtra(END_TIME_KEY, -1) ?: -1
        // The end is set first so that the start clamp compares with the new end. By default the
        // range is the last 24 hours, e.g. an end of now and a start of now minus 86,400,000 ms,
        // which passes the one-hour clamp.
        if (endTime > 0 && endTime < System.currentTimeMillis() && startTime in 1 until endTime && startTime > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
            setEndTimeValue(endTime)
            setStartTimeValue(startTime)
        } else {
            setEndTimeValue(System.currentTimeMillis())
            setStartTimeValue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
        }


        // The first track load waits for the map, because drawTrack needs mapboxMap to move the
        // camera.
        findViewById<WZMap>(R.id.wzMap).setMapReadyListener {
            this.mapboxMap = findViewById<WZMap>(R.id.wzMap).mapboxMap
            updateTrack()

        }

        initListener()
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }

        // Choosing a time runs the date picker, then the time picker, then the setter, which may
        // clamp the result.
        findViewById<TextView>(R.id.startTimeText).setOnClickListener {
            try {
                chooseDate {
                    setStartTimeValue(it)
                }
            }catch (e: Exception) {e.printStackTrace()}
        }

        findViewById<TextView>(R.id.endTimeText).setOnClickListener {
            try {
                chooseDate {
                    setEndTimeValue(it)
                }
            }catch (e: Exception) {e.printStackTrace()}
        }

        // Reloads with the current range without reopening the activity.
        findViewById<TextView>(R.id.getTrackBtn).setOnClickListener {
            updateTrack()
        }
    }

    /**
     * Needs a logged-in user; otherwise it only shows a toast and sends no request.
     */
    private fun updateTrack() {
        UserInfo2.getUserInfo()?.let { userInfo ->

            val userId = userInfo.user_id
            // Both range rows are disabled while the request runs, and the success and error
            // callbacks turn them back on.
            arrayOf(findViewById<RelativeLayout>(R.id.startTime),findViewById<RelativeLayout>(R.id.endTime)).forEach {
                it.isEnabled = false
            }
            friend?.let {
                // On success, records whose latitude and longitude both parse to 0.0 are removed
                // before drawing; a record is kept if either value is non-zero or does not parse.
                friendTrackViewModel.requestFriendTrack(userId, friendId = it.friendId, startTimeValue, endTimeValue, onSuccess = {
                    arrayOf(findViewById<RelativeLayout>(R.id.startTime),findViewById<RelativeLayout>(R.id.endTime)).forEach {
                        it.isEnabled = true
                    }
                    //删除0  0轨迹
                    val list = it.filter { it.latitude.toDoubleOrNull() != 0.0 || it.longitude.toDoubleOrNull() != 0.0 }
                    //绘制轨迹
                    drawTrack(list)
                    //最后一条定位记录
                    val lastPath = it.lastOrNull()
                    val lastCreateTime = lastPath?.getCreateTime()
                    //最后一条定位记录的上传时间
                    if(lastCreateTime == null) {
                        // The last record is taken from the unfiltered response, so a trailing 0,0
                        // record still sets the online time; with no create time the text reads
                        // unknown.
                        findViewById<TextView>(R.id.lastOnline).text = "最近在线时间: 未知"
                    } else {
                        //两个时间差
                        val delTime = System.currentTimeMillis() - lastCreateTime
                        // Any gap under one minute, including a negative one, reads as within one
                        // minute.
                        if (delTime < 60 * 1000) {
                            findViewById<TextView>(R.id.lastOnline).text = "最近在线时间:1分钟内"
                        } else {
                            val fullDayMillis = TimeUnit.DAYS.toMillis(1)
                            val fullHourMillis = TimeUnit.HOURS.toMillis(1)
                            val fullMinuteMillis = TimeUnit.MINUTES.toMillis(1)
                            // The gap is split into whole days, hours and minutes. For example,
                            // 93,780,000 ms is 1 day (86,400,000), then 7,380,000 left is 2 hours,
                            // then 180,000 left is 3 minutes, shown as 1天2时3分前.
                            val days = delTime / fullDayMillis
                            val remainingHours = (delTime%fullDayMillis) / fullHourMillis
                            val remainingMinutes = ((delTime%fullDayMillis)%fullHourMillis) / fullMinuteMillis
                            val sb = StringBuffer()
                            // Zero parts are left out, so 1 day and 5 minutes reads 1天5分前.
                            if (days != 0L) {
                                sb.append(days.toString() + "天")
                            }
                            if (remainingHours != 0L) {
                                sb.append(remainingHours.toString() + "时")
                            }
                            if (remainingMinutes != 0L) {
                                sb.append(remainingMinutes.toString() + "分")
                            }
                            sb.append("前")
                            findViewById<TextView>(R.id.lastOnline).text = "最近在线时间: $sb"
                        }
                    }

                }, onError = {
                    arrayOf(findViewById<RelativeLayout>(R.id.startTime),findViewById<RelativeLayout>(R.id.endTime)).forEach {
                        it.isEnabled = true
                    }
                })
            }
            return
        }
        toast(this@FriendTrackActivity,"未登录，请先登录。")
    }

    /**
     * Both pickers are shown through the main handler post, while their listeners are set at once,
     * so a listener is in place before the user can pick.
     */
    private fun chooseDate(timeCall: (Long) -> Unit) {
        //添加日期选择
        BaseConstant.mainHandler.post {
            // Checking isAdded stops a second tap from showing a fragment that is already added;
            // showNow adds it at once, before the next posted tap runs.
            if (!datePickerDialog.isAdded) {
                datePickerDialog.showNow(supportFragmentManager, null)
            }
        }
        // Each call replaces the listener, so only the latest timeCall gets the result.
        datePickerDialog.onDateSetListener = { _year, _month, _day ->

            BaseConstant.mainHandler.post {
                if (!timePickerDialog.isAdded) {
                    timePickerDialog.showNow(supportFragmentManager, null)
                }
            }

            timePickerDialog.setOnTimeSetListener { hourOfDay, minute ->
                cal.set(Calendar.YEAR, _year)
                // cal is shared and only these five fields are set; the other fields keep whatever
                // cal already held.
                cal.set(Calendar.MONTH, _month)
                cal.set(Calendar.DATE, _day)
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                cal.set(Calendar.MINUTE, minute)

                // The combined local date and time in epoch milliseconds goes to the caller's
                // setter.
                timeCall(cal.timeInMillis)
            }

        }
    }

    private val markers = ArrayList<Marker>()
    private var polyline: Polyline? = null

    private fun drawTrack(pathBeans: List<PathBean>) {
        // An empty list opens the no-track dialog and leaves what is drawn on the map as it is.
        if (pathBeans.isEmpty() ) {
            notTrackDialog.show()
            return
        }
        // One point cannot form a line, so the camera is centred on it at zoom 15 instead.
        if (pathBeans.size == 1) {
            val pathBean = pathBeans.first()
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(pathBean.latitude.toDouble(), pathBean.longitude.toDouble()),15.0)
            mapboxMap?.moveCamera(cameraUpdate)
            toast(this,"只查询到一条记录无法绘制轨迹")
            return
        }

        //处理位置，点
        val latLngBounds = LatLngBounds.Builder().includes(pathBeans.map {
            LatLng(it.latitude.toDouble(), it.longitude.toDouble())
        }).build()
        //视角
        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds,100)
        mapboxMap?.moveCamera(cameraUpdate)
        //调整
        val zoomUpdate = CameraUpdateFactory.zoomBy(-2.0)
        mapboxMap?.moveCamera(zoomUpdate)

        //绘制轨迹

        markers.forEach { it.remove() }
        // The old start and end markers and the old line are removed before new ones are added, so
        // only the latest range is shown.
        markers.clear()
        polyline?.remove()

        // ARGB: alpha 0xaa with full red gives a semi-transparent red line.
        val lineColor: Int = 0xaaff0000.toInt()
        val polylineOptions = PolylineOptions().apply {
            addAll(pathBeans.map {
                com.wz.location.map.model.LatLng(it.latitude.toDouble(), it.longitude.toDouble())
            })
            color(lineColor)
            width(10f)
        }

        // Kept so the next drawTrack can remove it.
        polyline = findViewById<WZMap>(R.id.wzMap).addPolyline(polylineOptions)


        // Fits the camera to the same bounds with 100 px padding; this replaces the zoomed-out
        // view set above.
        mapboxMap?.let {

            val latLngBounds2 = LatLngBounds.Builder().includes(pathBeans.map {
                LatLng(it.latitude.toDouble(), it.longitude.toDouble())
            }).build()
            //视角
            val cameraUpdate2 = CameraUpdateFactory.newLatLngBounds(latLngBounds2, 100)

            it.moveCamera(cameraUpdate2)
        }

        // Marker titles show the query range bounds, not the times of the first and last points.
        val simpleDateFormat = SimpleDateFormat("MM-dd HH:mm",Locale.CHINA)

        //绘制起点终点
        pathBeans.first().let {
            val startLatLng = com.wz.location.map.model.LatLng(it.latitude.toDouble(), it.longitude.toDouble())
            pathBeans.last().let {
                val endLatLng = com.wz.location.map.model.LatLng(it.latitude.toDouble(), it.longitude.toDouble())

                // The end marker is added before the start marker; both open their info windows at
                // once and are kept in markers.
                val markerOptions = MarkerOptions()
                        .position(endLatLng)
                        .icon(BitmapFactory.decodeResource(resources, R.mipmap.ic_location_2))
                        .title("终点 ${simpleDateFormat.format(endTimeValue)}" )
                findViewById<WZMap>(R.id.wzMap).addMarker(markerOptions).let {
                    it.showInfoWindow()
                    markers.add(it)
                }
            }

            val markerOptions = MarkerOptions()
                    .position(startLatLng)
                    .icon(BitmapFactory.decodeResource(resources, R.mipmap.ic_location_1))
                    .title("起点 ${simpleDateFormat.format(startTimeValue)}" )

            findViewById<WZMap>(R.id.wzMap).addMarker(markerOptions).let {
                it.showInfoWindow()
                markers.add(it)
            }
        }

        // Set again on every draw; a tap toggles that marker's info window, and returning true
        // marks the tap as handled.
        findViewById<WZMap>(R.id.wzMap)?.setOnMarkerClickListener {
            when {
                it?.isInfoWindowShown == true -> {
                    it.hideInfoWindow()
                }
                it != null -> {
                    it.showInfoWindow()
                }
                else -> {

                }
            }
            true
        }
    }
    /**
     * Each lifecycle callback is passed on to the map view, so it starts, pauses, stops and is
     * destroyed along with the activity.
     */
    override fun onStart() {
        super.onStart()
        findViewById<WZMap>(R.id.wzMap)?.onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WZMap>(R.id.wzMap)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WZMap>(R.id.wzMap)?.onPause()
    }

    override fun onStop() {
        super.onStop()
        findViewById<WZMap>(R.id.wzMap)?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<WZMap>(R.id.wzMap)?.onDestroy()
    }
}
