/*
 * Binds a list of FriendBean to home-screen rows, showing name, date, address and a short text
 * icon, and blurring addresses for users without VIP. The adapter keeps its own copy of the list,
 * which setData replaces and removeItem trims. The two lookups by bean rely on FriendBean equality
 * and act on the first match. Clicks and the handling of the user's own row are passed to callback
 * properties set by the host, and a callback left null makes that tap do nothing.
 */
package com.lorlelor.findlocation.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewSwitcher

import androidx.recyclerview.widget.RecyclerView

import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.bean.FriendBean
import com.lorlelor.findlocation.model.HomeViewModel
import com.lorlelor.findlocation.view.MosaicTextView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2

class FriendAdapter(listData: List<FriendBean>) :RecyclerView.Adapter<BaseViewHolder> (){

    var itemAction:((FriendBean)->Unit)? = null

    var settingAction:((View, FriendBean)->Unit)? = null

    var placeReminderAction:((FriendBean)->Unit)? = null

    var notPermissionAction:((ViewSwitcher,View)->Unit)? = null

    var myselfAction:((FriendBean)->Unit)? = null

    var reRemarksAction:((FriendBean)->Unit)? = null

    private val listData:ArrayList<FriendBean> = ArrayList(listData)
    /**
     * This is read once, on first access during binding, and later reassignments of
     * HomeViewModel.myselfFriendBean are not seen by this adapter.
     */
    private val myselfUserBean by lazy{ HomeViewModel.myselfFriendBean }

    fun setData(list: List<FriendBean>){
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder {
        val inflate = LayoutInflater.from(parent.context).inflate(R.layout.item_home_friend,parent,false)
        return BaseViewHolder(inflate)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {

        // A position past the end of the list leaves the row invisible instead of throwing.
        if (listData.size <= position){
            holder.itemView.visibility = View.INVISIBLE
            return
        }else{
            holder.itemView.visibility = View.VISIBLE
        }
        val friendBean = listData[position]
        holder
            .setText(R.id.friendItemName,friendBean.remark)
            .setText(R.id.friendItemDate,friendBean.create_time)
            .setText(R.id.friendItemAddress,friendBean.address)
        // Only the first entry stays readable for users without VIP
        (holder.getView(R.id.friendItemAddress) as MosaicTextView).setMosaic(
            !(position == 0 || UserInfo2.isCanUseVip)
        )

        // The icon text is the first three characters of the remark, or the whole remark when it
        // is shorter.
        holder.setText(R.id.friendItemIcon,friendBean.remark.take(3))
        // Listeners are reset on every bind so that a recycled row always reports the bean it
        // currently shows.
        holder.getView(R.id.friendItemPermission).setOnClickListener {
            settingAction?.invoke(it,friendBean)
        }
        holder.getView(R.id.friendItemTip).setOnClickListener {
            placeReminderAction?.invoke(friendBean)
        }
        holder.itemView.setOnClickListener {
            itemAction?.invoke(friendBean)
        }
        // Equality with the user's own bean selects the self layout. The host's
        // notPermissionAction receives the switcher and its view, and the reminder and permission
        // buttons are hidden. Other rows show both buttons.
        if (friendBean == myselfUserBean) {
            notPermissionAction?.invoke(
                holder.getView(R.id.notPermissionSwitcher) as ViewSwitcher,
                holder.getView(R.id.notPermission)
            )
            holder.getView(R.id.friendItemTip).visibility = View.GONE
            holder.getView(R.id.friendItemPermission).visibility = View.GONE
        }else{
            holder.getView(R.id.friendItemTip).visibility = View.VISIBLE
            holder.getView(R.id.friendItemPermission).visibility = View.VISIBLE
            holder.getView(R.id.message).visibility = View.GONE
        }
    }

    fun notifyItemChanged(friendBean: FriendBean){
        // indexOf uses FriendBean equality, and a bean not in the list is ignored.
        val indexOf = listData.indexOf(friendBean)
        if (indexOf != -1){
            notifyItemChanged(indexOf)
        }
    }

    fun removeItem(friendBean: FriendBean){
        val indexOf = listData.indexOf(friendBean)
        if (indexOf != -1){
            // Removing from listData before notifyItemRemoved keeps getItemCount consistent with
            // the notification and lets the list animate the removal.
            listData.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
    }
}
