/*
 * Settings screen whose rows open the privacy policy, the user agreement and the about page. Each
 * row simply starts its target when tapped.
 */
package com.lorlelor.findlocation.activity

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.lorlelor.findlocation.R
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.AboutActivity
import com.renlalio.baselibrary.WebViewActivity
import com.renlalio.baselibrary.utils.clickStatistics

class AppInfoActivity : AppCompatActivity(R.layout.activity_appinfo) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        findViewById<RelativeLayout>(R.id.privacy)
                .setOnClickListener {
                    // Logs a click statistic before opening the privacy policy page.
                    clickStatistics(BaseConstant.s60008_my_privacy_policy)
                    WebViewActivity.gotoPrivacyPolicy(this)
                }
        findViewById<RelativeLayout>(R.id.yonghu)
                .setOnClickListener {
                    clickStatistics(BaseConstant.s60008_my_privacy_policy)
                    // Opens the user agreement through the web view helper after logging the
                    // click.
                    WebViewActivity.gotoUserAgreement(this)
                }
        findViewById<RelativeLayout>(R.id.aboutUs)
                .setOnClickListener {
                    // The about page opens with a plain explicit intent and no statistics call.
                    startActivity(Intent(this, AboutActivity::class.java))
                }
    }
}
