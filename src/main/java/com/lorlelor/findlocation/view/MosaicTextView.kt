package com.lorlelor.findlocation.view

import android.content.Context
import android.graphics.BlurMaskFilter
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView whose text can be blurred beyond reading (the address of a friend a non-member
 * may not see).
 */
class MosaicTextView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    fun setMosaic(mosaic: Boolean) {
        if (mosaic) {
            // The blur mask filter is drawn only in software.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            paint.maskFilter = BlurMaskFilter(textSize / 3, BlurMaskFilter.Blur.NORMAL)
        } else {
            paint.maskFilter = null
        }
        invalidate()
    }
}
