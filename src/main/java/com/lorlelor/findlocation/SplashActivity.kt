/*
 * Shows the splash screen and routes the user onward. Ad configuration and IP requests and the
 * icon layout check start immediately. Location, push and analytics setup runs only inside the
 * agreement dialog's callback, which then calls gotoNext. After a 1.5 second delay, navigation
 * opens the home screen when GuideActivity.isLogin() is true, or the start guide otherwise, and
 * then closes the splash.
 */
package com.lorlelor.findlocation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.gyf.immersionbar.ImmersionBar
import com.lorlelor.findlocation.activity.GuideActivity
import com.lorlelor.findlocation.activity.HomeActivity
import com.umeng.analytics.MobclickAgent
import com.wayz.location.MapsInitializer
import com.wz.location.map.util.WzManager
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.dp2Px

class SplashActivity : AppCompatActivity(R.layout.activity_splash) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .init()
        // Everything in this lambda waits until AgreementDialog invokes it, so these SDKs are not
        // started before then.
        AgreementDialog.showDialog(this) {
            WzManager.getInstance(this)
            MapsInitializer.updatePrivacyShow(this, true, false)
            MapsInitializer.updatePrivacyAgree(this, true)
            PushHelper.init(this)
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                gotoNext()
            } else {
                gotoNext()
            }
            BaseConstant.s99999_activation.clickStatistics()
        }
        AdUtil.askADConfig()
        AdUtil.askIp()
        val appIcon = findViewById<ImageView>(R.id.appIcon)
        // The nested post calls defer the check until after layout, so the bottom values are real;
        // if the ad container ends less than 20dp below the icon, the icon is hidden.
        findViewById<FrameLayout>(R.id.splashAd).post {
            appIcon.post {
                if (findViewById<FrameLayout>(R.id.splashAd).bottom - appIcon.bottom < dp2Px(20f)) {
                    appIcon.visibility = View.GONE
                }
            }
        }
    }

    private fun gotoNext() {
        BaseConstant.mainHandler.postDelayed({
            // Skipped if the activity began finishing during the delay, so no screen is launched
            // from a closed splash.
            if (!isFinishing) {
                if (GuideActivity.isLogin()) {
                    startActivity(Intent(this,HomeActivity::class.java))
                } else {
                    startActivity(
                        GuideActivity.getIntent(this, GuideActivity.Guide.start)
                    )
                }
                finish()
            }
        }, 1500)
    }



}
