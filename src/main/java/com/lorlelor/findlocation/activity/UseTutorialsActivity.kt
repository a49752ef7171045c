/*
 * Shows a swipeable tutorial of full-width images, one page per entry in dataId, under a tab strip
 * labelled from titles. The PagerAdapter sizes each page's image from the resource's own bounds
 * and loads it with Glide. The TabLayout is then tied to the pager, which creates one tab per
 * page, and each tab gets a custom title view. titles and dataId are paired by index, so both
 * arrays must keep the same length and order.
 */
package com.lorlelor.findlocation.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.lorlelor.findlocation.R

class UseTutorialsActivity : AppCompatActivity(R.layout.activity_use_tutorials) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titles = arrayOf("添加好友", "查看好友轨迹", "SOS一键警报", "位置提醒", "删除好友")
        val dataId = arrayOf(
            R.mipmap.ic_use_add_friends,
            R.mipmap.ic_use_track_friends,
            R.mipmap.ic_use_urgent_friends,
            R.mipmap.ic_use_location_tip,
            R.mipmap.ic_use_delete_friends,
        )
        findViewById<ViewPager>(R.id.useViewPager).adapter = object : PagerAdapter() {
            override fun getCount(): Int {
                return dataId.size
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                // instantiateItem returns the inflated page view as its key, so a view matches
                // only the key it was created with.
                return view == obj
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val options = BitmapFactory.Options()
                // This is a bounds-only decode: no bitmap is allocated and only outWidth and
                // outHeight are filled, so the image size is known before Glide loads it.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeResource(resources, dataId[position], options)
                val bitmapHeight = options.outHeight
                val bitmapWidth = options.outWidth

                // Scale the image height to the screen width, keeping the aspect ratio
                val imageHeight = (bitmapHeight.toFloat() / bitmapWidth.toFloat()
                        * resources.displayMetrics.widthPixels)

                val inflate = LayoutInflater.from(this@UseTutorialsActivity)
                    .inflate(R.layout.item_use_tab, container, false)
                container.addView(inflate)
                val tabImage = inflate.findViewById<ImageView>(R.id.tabItemContent)
                // For example, a 1080×2400 image on a 720-pixel-wide screen gives imageHeight =
                // 2400 / 1080 × 720 = 1600, so the ImageView is match_parent wide and 1600 px
                // tall.
                tabImage.layoutParams =
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, imageHeight.toInt())
                try {
                    Glide.with(this@UseTutorialsActivity).load(dataId[position]).into(tabImage)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return inflate
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                if (obj is View) {
                    container.removeView(obj)
                }
            }
        }
        // This must run after the adapter is set, because the tabs are created from the adapter's
        // page count and tabCount below relies on that.
        findViewById<TabLayout>(R.id.useTabLayout)
            .setupWithViewPager(findViewById<ViewPager>(R.id.useViewPager))
        val tabCount = findViewById<TabLayout>(R.id.useTabLayout).tabCount
        for (i in 0..<tabCount) {
            val inflate = LayoutInflater.from(this@UseTutorialsActivity)
                .inflate(
                    R.layout.item_tab_use,
                    findViewById<TabLayout>(R.id.useTabLayout),
                    false
                )
            inflate.findViewById<TextView>(R.id.useTabTitle).text = titles[i]
            findViewById<TabLayout>(R.id.useTabLayout).getTabAt(i)?.customView = inflate
        }
    }
}
