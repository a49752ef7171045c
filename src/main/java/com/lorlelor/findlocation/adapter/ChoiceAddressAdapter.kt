/*
 * Shows POI search results in a list with a single selection. setData replaces the whole list. A
 * tap clears the previous item's isCheck flag, redraws that row, marks the tapped item and
 * publishes it through poiItemLiveData.
 */
package com.lorlelor.findlocation.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.bean.PoiItemBean
import com.renlalio.baselibrary.adapter.BaseViewHolder

class ChoiceAddressAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val listData = ArrayList<PoiItemBean>()

    /**
     * Holds the selected item. It stays null until the first tap, and setData does not reset it.
     */
    val poiItemLiveData = MutableLiveData<PoiItemBean>()

    fun setData(list: List<PoiItemBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search, parent, false)
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val poiItemBean = listData[position]
        holder.setText(R.id.address, poiItemBean.title)
        val addressDes = poiItemBean.addressDes
        // A non-empty description is wrapped in parentheses, so "Main St" becomes "(Main St)". An
        // empty one is shown as is.
        holder.setText(R.id.addressDes, if (addressDes.isEmpty()) addressDes else "($addressDes)")
        holder.itemView.isSelected = poiItemBean.isCheck
        holder.itemView.setOnClickListener {
            it.isSelected = true
            poiItemLiveData.value?.isCheck = false
            // PoiItemBean does not override equals, so this matches by reference. After setData
            // swaps in new objects, the old selection yields -1 and no row is redrawn.
            val index = listData.indexOf(poiItemLiveData.value)
            if (index != -1) {
                notifyItemChanged(index)
            }
            // This runs after the previous flag is cleared, so tapping the already selected row
            // leaves it checked.
            poiItemBean.isCheck = true
            poiItemLiveData.value = poiItemBean
        }
    }

    override fun getItemCount(): Int = listData.size
}
