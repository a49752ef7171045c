/*
 * Holds its own copy of the reminder list and binds each row to its place and range. Clicks and
 * delete presses go to the callbacks set by the owner; a delete press removes no row by itself,
 * and the owner calls removeItem once the deletion is done.
 */
package com.lorlelor.findlocation.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.bean.RailAddressBean
import com.renlalio.baselibrary.adapter.BaseViewHolder

/**
 * A friend's place reminders: each row shows the place and its range; a click edits it and the
 * row's delete button asks to delete it.
 */
class RailAddressAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val listData = mutableListOf<RailAddressBean>()
    private var clickItem: ((RailAddressBean) -> Unit)? = null
    private var deleteAction: ((RailAddressBean) -> Unit)? = null

    fun setClickItem(action: (RailAddressBean) -> Unit) {
        clickItem = action
    }

    fun setDeleteAction(action: (RailAddressBean) -> Unit) {
        deleteAction = action
    }

    fun setData(list: List<RailAddressBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Removes the row of bean; onEmpty runs when no row is left.
     */
    fun removeItem(bean: RailAddressBean, onEmpty: () -> Unit) {
        // Found by equals; a bean that is not in the list removes nothing, yet onEmpty still runs
        // if the list is already empty.
        val index = listData.indexOf(bean)
        if (index >= 0) {
            listData.removeAt(index)
            notifyItemRemoved(index)
        }
        if (listData.isEmpty()) {
            onEmpty()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rail_address, parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = listData[position]
        holder.setText(R.id.railPlace, item.place_str)
            .setText(R.id.railDistance, "提醒范围：${item.distance}米")
        // Listeners are set again on every bind, so a recycled row always acts on the item it now
        // shows.
        holder.itemView.setOnClickListener {
            clickItem?.invoke(item)
        }
        holder.getView(R.id.railDelete).setOnClickListener {
            deleteAction?.invoke(item)
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }
}
