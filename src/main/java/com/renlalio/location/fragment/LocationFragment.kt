/*
 * Shows a Baidu map with the user's own position and friend markers, above a pager of friend
 * cards, and lets the user open a friend's track for a chosen time range. Friend data arrives
 * through HomeViewModel.userDataModel and feeds both the pager adapter and drawFriendsLocation.
 * Each location fix from LocationUpdateService is cached through the companion's
 * updateLastLocation, centers the map once, and asks for a marker redraw. The redraw is skipped
 * when a hash-based code of the friend list is unchanged. The cached JSON location, read back by
 * getLastLocation, centers the map on startup and when the my-location button is tapped.
 */
package com.renlalio.location.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.baidu.location.BDLocation
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.location.R
import com.renlalio.location.toSeeFriendTrack
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.BuyVipActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.adapter.LocationPagerAdapter2
import com.renlalio.location.bean.MyLocation
import com.renlalio.location.bean.UserBean
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.service.LocationUpdateService
import kotlinx.android.synthetic.main.fragment_location_new.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Views such as mapView, locationViewPager2, myLocation, rili and sthInfo come from the
 * fragment_location_new layout through synthetic properties.
 */
class LocationFragment : Fragment(R.layout.fragment_location_new) {

    private val homeViewModel by lazy {
        ViewModelProvider(requireActivity())[HomeViewModel::class.java]
    }

    /**
     * Null until onViewCreated reads it from mapView, and stays null if mapView is absent, so
     * every use goes through a safe call.
     */
    private var aMap: BaiduMap? = null
    /**
     * Starts empty; the userDataModel observer fills it through setData.
     */
    private val locationPagerAdapter2 = LocationPagerAdapter2(emptyList())

    private var isFirst = true//当首次显示时，直接设置，后面监听变化进行重绘制
    private var isFirstLocation = true//首次定位时，移动视角中心位置

    private var currentLocationValue: BDLocation? = null

    /**
     * mapView.onCreate must run before its map is read, and initMapSetting relies on aMap already
     * being set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mapView?.onCreate(requireContext(), savedInstanceState)
        aMap = mapView?.map
        initMapSetting()

        locationViewPager2.adapter = locationPagerAdapter2

        initListener()

        // The sthInfo view is shown only for the "_huawei" channel and hidden for all others.
        if (BaseConstant.channel == "_huawei") {
            sthInfo.visibility = View.VISIBLE
        } else {
            sthInfo.visibility = View.GONE
        }

    }

    /**
     * Both observers are bound to viewLifecycleOwner, so they stop delivering once the view is
     * destroyed and are registered again with the next view.
     */
    private fun initListener() {

        // Each emission replaces the adapter data and friendsList wholesale, then asks for a
        // redraw. drawFriendsLocation reads userDataModel.value directly.
        HomeViewModel.userDataModel.observe(viewLifecycleOwner) {
            locationPagerAdapter2.setData(it)
            friendsList.clear()
            friendsList.addAll(it)
            drawFriendsLocation()
        }

        // Each fix goes to the local cache and myselfUserBean first. After that, the first pager
        // item is rebound and the marker redraw runs.
        LocationUpdateService.observe(viewLifecycleOwner) {
            currentLocationValue = it
            updateLastLocation(it)
            locationPagerAdapter2.notifyItemChanged(0)
            val locData = MyLocationData.Builder().accuracy(it.radius)
                // 获取到的方向信息，顺时针0-360
                .direction(it.direction)
                .latitude(it.latitude).longitude(it.longitude).build()
            aMap?.setMyLocationData(locData)
            // Only the first fix moves the camera, so later fixes do not pull the view back after
            // the user has panned away.
            if (isFirstLocation) {
                val update = MapStatusUpdateFactory.newLatLng(
                    LatLng(
                        it.latitude,
                        it.longitude
                    )
                )
                aMap?.setMapStatus(update);
                isFirstLocation = false
            }

            // This redraw does nothing unless the friend-list code has changed since the last
            // draw.
            drawFriendsLocation()
        }

        // Centers on the cached location rather than the live fix, and does nothing when
        // getLastLocation returns null.
        myLocation.setOnClickListener {
            it.isSelected = true
            getLastLocation()?.let {
                val update = MapStatusUpdateFactory.newLatLng(
                    LatLng(
                        it.latitude,
                        it.longitude
                    )
                )
                aMap?.setMapStatus(update);
            }
        }

        locationPagerAdapter2.setAddFriendsAction {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        // If coarse location permission is missing, v gets a click handler that asks for coarse
        // and fine location, passing 0x399 as the request code.
        locationPagerAdapter2.setNotPermissionAction { switcher, v ->
            if (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                v.setOnClickListener {
                    // The permission is checked again at click time because it may have been
                    // granted after the listener was attached.
                    if (ContextCompat.checkSelfPermission(
                            requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        activity?.let { ctx ->
                            requestPermission(
                                ctx, arrayOf(
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ),
                                "是否去申请定位权限？", 0x399
                            )
                        }
                    }
                }
            }
            // The switch happens when "v is showing" and "permission missing" disagree. Case by
            // case: v showing and permission granted switches away, v hidden and permission
            // missing switches toward it, and the other two cases stay. With two children, v ends
            // up displayed exactly when permission is missing.
            if ((switcher.currentView == v) xor (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED)
            ) {
                switcher.showNext()
            }
        }

        locationPagerAdapter2.setToSeeAction { user ->
            toSeeFriendTrack(requireActivity(), user)
        }

        locationPagerAdapter2.setAddFriendsAction {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        // The bounds check keeps the page index at 0 or above.
        locationPagerAdapter2.setPreAction {
            if (locationViewPager2.currentItem > 0) {
                locationViewPager2.currentItem = locationViewPager2.currentItem - 1
            }
        }

        // The page index stays at or below itemCount - 1, so tapping next on the last page does
        // nothing.
        locationPagerAdapter2.setNextAction {
            if (locationViewPager2.currentItem < locationPagerAdapter2.itemCount - 1) {
                locationViewPager2.currentItem = locationViewPager2.currentItem + 1
            }
        }

        addFriendBtn.setOnClickListener {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        // The selected user is the pager's current page. Without VIP, only the user's own bean,
        // compared with != against myselfUserBean, passes the gate; any other user gets the lock
        // dialog and the handler returns.
        rili.setOnClickListener {
            val userBean = locationPagerAdapter2.getCurrentItem(locationViewPager2.currentItem)

            if (!UserInfo2.isCanUseVip() && userBean != HomeViewModel.myselfUserBean) {
                PayTipDialog(
                    requireContext(), PayTipDialog.PayTipType.suoding
                ).doNotVipShowDialog {
                    PayTipDialog(
                        requireContext(), PayTipDialog.PayTipType.suoding
                    ).showDialog {
                        startActivity(Intent(requireContext(), BuyVipActivity::class.java))
                    }
                }
                return@setOnClickListener
            }


            // The dialog, both pickers and both calendars are built fresh on every tap, so the
            // range resets each time the dialog opens.
            val choiceDialog = BottomSheetDialog(requireContext())
            choiceDialog.setContentView(R.layout.dialog_choice_location_time)

            // A single date picker and a single time picker serve both the start and end fields.
            // Each field's click installs its own listener just before showing, so the result goes
            // to whichever field was tapped last.
            var datePickerFragment = DatePickerFragment()
            var timePickerFragment = TimePickerFragment()

            // The start defaults to exactly 24 hours before now. For example, 10:30 today gives
            // 10:30 yesterday.
            val startTime = Calendar.getInstance().also {
                it.timeInMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
            }
            choiceDialog.findViewById<TextView>(R.id.startYear)!!.text =
                startTime.get(Calendar.YEAR).toString()
            // Calendar.MONTH is zero-based, so March is read as 2 and displayed as "3".
            choiceDialog.findViewById<TextView>(R.id.startMonth)!!.text =
                (startTime.get(Calendar.MONTH) + 1).toString()
            choiceDialog.findViewById<TextView>(R.id.startDay)!!.text =
                startTime.get(Calendar.DAY_OF_MONTH).toString()
            // Hour and minute are not zero-padded, so 9:05 is shown as "9:5".
            choiceDialog.findViewById<TextView>(R.id.startTime)!!.text =
                "${startTime.get(Calendar.HOUR_OF_DAY)}:${startTime.get(Calendar.MINUTE)}"
            choiceDialog.findViewById<ConstraintLayout>(R.id.startDate)!!.setOnClickListener {
                // The picker's month is written straight into Calendar.MONTH, so it is used as
                // zero-based and displayed with +1.
                datePickerFragment.setOnDateSetListener { year, month, dayOfMonth ->
                    choiceDialog.findViewById<TextView>(R.id.startYear)!!.text = year.toString()
                    choiceDialog.findViewById<TextView>(R.id.startMonth)!!.text =
                        (month + 1).toString()
                    choiceDialog.findViewById<TextView>(R.id.startDay)!!.text =
                        dayOfMonth.toString()
                    // Only the date parts change here; the hour and minute chosen earlier are
                    // kept.
                    startTime.set(Calendar.YEAR, year)
                    startTime.set(Calendar.MONTH, month)
                    startTime.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                }
                // The picker is shown from a posted runnable and only if not already added, and
                // showNow adds it at once. Rapid taps therefore cannot show the same fragment twice.
                BaseConstant.mainHandler.post {
                    if (!datePickerFragment.isAdded) {
                        datePickerFragment.showNow(childFragmentManager, null)
                    }
                }
            }
            choiceDialog.findViewById<TextView>(R.id.startTime)!!.setOnClickListener {
                timePickerFragment.setOnTimeSetListener { hour, minute ->
                    choiceDialog.findViewById<TextView>(R.id.startTime)!!.text =
                        "${hour}:${minute}"
                    startTime.set(Calendar.HOUR_OF_DAY, hour)
                    startTime.set(Calendar.MINUTE, minute)
                }
                BaseConstant.mainHandler.post {
                    if (!timePickerFragment.isAdded) {
                        timePickerFragment.showNow(childFragmentManager, null)
                    }
                }
            }

            // The end defaults to the current moment. Nothing here checks that the end falls after
            // the start.
            val endTime = Calendar.getInstance().also {
                it.timeInMillis = System.currentTimeMillis()
            }
            choiceDialog.findViewById<TextView>(R.id.endYear)!!.text =
                endTime.get(Calendar.YEAR).toString()
            choiceDialog.findViewById<TextView>(R.id.endMonth)!!.text =
                (endTime.get(Calendar.MONTH) + 1).toString()
            choiceDialog.findViewById<TextView>(R.id.endDay)!!.text =
                endTime.get(Calendar.DAY_OF_MONTH).toString()
            choiceDialog.findViewById<TextView>(R.id.endTime)!!.text =
                "${endTime.get(Calendar.HOUR_OF_DAY)}:${endTime.get(Calendar.MINUTE)}"
            choiceDialog.findViewById<ConstraintLayout>(R.id.endDate)!!.setOnClickListener {
                datePickerFragment.setOnDateSetListener { year, month, dayOfMonth ->
                    choiceDialog.findViewById<TextView>(R.id.endYear)!!.text = year.toString()
                    choiceDialog.findViewById<TextView>(R.id.endMonth)!!.text =
                        (month + 1).toString()
                    choiceDialog.findViewById<TextView>(R.id.endDay)!!.text =
                        dayOfMonth.toString()
                    endTime.set(Calendar.YEAR, year)
                    endTime.set(Calendar.MONTH, month)
                    endTime.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                }
                BaseConstant.mainHandler.post {
                    if (!datePickerFragment.isAdded) {
                        datePickerFragment.showNow(childFragmentManager, null)
                    }
                }
            }
            choiceDialog.findViewById<TextView>(R.id.endTime)!!.setOnClickListener {
                timePickerFragment.setOnTimeSetListener { hour, minute ->
                    choiceDialog.findViewById<TextView>(R.id.endTime)!!.text =
                        "${hour}:${minute}"
                    endTime.set(Calendar.HOUR_OF_DAY, hour)
                    endTime.set(Calendar.MINUTE, minute)
                }
                BaseConstant.mainHandler.post {
                    if (!timePickerFragment.isAdded) {
                        timePickerFragment.showNow(childFragmentManager, null)
                    }
                }
            }
            // Both bounds are sent as epoch milliseconds taken from the calendars as edited, then
            // the sheet is closed.
            choiceDialog.findViewById<TextView>(R.id.query)!!.setOnClickListener {
                startActivity(
                    FriendTrackActivity.getIntent(
                        requireContext(),
                        FriendTrackActivity.FriendInfo(
                            userBean.user_id,
                            userBean.remark,
                            userBean.user_mobile,
                            userBean.address,
                            userBean.create_time
                        ),
                        startTime.timeInMillis,
                        endTime.timeInMillis
                    )
                )
                choiceDialog.dismiss()
            }
            choiceDialog.show()
        }
    }


    private val friendsList = ArrayList<UserBean>()
    /**
     * The -1 starting value makes the first call with any different sum draw. isFirst covers the
     * case where the sum happens to equal -1.
     */
    private var oldFriendsCode = -1
    /**
     * 绘制好友位置信息
     */
    private fun drawFriendsLocation() {
        // Int addition wraps silently on overflow, which keeps the sum an Int; it only serves as a
        // change check.
        var friendsCode = 0;
        HomeViewModel.userDataModel.value?.forEach {
            friendsCode += "${it.place_str},${it.latitude},${it.longitude}".hashCode()
        }
        // A redraw happens only when this code differs from the last one drawn, or on the very
        // first call. The code sums the hash codes of each user's place_str and coordinates, so a
        // reorder of the same users leaves it unchanged.
        if (oldFriendsCode != friendsCode) {
            oldFriendsCode = friendsCode
        } else {
            if (!isFirst) {//如果不是第一次展示，则不进行重绘制
                return
            }
        }
        isFirst = false

        // Every overlay on the map is removed before the markers are rebuilt from the current
        // list.
        aMap?.clear()

        // A null list value draws no markers.
        val userList = HomeViewModel.userDataModel.value ?: emptyList()
        // The index lookup in the click listener relies on markers being appended in the same
        // order as userList.
        val markList = ArrayList<Overlay>()
        userList.forEach {
            val latlng = LatLng(it.latitude.toDouble(), it.longitude.toDouble())
            val option = MarkerOptions()
                .icon(
                    BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(
                            resources, if (it.isOneSelf) {
                                R.mipmap.ic_location_1
                            } else {
                                R.mipmap.ic_location_2
                            }
                        )
                    )
                )
                .position(latlng);
            aMap?.addOverlay(option)?.let { it1 -> markList.add(it1) }
        }

        // The listener is replaced on each redraw, so it always captures the latest markList and
        // userList.
        aMap?.setOnMarkerClickListener {
            // indexOf returns -1 for a marker that is not in markList; that case falls through to
            // false, which leaves the click unconsumed.
            val index = markList.indexOf(it)
            if (index in userList.indices) {
                val user = userList[index]
                val infoView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_user_location, null)
                val tilte = infoView.findViewById<TextView>(R.id.telephone)
                tilte.text = user.remark
                tilte.setBackgroundResource(
                    if (user.isOneSelf) {
                        R.drawable.ic_label_1
                    } else {
                        R.drawable.ic_label_2
                    }
                )
                val infoWindow = InfoWindow(
                    infoView, LatLng(
                        user.latitude.toDouble(), user.longitude.toDouble()
                    ), -140
                )
                aMap?.showInfoWindow(infoWindow)
                // Returning true marks the click as handled after the info window is shown.
                return@setOnMarkerClickListener true
            }
            false
        }
    }

    /**
     * 初始化地图设置
     */
    private fun initMapSetting() {
        // Nothing is configured when the map is null.
        aMap?.let { map ->
            map.isMyLocationEnabled = false
            val builder = MapStatus.Builder()
            builder.zoom(18.0f)
            // The camera first moves to the cached location, if one exists. A second status update
            // then applies zoom 18.
            getLastLocation()?.let {
                val update = MapStatusUpdateFactory.newLatLng(
                    LatLng(
                        it.latitude,
                        it.longitude
                    )
                )
                aMap?.setMapStatus(update);
            }
            map.setMapStatus(
                MapStatusUpdateFactory.newMapStatus(builder.build())
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Each lifecycle callback is forwarded to mapView, which expects these calls.
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map is destroyed along with the view, while the fragment and its other fields live
        // on.
        mapView?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }


    companion object {
        /**
         * A single lazily created instance is used by both updateLastLocation and getLastLocation.
         */
        private val gson by lazy {
            Gson()
        }

        /**
         * 更新最后位置到本地缓存，并同步到自己的用户信息
         */
        fun updateLastLocation(location: BDLocation) {
            // The cache write stores the coordinates and address as MyLocation JSON, using "未知"
            // when the address is null, and records the time of the write.
            iLog(location.address.address, "更新地址")
            gson.toJson(
                MyLocation(
                    location.latitude,
                    location.longitude,
                    location.address.address ?: "未知"
                )
            ).apply {
                SPUtil.getInstance().putString(
                    LAST_LOCATION_KEY,
                    this
                )
                SPUtil.getInstance()
                    .putLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
            }
            // myselfUserBean is changed in place. Its time uses the "yyyy-MM-dd HH:mm:ss" pattern
            // with a China locale.
            HomeViewModel.myselfUserBean.create_time =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(
                    System.currentTimeMillis()
                )
            HomeViewModel.myselfUserBean.place_str =
                location.address?.address ?: "未知"
            HomeViewModel.myselfUserBean.latitude = location.latitude.toString()
            HomeViewModel.myselfUserBean.longitude = location.longitude.toString()
        }

        /**
         * 获取本地缓存的最后位置信息
         */
        fun getLastLocation() = try {
            // Any exception while reading or parsing is logged and turned into null. Gson also
            // returns null for a null string, so callers must handle null either way.
            gson.fromJson(
                SPUtil.getInstance().getString(
                    LAST_LOCATION_KEY
                ),
                MyLocation::class.java
            )
        } catch (e: Exception) {
            eLog("最后位置获取不到", "本地缓存")
            null
        }

        /**
         * 获取最后的位置的时间信息，没有时返回当前时间
         */
        fun getLastLocationTime() =
            SPUtil.getInstance().getLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())

        /**
         * Both keys are shared by the writer and the readers. Renaming either one makes the values
         * cached under the old name unreachable.
         */
        private const val LAST_LOCATION_KEY = "last_location_k"
        private const val LAST_LOCATION_TIME_KEY = "last_location_time_k"
    }

}
