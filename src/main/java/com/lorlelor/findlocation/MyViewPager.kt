/*
 * Because onInterceptTouchEvent always returns false, this ViewPager never steals touch gestures
 * from its children, so they receive the drags that would otherwise turn pages.
 */
package com.lorlelor.findlocation

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class MyViewPager : ViewPager{
    constructor(context: Context):this(context,null)
    constructor(context: Context,attributeSet: AttributeSet?):super(context,attributeSet)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }
}
