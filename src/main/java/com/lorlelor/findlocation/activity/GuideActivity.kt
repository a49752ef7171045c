/*
 * Shows a four-page onboarding pager, keeps a row of radio buttons in step with the settled page,
 * and leaves for the home screen once user info exists. Each page comes from one Guide entry, and
 * its button advances the pager. On the last page the button calls OneClickLogin instead. No
 * navigation follows that call directly: the UserInfo2 observer registered in onCreate starts
 * HomeActivity and finishes this activity whenever the observed value becomes non-null.
 */
package com.lorlelor.findlocation.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.lorlelor.findlocation.OneClickLogin
import com.lorlelor.findlocation.R
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2

class GuideActivity : AppCompatActivity(R.layout.activity_guide) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Go to the home screen as soon as user info is available
        UserInfo2.observe(this) {
            if (it != null) {
                startActivity(Intent(this, HomeActivity::class.java))
                // Finishing removes the guide from the back stack, so pressing Back on the home
                // screen does not return here.
                finish()
            }
        }
        initGuidePager()
    }

    private fun initGuidePager() {
        // The transformer only updates the indicator when a page settles, so the first button is
        // checked up front for the initial page.
        findViewById<RadioButton>(R.id.radioButton1).isChecked = true
        // The transformer runs for every visible page during layout and scrolling. Position 0f
        // means a page sits exactly centred, so the indicator changes only when a swipe settles,
        // not midway. Items beyond index 3 leave it unchanged.
        findViewById<ViewPager2>(R.id.guideViewPager).setPageTransformer { page, position ->
            if (position == 0f) {
                when (findViewById<ViewPager2>(R.id.guideViewPager).currentItem) {
                    0 -> findViewById<RadioButton>(R.id.radioButton1).isChecked = true
                    1 -> findViewById<RadioButton>(R.id.radioButton2).isChecked = true
                    2 -> findViewById<RadioButton>(R.id.radioButton3).isChecked = true
                    3 -> findViewById<RadioButton>(R.id.radioButton4).isChecked = true
                }
            }
        }
        findViewById<ViewPager2>(R.id.guideViewPager).adapter =
            object : RecyclerView.Adapter<BaseViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
                    return BaseViewHolder(
                        LayoutInflater.from(this@GuideActivity).inflate(R.layout.item_guide, parent, false)
                    )
                }

                override fun getItemCount(): Int {
                    // The page count is the number of enum entries, four, and declaration order is
                    // page order.
                    return Guide.values().size
                }

                override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                    val guide = Guide.values()[position]
                    holder.setImage(R.id.guideImage, guide.bg)
                    val text = holder.getView<TextView>(R.id.next)
                    text.text = guide.nextText
                    text.setOnClickListener {
                        // For the first three entries this steps from the pager's current item,
                        // for example from 1 to 2, rather than from the bound position.
                        if (guide != Guide.end) {
                            findViewById<ViewPager2>(R.id.guideViewPager).setCurrentItem(
                                findViewById<ViewPager2>(R.id.guideViewPager).currentItem + 1
                            )
                        } else {
                            OneClickLogin(this@GuideActivity).getLoginToken()
                        }
                    }
                }
            }

    }

    /**
     * 引导类
     */
    enum class Guide(val bg: Int, val title: String, val des: String, val nextText: String) {
        /**
         * Only bg and nextText are read by the adapter; the entry whose nextText differs is the
         * one treated as the final page.
         */
        start(R.mipmap.ic_guide_1, "地点通知", "离开/到达地点通知", "下一步"),
        next(R.mipmap.ic_guide_2, "一键求助", "随时随地守护TA的安全", "下一步"),
        next2(R.mipmap.ic_guide_3, "轨迹查询", "手机号查询TA的位置", "下一步"),
        end(R.mipmap.ic_guide_4, "轨迹查询", "手机号查询TA的位置", "开始使用")
    }

    companion object {
        private const val GUIDE_KEY = "guide_key"
        /**
         * Stores the entry's name as a string extra under GUIDE_KEY, rather than its ordinal.
         */
        fun getIntent(context: Context, guide: Guide): Intent {
            return Intent(context, GuideActivity::class.java).apply {
                putExtra(GUIDE_KEY, guide.name)
            }
        }

        /**
         * True exactly when getUserInfo returns a non-null value.
         */
        fun isLogin(): Boolean {
            return UserInfo2
                .getUserInfo() != null
        }
    }

}
