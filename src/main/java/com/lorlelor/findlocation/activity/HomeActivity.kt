package com.lorlelor.findlocation.activity

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.lorlelor.findlocation.openVip
import com.lorlelor.findlocation.MyViewPager
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.dialog.PayTipDialog
import com.lorlelor.findlocation.fragment.HomeFragment
import com.lorlelor.findlocation.fragment.LocationFragment
import com.lorlelor.findlocation.fragment.MyFragment
import com.lorlelor.findlocation.fragment.TabMessageFragment
import com.lorlelor.findlocation.model.MessageViewModel
import com.lorlelor.findlocation.service.LocationUpdateService
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.SPUtil

class HomeActivity : AppCompatActivity(R.layout.activity_home) {
    private var redView: View? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .init()
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            LocationUpdateService.startOneSelf(this)
        }
        findViewById<MyViewPager>(R.id.homeViewPager).adapter =
            object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = fragments.size
                override fun getItem(position: Int): Fragment {
                    return fragments[position]
                }
            }
        findViewById<MyViewPager>(R.id.homeViewPager).offscreenPageLimit =
            fragments.size
        findViewById<TabLayout>(R.id.homeTabLayout).setupWithViewPager(
            findViewById(
                R.id.homeViewPager
            )
        )
        for (index in 0 until findViewById<TabLayout>(R.id.homeTabLayout).tabCount) {
            val tab = findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(index) ?: continue
            val tabView = LayoutInflater.from(this)
                .inflate(
                    R.layout.tab_home1,
                    findViewById<TabLayout>(R.id.homeTabLayout),
                    false
                )
            tabView.findViewById<TextView>(R.id.tabTitle).text = tabTitle[index]
            tabView.findViewById<ImageView>(R.id.tabIcon).setImageResource(tabIcon[index])
            val redView = tabView.findViewById<View>(R.id.redMsg)
            if (index == fragments.indexOf(fragments.firstOrNull { f ->
                    f is TabMessageFragment
                })) {
                this.redView = redView
            }
            redView.isEnabled = false
            tab.customView = tabView
        }
        findViewById<MyViewPager>(R.id.homeViewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {

            private var preFragment: Fragment? = null

            override fun onPageScrolled(
                positionFrom: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                if (preFragment is TabMessageFragment) {
                    SPUtil.getInstance()
                        .putLong(LAST_TIME_KEY, System.currentTimeMillis())
                }
                val nextFragment = fragments[position]
                preFragment = nextFragment
                if (nextFragment !is TabMessageFragment){
                    refRedPoint(UserInfo2.getUserInfo())
                }
                if (nextFragment is TabMessageFragment) {
                    redView?.isEnabled = false
                    SPUtil.getInstance()
                        .putLong(LAST_TIME_KEY, System.currentTimeMillis())
                }
                ImmersionBar.with(this@HomeActivity)
                    .statusBarColor(android.R.color.transparent)
                    .statusBarDarkFont((nextFragment is HomeFragment) or (nextFragment is LocationFragment) or (nextFragment is TabMessageFragment) or (nextFragment is MyFragment))
                    .init()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
        initFindFriendsAnimator()
        UserInfo2.observe(this){
            if (it!=null){
                refRedPoint(it)
            }
        }
    }

    private fun refRedPoint(userInfo: UserInfo2?) {
        messageViewModel.getLastMsgLastTime(
            (userInfo ?: return).user_id, {
                val lastCheckTime =
                    SPUtil.getInstance()
                        .getLong(
                            LAST_TIME_KEY
                        )
                redView?.isEnabled = it.getLastUpdateTime() > lastCheckTime
            }
        ) {

        }
    }

    override fun onResume() {
        super.onResume()
        refRedPoint(UserInfo2.getUserInfo())

    }

    private val messageViewModel by lazy {
        ViewModelProvider(this)[MessageViewModel::class.java]
    }

    private val fragments: Array<Fragment> by lazy {
        arrayOf(
            HomeFragment(),
            LocationFragment(),
            TabMessageFragment(),
            MyFragment()
        )
    }
    private val tabIcon: Array<Int> by lazy {
        arrayOf(
            R.drawable.selector_tab_home,
            R.drawable.selector_tab_map,
            R.drawable.selector_tab_urgent,
            R.drawable.selector_tab_my
        )
    }

    private val tabTitle: Array<String> by lazy {
        arrayOf(
            "首页",
            "定位",
            "消息",
            "我的"
        )
    }
    //最后查看消息的时间
    private val LAST_TIME_KEY = "last_time_home"



    private val payTipDialog by lazy {
        PayTipDialog(this, PayTipDialog.PayTipType.location).apply {
            nextBtnAction = {
                this@HomeActivity.openVip()
            }
        }
    }

    private val objectAnimator by lazy {
        val mHeight = resources.displayMetrics.heightPixels
        val toBottom = mHeight - findViewById<View>(R.id.findFriendAnimator).height
        ObjectAnimator.ofFloat(
            findViewById<View>(R.id.findFriendAnimator),
            "translationY",
            0f, toBottom.toFloat(), 0f
        )
            .apply {
                setDuration(2000);
                interpolator = AccelerateDecelerateInterpolator();
                addListener(object : Animator.AnimatorListener {

                    override fun onAnimationStart(p0: Animator) {
                        findViewById<ConstraintLayout>(R.id.findFriendView).visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(p0: Animator) {
                        findViewById<ConstraintLayout>(R.id.findFriendView).visibility = View.GONE
                        payTipDialog.show()
                    }

                    override fun onAnimationCancel(p0: Animator) {
                        findViewById<ConstraintLayout>(R.id.findFriendView).visibility = View.GONE
                    }

                    override fun onAnimationRepeat(p0: Animator) {

                    }

                })
            }
    }

    private fun initFindFriendsAnimator() {
        AddFriendsActivity.showAddFriendDialog.observe(this) {
            if (it == true) {
                val locationIndex = fragments.indexOfFirst { f -> f is LocationFragment }
                if (locationIndex != -1) {
                    findViewById<MyViewPager>(R.id.homeViewPager).currentItem = locationIndex
                }
                AddFriendsActivity.showAddFriendDialog.value = false
                objectAnimator.start()
            }
        }
    }


    companion object {
        const val REQUEST_LOCATION_CODE = 921
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION_CODE) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                iLog("定位权限被开启")

                //检查定位服务是否开启
                if ((getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(
                        LocationManager.GPS_PROVIDER
                    )
                ) {
                    LocationUpdateService.startOneSelf(this)
                } else {
                    AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("定位服务未开启，无法定位，是否允许应用前往设置页面开启定位服务?")
                        .setPositiveButton(
                            "允许"
                        ) { p0, p1 ->
                            startActivityForResult(
                                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                REQUEST_LOCATION_CODE
                            )
                        }.setNegativeButton(
                            "不允许"
                        ) { p0, p1 ->

                        }.show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOCATION_CODE) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                //检查定位服务是否开启
                if ((getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(
                        LocationManager.GPS_PROVIDER
                    )
                ) {
                    LocationUpdateService.startOneSelf(this)
                }
            }
        }
    }
}
