/*
 * Shows a list of strings in a fixed-size dropdown popup anchored below a view, and reports which
 * string the user taps. The outer class inflates the content layout and, in init, attaches its
 * inner adapter to the RecyclerView. The PopupWindow itself is built lazily on the first call to
 * show or dismiss. The adapter remembers the last tapped text and row view so that one row at a
 * time is marked selected. Callers register the tap listener and can swap the list at any time
 * through setData.
 */
package com.lorlelor.findlocation.view

import android.content.Context
import android.graphics.drawable.PaintDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlelor.findlocation.R
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.utils.dp2Px

class SelectorTextWindow(context: Context, private var textList: List<String>) {

    /**
     * Inflated with the application context from BaseConstant and a null parent, so the layout
     * root's own layout params are not applied.
     */
    internal val view = LayoutInflater.from(BaseConstant.context).inflate(R.layout.window_selector_phone_num, null)

    private val adapter = SimpleAdapter(textList)

    private val popupWindow by lazy {
        PopupWindow(context).apply {
            // Width and height are both fixed at 217dp converted to pixels, so the popup does not
            // size itself to the list.
            width = 217f.dp2Px()
            height = 217f.dp2Px()
            contentView = view
        }
    }

    init {
        view.findViewById<RecyclerView>(R.id.windowRecycler).run {
            layoutManager = LinearLayoutManager(BaseConstant.context)
            adapter = this@SelectorTextWindow.adapter
        }
    }

    fun setData(data: List<String>) {
        this.adapter.setData(data)
    }

    fun setSelectorTextListener(action: (String) -> Unit) {
        this.adapter.selectorTextAction = action
    }

    fun show(view: View) {
        // Making the popup focusable and giving it a background drawable lets back presses and
        // touches outside it dismiss the popup.
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(PaintDrawable())
        popupWindow.showAsDropDown(view)
    }

    fun dismiss() {
        popupWindow.dismiss()
    }

    class SimpleAdapter(private var textList: List<String>) : RecyclerView.Adapter<BaseViewHolder>() {

        /**
         * Text of the last tapped row, compared in onBindViewHolder so the selection survives
         * rebinding and scrolling.
         */
        private var selectorText: String = ""
        var selectorTextAction: ((String) -> Unit)? = null

        /**
         * Row view selected last, kept so the next tap can clear its highlight.
         */
        private var preSelectorView: View? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.window_item, parent, false))
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val text = textList[position]
            holder.setText(R.id.phoneNumber, text)
            // A recycled row shows the selection of the text it now holds.
            holder.itemView.isSelected = text == selectorText
            holder.itemView.setOnClickListener {
                this.selectorText = text
                this.selectorTextAction?.invoke(text)
                // The previous view is cleared before the new one is selected, so tapping the same
                // item twice leaves it selected.
                this.preSelectorView?.isSelected = false
                it.isSelected = true
                this.preSelectorView = it
            }
        }

        override fun getItemCount(): Int {
            return this.textList.size
        }

        fun setData(data: List<String>) {
            this.textList = data
            // Rebinds every row; selectorText is kept, so any row in the new list with equal text
            // shows as selected.
            notifyDataSetChanged()
        }
    }
}
