/*
 * Shows a map with markers for the user and their friends, a pager of friend cards, and a bottom
 * sheet for choosing a time range for a friend's track. Data arrives through two observers: the
 * friend list from HomeViewModel.userDataModel and the user's own fixes from
 * LocationUpdateService. Both end in drawFriendsLocation, which runs at once when the map is ready
 * and is otherwise parked in mapReadyOkAction until the map-ready listener fires. The companion
 * keeps the last fix as JSON plus a timestamp in SPUtil and copies it into
 * HomeViewModel.myselfFriendBean, so the self entry always carries the newest place. The
 * fragment's lifecycle callbacks are forwarded to the WZMap view.
 */
package com.lorlelor.findlocation.fragment

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.activity.AddFriendsActivity
import com.lorlelor.findlocation.activity.FriendTrackActivity
import com.lorlelor.findlocation.activity.HomeActivity
import com.lorlelor.findlocation.adapter.LocationPagerAdapter2
import com.lorlelor.findlocation.bean.FriendBean
import com.lorlelor.findlocation.bean.MyLocation
import com.lorlelor.findlocation.dialog.PayTipDialog
import com.lorlelor.findlocation.model.HomeViewModel
import com.lorlelor.findlocation.openVip
import com.lorlelor.findlocation.service.LocationUpdateService
import com.lorlelor.findlocation.toSeeFriendTrack
import com.wayz.location.WzLocation
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.view.WZMap
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class LocationFragment: Fragment(R.layout.fragment_location_new) {

    companion object {

        /**
         * Key for the MyLocation JSON written by updateLastLocation and read back by
         * getLastLocation.
         */
        private const val LAST_LOCATION_KEY = "last_location_k"//最后有效定位
        private const val LAST_LOCATION_TIME_KEY = "last_location_time_k"//最后有效定位-定位的时间
        /**
         * One Gson instance, created on first use, serves both writing and reading the cached
         * location.
         */
        private val gson: Gson by lazy {
            Gson()
        }

        fun updateLastLocation(wzLocation: WzLocation) {
            iLog(this@Companion, wzLocation.address, "更新地址")

            val lastLocation = MyLocation(
                wzLocation.latitude,
                wzLocation.longitude,
                wzLocation.address ?: "未知"
            )
            // The time saved next to it is the moment of saving, not a time taken from the fix.
            SPUtil.getInstance().putString(LAST_LOCATION_KEY, gson.toJson(lastLocation))
            SPUtil.getInstance().putLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())

            //本地自己显示的位置也更新
            HomeViewModel.myselfFriendBean.create_time =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis())
            HomeViewModel.myselfFriendBean.place_str = wzLocation.address ?: "未知"
            HomeViewModel.myselfFriendBean.latitude = "${wzLocation.latitude}"
            HomeViewModel.myselfFriendBean.longitude = "${wzLocation.longitude}"
        }

        /**
         * Parsing errors are logged and turned into null, and callers such as the my-location
         * button treat null as having no cached position.
         */
        fun getLastLocation(): MyLocation? {
            return try {
                gson.fromJson(
                    SPUtil.getInstance().getString(LAST_LOCATION_KEY),
                    MyLocation::class.java
                )
            } catch (e: Exception) {

                eLog(this@Companion, "最后位置获取不到", "本地缓存")

                null
            }
        }

        /**
         * When no time was ever saved, the default is the current time, so a missing record reads
         * as brand new.
         */
        fun getLastLocationTime(): Long {
            return SPUtil.getInstance().getLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
        }
    }

    /**
     * Latest fix delivered by the service observer, replaced on each update.
     */
    private var currentLocationValue: WzLocation? = null

    /**
     * Becomes true when the map-ready listener fires and is never set back. Until then, redraws
     * are queued in mapReadyOkAction.
     */
    private var isReady = false
    /**
     * Holds at most one pending action, and a later assignment replaces an earlier one. Both
     * observers queue the same drawFriendsLocation call, so only one draw runs when the map
     * becomes ready.
     */
    private var mapReadyOkAction: (() -> Unit)? = null

    /**
     * Starts with no pages. The friend-list observer fills it through setData.
     */
    private val locationPagerAdapter2 = LocationPagerAdapter2(emptyList())

    /**
     * Forces the first drawFriendsLocation call to draw even if the hash sum happens to equal
     * oldFriendsCode.
     */
    private var isFirst = true
    /**
     * Only the first fix this fragment receives moves the camera. Later fixes leave the view where
     * the user panned it.
     */
    private var isFirstLocation = true

    /**
     * Copy of the last observed list. drawFriendsLocation reads userDataModel.value directly
     * instead.
     */
    private val friendsList = ArrayList<FriendBean>()

    /**
     * Hash sum of the last drawn list. It starts at -1, and isFirst covers a first list whose sum
     * is also -1.
     */
    private var oldFriendsCode: Int = -1

    /**
     * The map gets onCreate and its ready listener before the observers are registered, so a draw
     * requested early is queued rather than lost.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The saved state is passed on so the map view can restore itself.
        requireView().findViewById<WZMap>(R.id.wzMap).onCreate(savedInstanceState)
        // Runs any draw that an observer queued while the map was loading.
        requireView().findViewById<WZMap>(R.id.wzMap).setMapReadyListener {
            isReady = true
            mapReadyOkAction?.invoke()
        }

        requireView().findViewById<ViewPager2>(R.id.locationViewPager2).adapter =
            locationPagerAdapter2

        initListener()

        requireView().findViewById<TextView>(R.id.sthInfo).visibility = View.VISIBLE

    }

    /**
     * Observers are tied to viewLifecycleOwner, so they stop when the view is destroyed and are
     * registered again for a new view. All lookups use requireView, so this must run after the
     * view exists.
     */
    private fun initListener() {


        // Each new list updates the pager, replaces the local copy and redraws, or queues a redraw
        // if the map is not ready.
        HomeViewModel.userDataModel.observe(viewLifecycleOwner) { list ->

            locationPagerAdapter2.setData(list)

            friendsList.clear()
            friendsList.addAll(list)

            if (isReady) {
                drawFriendsLocation()
            } else {
                mapReadyOkAction = {
                    drawFriendsLocation()
                }
            }

        }

        //观察自己的位置所在
        LocationUpdateService.observe(viewLifecycleOwner) { wzLocation ->
            currentLocationValue = wzLocation

            // Persists the fix and updates myselfFriendBean before the pager and the map are
            // refreshed from it.
            LocationFragment.updateLastLocation(wzLocation)

            // Only the first page is rebound here, since that is the page this observer refreshes.
            locationPagerAdapter2.notifyItemChanged(0)

            // If mapboxMap is still null, the safe call skips the move but the flag is still
            // cleared, so the camera is not moved by a later fix.
            if (isFirstLocation) {
                requireView().findViewById<WZMap>(R.id.wzMap).mapboxMap?.moveCamera(
                    CameraUpdateFactory.newLatLng(LatLng(wzLocation.latitude, wzLocation.longitude))
                )
                isFirstLocation = false
            }

            // The redraw only takes effect if the hash over the list changed. If the list holds
            // myselfFriendBean, the fields just written by updateLastLocation change that hash.
            if (isReady) {
                drawFriendsLocation()
            } else {
                mapReadyOkAction = {
                    drawFriendsLocation()
                }
            }
        }

        //回到当前位置
        requireView().findViewById<ImageView>(R.id.myLocation).setOnClickListener {

            // Only coarse permission is checked, but both coarse and fine are requested; HomeActivity
            // gets the answer.
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Asks through the shared helper with the rationale text. The result arrives in
                // the activity under HomeActivity.REQUEST_LOCATION_CODE.
                requestPermission(
                    activity ?: return@setOnClickListener,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    "当前无定位权限，无法在地图上标记您的位置，是否允许应用申请定位权限？",
                    HomeActivity.REQUEST_LOCATION_CODE
                )
                return@setOnClickListener
            } else {
                // With permission present, the button is marked selected and the camera moves to
                // the cached location, not to currentLocationValue.
                it.isSelected = true
                // Null when nothing was cached or the cached JSON could not be parsed.
                val lastLocation = getLastLocation()
                //刷新最新位置
                if (lastLocation != null) {
                    requireView().findViewById<WZMap>(R.id.wzMap).mapboxMap?.moveCamera(
                        CameraUpdateFactory.newLatLng(
                            LatLng(
                                lastLocation?.latitude ?: 0.0,
                                lastLocation?.longitude ?: 0.0
                            )
                        )
                    )
                } else {
                    // Reached only when no cached location exists. It checks whether the GPS
                    // provider is off, to tell a disabled service apart from a fix that has not
                    // arrived yet.
                    val locationManager =
                        requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

                    // 判断GPS是否正常启动
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Offers the system location settings screen. The result goes to the
                        // activity with the same request code as the permission request.
                        AlertDialog.Builder(requireContext())
                            .setTitle("提示")
                            .setMessage("定位服务未开启，无法定位，是否允许应用前往设置页面开启定位服务?")
                            .setPositiveButton("允许") { dialogInterface: DialogInterface, i: Int ->
                                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                requireActivity().startActivityForResult(
                                    intent,
                                    HomeActivity.REQUEST_LOCATION_CODE
                                )
                            }
                            .setNegativeButton("不允许") { dialogInterface: DialogInterface, i: Int ->

                            }.show()
                        return@setOnClickListener
                    }

                    // GPS is on but no fix has been cached yet, so the user is asked to retry
                    // later.
                    toast(this@LocationFragment, "获取位置信息失败，请稍后再试")
                }
            }
        }
        // Handler the adapter calls to open AddFriendsActivity.
        locationPagerAdapter2.addFriendsAction = {
            startActivity(
                Intent(requireContext(), AddFriendsActivity::class.java)
            )
        }
        // Called by the adapter with a view switcher and the permission prompt view. If permission
        // is missing, tapping the prompt asks for it. The xor then calls showNext when the prompt
        // is displayed while permission is granted, or hidden while permission is missing. In the
        // other two cases the switcher stays as it is.
        locationPagerAdapter2.notPermissionAction = { notPermissionSwitcher, view ->
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The click handler is attached only when permission is missing at bind time. The
                // inner check runs again because permission may have been granted before the tap.
                view.setOnClickListener {
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requestPermission(
                            activity ?: return@setOnClickListener,
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ),
                            "授予定位权限后将上传您的位置到后台，以方便后续查看运动轨迹,是否去申请定位权限？",
                            HomeActivity.REQUEST_LOCATION_CODE
                        )
                        return@setOnClickListener
                    }
                }
            }

            if ((notPermissionSwitcher.currentView == view)
                        xor
                        (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED)
            ) {
                notPermissionSwitcher.showNext()
            }
        }
        locationPagerAdapter2.apply {
            toSeeAction = {
                requireActivity().toSeeFriendTrack(it)
            }
            addFriendsAction = {
                startActivity(
                    Intent(requireContext(), AddFriendsActivity::class.java)
                )
            }
            // Moves one page back. On page 0 it does nothing.
            preAction = {
                val viewPager = requireView().findViewById<ViewPager2>(R.id.locationViewPager2)
                if (viewPager.currentItem > 0) {
                    viewPager.setCurrentItem(viewPager.currentItem - 1)
                }
            }
            // Moves one page forward, stopping at the last page, itemCount - 1.
            nextAction = {
                val viewPager = requireView().findViewById<ViewPager2>(R.id.locationViewPager2)
                if (viewPager.currentItem < locationPagerAdapter2.itemCount - 1) {
                    viewPager.setCurrentItem(viewPager.currentItem + 1)
                }
            }
        }
        // Second entry point to AddFriendsActivity, outside the pager.
        requireView().findViewById<ConstraintLayout>(R.id.addFriendBtn).setOnClickListener {
            startActivity(
                Intent(requireContext(), AddFriendsActivity::class.java)
            )
        }
        //查看好友轨迹
        requireView().findViewById<ImageView>(R.id.rili).setOnClickListener {
            // Asks the adapter for the FriendBean at the pager's current position. That entry is
            // captured for the query button below.
            val currentItem = locationPagerAdapter2.getCurrentItem(
                requireView().findViewById<ViewPager2>(
                    R.id.locationViewPager2
                ).currentItem
            )

            // Without VIP, only the user's own entry, compared with == against myselfFriendBean,
            // may open the range dialog. Any other entry shows the pay tip, which can lead to
            // openVip.
            if (!UserInfo2.isCanUseVip() && currentItem != HomeViewModel.myselfFriendBean) {
                PayTipDialog(
                    requireContext(), PayTipDialog.PayTipType.suoding
                ).doNotVipShowDialog {
                    requireActivity().openVip()
                }
                return@setOnClickListener
            }

            // A new sheet is built on every tap, so the start and stop calendars below begin fresh
            // each time.
            val dialog = BottomSheetDialog(requireContext())
            dialog.setContentView(R.layout.dialog_choice_location_time)

            dialog.findViewById<ImageView>(R.id.closeDialog).setOnClickListener {
                dialog.dismiss()
            }

            // The start and end fields share one date picker and one time picker. Each field's
            // click reassigns the picker's listener, so a picked value goes to the field tapped
            // last.
            val datePicker = DatePickerFragment()
            val timePicker = TimePickerFragment()

            // The default start is the current time minus 86,400,000 ms, the same clock time one
            // day earlier. Seconds and milliseconds stay as they were.
            val startTime = Calendar.getInstance().apply {
                val timeMillis = System.currentTimeMillis()
                val oneDay = TimeUnit.DAYS.toMillis(1L)
                timeInMillis = timeMillis - oneDay
            }

            // Calendar.MONTH counts from 0, so one is added for display, for example 0 is shown as
            // 1.
            dialog.findViewById<TextView>(R.id.startYear).text = String.format("%s", startTime.get(Calendar.YEAR))
            dialog.findViewById<TextView>(R.id.startMonth).text =
                 (startTime.get(Calendar.MONTH) + 1).toString()
            dialog.findViewById<TextView>(R.id.startDay).text =
                  (startTime.get(Calendar.DAY_OF_MONTH)).toString()
            // Hour and minute are written without padding, so 9 hours 5 minutes shows as "9:5".
            dialog.findViewById<TextView>(R.id.startTime).text =
                "${startTime.get(Calendar.HOUR_OF_DAY)}:${startTime.get(Calendar.MINUTE)}"


            dialog.findViewById<ConstraintLayout>(R.id.startDate).setOnClickListener {
                // The picker's month is handled as zero-based like Calendar.MONTH: it is shown
                // plus one and stored unchanged.
                datePicker.onDateSetListener = { year, month, dayOfMonth ->
                    dialog.findViewById<TextView>(R.id.startYear).text = year.toString()
                    dialog.findViewById<TextView>(R.id.startMonth).text = (month + 1).toString()
                    dialog.findViewById<TextView>(R.id.startDay).text = dayOfMonth.toString()

                    startTime.set(Calendar.YEAR, year)
                    startTime.set(Calendar.MONTH, month)
                    startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                }
                // Showing is posted to the main handler, so the listener assignment above is
                // already in place when the picker appears.
                BaseConstant.mainHandler.post {
                    // The isAdded guard stops a second tap from showing a picker that is already
                    // added; showNow adds it at once, before the next posted tap runs.
                    if (!datePicker.isAdded) {
                        datePicker.showNow(childFragmentManager, null)
                    }
                }
            }
            dialog.findViewById<TextView>(R.id.startTime).setOnClickListener {
                timePicker.setOnTimeSetListener { hourOfDay, minute ->
                    dialog.findViewById<TextView>(R.id.startTime).text = "$hourOfDay:$minute"

                    startTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    startTime.set(Calendar.MINUTE, minute)
                }
                BaseConstant.mainHandler.post {
                    // The same isAdded guard as for the date picker.
                    if (!timePicker.isAdded) {
                        timePicker.showNow(childFragmentManager, null)
                    }
                }
            }

            // The default end of the range is now.
            val stopTime = Calendar.getInstance().apply {
                val timeMillis = System.currentTimeMillis()
                timeInMillis = timeMillis
            }

            dialog.findViewById<TextView>(R.id.endYear).text = stopTime.get(Calendar.YEAR).toString()
            dialog.findViewById<TextView>(R.id.endMonth).text =
                (stopTime.get(Calendar.MONTH) + 1).toString()
            dialog.findViewById<TextView>(R.id.endDay).text =
                  (stopTime.get(Calendar.DAY_OF_MONTH)).toString()
            dialog.findViewById<TextView>(R.id.endTime).text =
                "${stopTime.get(Calendar.HOUR_OF_DAY)}:${stopTime.get(Calendar.MINUTE)}"

            // Reuses the shared date picker, pointing its listener at the end fields and stopTime.
            dialog.findViewById<ConstraintLayout>(R.id.endDate).setOnClickListener {
                datePicker.onDateSetListener = { year, month, dayOfMonth ->
                    dialog.findViewById<TextView>(R.id.endYear).text = year.toString()
                    dialog.findViewById<TextView>(R.id.endMonth).text = (month + 1).toString()
                    dialog.findViewById<TextView>(R.id.endDay).text = dayOfMonth.toString()

                    stopTime.set(Calendar.YEAR, year)
                    stopTime.set(Calendar.MONTH, month)
                    stopTime.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                }
                BaseConstant.mainHandler.post {
                    if (!datePicker.isAdded) {
                        datePicker.showNow(childFragmentManager, null)
                    }
                }
            }
            dialog.findViewById<TextView>(R.id.endTime).setOnClickListener {
                // Reuses the shared time picker for the end time.
                timePicker.setOnTimeSetListener { hourOfDay, minute ->
                    dialog.findViewById<TextView>(R.id.endTime).text = "$hourOfDay:$minute"

                    stopTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    stopTime.set(Calendar.MINUTE, minute)
                }
                BaseConstant.mainHandler.post {
                    if (!timePicker.isAdded) {
                        timePicker.showNow(childFragmentManager, null)
                    }
                }
            }


            // Sends the captured entry's fields and both bounds as epoch milliseconds to
            // FriendTrackActivity, then closes the sheet.
            dialog.findViewById<TextView>(R.id.query).setOnClickListener {
                startActivity(
                    FriendTrackActivity.getIntent(
                        requireContext(),
                        FriendTrackActivity.FriendInfo(
                            currentItem.user_id,
                            currentItem.remark,
                            currentItem.user_mobile,
                            currentItem.address,
                            currentItem.create_time
                        ),
                        startTime.timeInMillis,
                        stopTime.timeInMillis
                    )
                )
                dialog.dismiss()
            }
            dialog.show()
        }
    }


    /**
     * Markers currently on the map, kept so the next redraw can remove them.
     */
    private var markers: ArrayList<Marker> = arrayListOf()

    /**
     * Rebuilds every marker, but only when the friends' place_str values or coordinates change or
     * on the first call.
     */
    fun drawFriendsLocation() {
        // Order-insensitive sum of each friend's place_str and coordinates hashes. Int addition
        // wraps on overflow. Reordering the list gives the same sum and skips the redraw.
        var currentFriendsCode = 0
        // A null LiveData value is treated as an empty list, giving a sum of 0 and no markers.
        val list = HomeViewModel.userDataModel.value ?: emptyList()
        list.forEach {
            currentFriendsCode += "${it.place_str},${it.latitude},${it.longitude}".hashCode()
        }

        // When the sum changed, it is stored and drawing goes ahead. When it did not change, only
        // the very first call goes on.
        if (oldFriendsCode != currentFriendsCode) {
            oldFriendsCode = currentFriendsCode
        } else if (!isFirst) {
            return
        }

        isFirst = false

        // Old markers are removed from the map before new ones are added, so each friend has one
        // marker.
        markers.forEach {
            it.remove()
        }
        markers.clear()

        // Decoded once per redraw and then copied per marker at the mutable copy below. Drawing a
        // name onto a copy leaves the shared source bitmap unmarked.
        var myselfMarkerBitmap =
            BitmapFactory.decodeResource(resources, R.mipmap.ic_location_1)
        var friendMarkerBitmap =
            BitmapFactory.decodeResource(resources, R.mipmap.ic_location_2)

        // One paint for every label: dark text, 9 dp, centred on the x position passed to
        // drawText.
        val paint = Paint()
        paint.color = Color.parseColor("#FF101010")
        paint.textSize = dp2Px(9f).toFloat()
        paint.textAlign = Paint.Align.CENTER

        list.forEach {

            //绘制marker
            val markerOptions = MarkerOptions()
                .title(it.remark)
                .position(
                    com.wz.location.map.model.LatLng(
                        it.latitude.toDouble(),
                        it.longitude.toDouble()
                    )
                )

            // The self entry gets the first icon and every other entry the second. Copying with
            // mutable set to true gives Canvas a bitmap it can draw on.
            val markerBitmap = if (it == HomeViewModel.myselfFriendBean) {
                myselfMarkerBitmap
            } else {
                friendMarkerBitmap
            }.copy(Bitmap.Config.ARGB_8888, true)

            val canvas = Canvas(markerBitmap)

            //写名字
            //获取名称
            val name = if (it == HomeViewModel.myselfFriendBean) {
                "我"
            } else {
                // remark must be non-empty, because of data[0]. A label is the first character, and
                // if that is a digit, up to two more consecutive digits. For example, "13800138000"
                // gives "138", "12a" gives "12", and "Alice" gives "A".
                val data = it.remark
                val label = StringBuilder()
                var char = data[0]
                var index = 0
                label.append(char)
                // A non-digit ends the loop, because char then fails the digit test. For example,
                // "1a2" appends '1', reads 'a', does not append it, and stops with "1".
                while (label.length < 3 && char in '0'..'9' && index < data.length - 1) {
                    char = data[++index]
                    if (char in '0'..'9') {
                        label.append(char)
                    }
                }
                label.toString()
            }
            // The x position is the centre of the bitmap, and y is the text baseline at 47% of the
            // height. For example, a bitmap 100 px tall gets its baseline at 47 px.
            canvas.drawText(
                name,
                markerBitmap.width / 2f,
                markerBitmap.height * 47 / 100f,
                paint
            )

            markerOptions.icon(markerBitmap)

            // Each new marker opens its info window, showing the remark set as its title.
            val wzMarker = requireView().findViewById<WZMap>(R.id.wzMap).addMarker(markerOptions)
            wzMarker.showInfoWindow()

            markers.add(wzMarker)
        }

        // Set again on every redraw. A tap toggles that marker's info window, and returning true
        // marks the tap as handled.
        requireView().findViewById<WZMap>(R.id.wzMap).setOnMarkerClickListener {
            if (it != null && it.isInfoWindowShown) {
                it.hideInfoWindow()
            } else if (it != null) {
                it.showInfoWindow()
            }
            true
        }
    }

    /**
     * The map view follows the fragment's start, resume, pause and stop.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<WZMap>(R.id.wzMap)?.onStart()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<WZMap>(R.id.wzMap)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<WZMap>(R.id.wzMap)?.onPause()
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<WZMap>(R.id.wzMap).onStop()
    }

    /**
     * The view may already be gone here, so a null view skips the call.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        view?.findViewById<WZMap>(R.id.wzMap)?.onLowMemory()
    }

    /**
     * The map is destroyed with the view. A new view calls onCreate on its own map in
     * onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        view?.findViewById<WZMap>(R.id.wzMap)?.onDestroy()
    }
}
