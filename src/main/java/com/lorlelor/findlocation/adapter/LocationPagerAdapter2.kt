/*
 * Binds one page per FriendBean showing the last date, remark, last address, a position/total
 * counter and previous/next buttons. The adapter only reports taps: preAction and nextAction
 * receive the bound bean and the host decides which page to move to, while toSeeAction runs after
 * the track click is recorded. The list is copied, is replaced only through setData, and is
 * indexed directly by getCurrentItem.
 */
package com.lorlelor.findlocation.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.recyclerview.widget.RecyclerView

import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.bean.FriendBean
import com.lorlelor.findlocation.model.HomeViewModel
import com.lorlelor.findlocation.view.MosaicTextView
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.clickStatistics

class LocationPagerAdapter2(listData: List<FriendBean>) :
    RecyclerView.Adapter<BaseViewHolder>() {

    var nextAction:((FriendBean)->Unit)? = null
    var preAction:((FriendBean)->Unit)? = null
    var toSeeAction:((FriendBean)->Unit)? = null
    var addFriendsAction:((FriendBean)->Unit)? = null
    var notPermissionAction:((ViewSwitcher,View)->Unit)? = null



    private val listData: ArrayList<FriendBean> = ArrayList(listData)

    /**
     * This throws IndexOutOfBoundsException for a position outside the list.
     */
    fun getCurrentItem(position:Int) = listData[position]

    fun setData(list: List<FriendBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder {
        val inflate = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_location_friend_item_new, parent, false)
        return BaseViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {

        // With a single page, the item view's scale is reset to 1 so that it shows at full size.
        if (itemCount == 1) {
            holder.itemView.scaleY = 1.0f
            holder.itemView.scaleX = 1.0f
        }

        val friendBean = listData[position]
        // Only the first ten characters of create_time are shown.
        holder.setText(R.id.lastDate, friendBean.create_time.take(10))
            .setText(R.id.myselfLabel,friendBean.remark)
        (holder.getView(R.id.currentLocation) as TextView).text = "最后位置:${friendBean.address}"


        if (friendBean == HomeViewModel.myselfFriendBean) {
            notPermissionAction?.invoke(
                holder.getView(R.id.notPermissionSwitcher) as ViewSwitcher,
                holder.getView(R.id.notPermission)
            )
        }

        // Only the first entry stays readable for users without VIP
        (holder.getView(R.id.currentLocation) as MosaicTextView).setMosaic(
            !(position == 0 || UserInfo2.isCanUseVip)
        )

        // The counter is one-based, so position 0 of 4 items shows "1" and "/4".
        holder
            .setText(R.id.currentPosition, (position + 1).toString())
            .setText(R.id.countPosition, "/${itemCount}")
        holder.getView(R.id.myTrack).setOnClickListener{
            // The click is recorded before the host's callback runs.
            clickStatistics(BaseConstant.s40001_map_track)
            toSeeAction?.invoke(friendBean)
        }
        holder.getView(R.id.startBtn).apply {
            // Both arrows are hidden when there is only a single item.
            if (itemCount <= 1) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
            }
            // startBtn is selected on every page except the first, and endBtn on every page except
            // the last. With 3 items, page 0 selects only endBtn, page 1 selects both, and page 2
            // selects only startBtn.
            isSelected = position != 0
            setOnClickListener {
                preAction?.invoke(friendBean)
            }
        }
        holder.getView(R.id.endBtn).apply {
            if (itemCount <= 1) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
            }
            isSelected = position != itemCount - 1
            setOnClickListener {
                nextAction?.invoke(friendBean)
            }
        }


    }

    override fun getItemCount(): Int {
        return listData.size
    }
}
