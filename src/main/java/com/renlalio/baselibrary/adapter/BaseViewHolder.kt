/*
 * Finds views in the item by id and fills in text or an image. The setters return the holder, so
 * calls can be chained.
 */
package com.renlalio.baselibrary.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView

class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun <T : View> getView(id: Int): T = itemView.findViewById(id)

    /**
     * Both getView overloads erase to the same JVM signature, so this one is renamed and Java sees
     * it as getViewRaw.
     */
    @JvmName("getViewRaw")
    fun getView(id: Int): View = itemView.findViewById(id)

    fun setText(id: Int, text: CharSequence?): BaseViewHolder {
        getView<TextView>(id).text = text
        return this
    }

    fun setImage(id: Int, @DrawableRes resId: Int): BaseViewHolder {
        getView<ImageView>(id).setImageResource(resId)
        return this
    }
}
