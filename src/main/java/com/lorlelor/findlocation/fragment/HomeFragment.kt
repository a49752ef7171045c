/*
 * Shows the signed-in user's friend list with pull-to-refresh, keeps the user's own location entry
 * current, and routes row actions to the track, reminder, login and friend-setting flows. Friend
 * data arrives through HomeViewModel's class-level userDataModel LiveData, which is filled by
 * requestFriendData calls made on login change, manual refresh and every onResume. Each emission
 * replaces the adapter's data and stops the refresh spinner. onViewCreated registers the observers
 * first, then initListener wires the adapter callbacks. Each delete, visibility or rename request
 * in the per-friend popup first checks for a user id, then shows loadingDialog and dismisses it in
 * both the success and failure callbacks.
 */
package com.lorlelor.findlocation.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.activity.AddFriendsActivity
import com.lorlelor.findlocation.activity.FriendTrackActivity
import com.lorlelor.findlocation.activity.HomeActivity
import com.lorlelor.findlocation.activity.PreviewFriendTrackActivity
import com.lorlelor.findlocation.activity.RailAddressActivity
import com.lorlelor.findlocation.activity.UrgentActivity
import com.lorlelor.findlocation.adapter.FriendAdapter
import com.lorlelor.findlocation.bean.FriendBean
import com.lorlelor.findlocation.model.HomeActivityViewModel
import com.lorlelor.findlocation.model.HomeViewModel
import com.lorlelor.findlocation.onLoginAction
import com.lorlelor.findlocation.service.LocationUpdateService
import com.lorlelor.findlocation.toSeeFriendTrack
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast
import java.text.SimpleDateFormat
import java.util.Locale

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * Scoped to the activity, so this instance outlives the fragment's view and is shared with
     * anything else that asks the same activity for HomeViewModel; the lazy first access needs the
     * fragment to be attached.
     */
    private val homeViewModel by lazy {
        ViewModelProvider(requireActivity())[HomeViewModel::class.java]
    }
    private val homeActivityViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The factory reflects on a public constructor taking a single ComponentActivity.
                // HomeActivityViewModel must declare exactly that constructor, or creation throws.
                // This one is scoped to the fragment, while homeViewModel is shared through the
                // activity. It is keyed by that activity, so the one made again after a
                // configuration change gets its own model.
                return modelClass.getConstructor(ComponentActivity::class.java).newInstance(
                    requireActivity()
                )
            }
        })[requireActivity().toString(), HomeActivityViewModel::class.java]
    }

    /**
     * Built empty at construction so the RecyclerView can take it right away; rows arrive later
     * through setData from the userDataModel observer.
     */
    internal var friendAdapter = FriendAdapter(emptyList())
    internal val loadingDialog by lazy { LoadingDialog(requireContext()) }
    /**
     * Shared formatter used only from the location observer, which runs on the main thread, so it
     * is never used by two threads at once.
     */
    private val simpleDateFormat by lazy {
        SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.CHINA
        )
    }


    /**
     * REVERSE makes each repeat of the loaded animation play backwards, so repeated runs pulse
     * back and forth instead of jumping to the start.
     */
    private val newMsgAnimation by lazy {
        AnimationUtils.loadAnimation(requireContext(), R.anim.set_new_msg).apply {
            repeatMode = Animation.REVERSE
        }
    }

    /**
     * One popup is reused for every friend; showSettingWindow rebinds its click listeners on each
     * opening so they act on the friend whose setting button was tapped.
     */
    private val popupWindow by lazy {
        PopupWindow(requireContext()).apply {
            contentView =
                LayoutInflater.from(requireContext()).inflate(R.layout.item_friend_setting, null)
            setBackgroundDrawable(null)
            isFocusable = true
        }
    }
    /**
     * Holds a Builder, not a dialog: each delete tap sets a fresh positive button and calls
     * show(), which builds a new AlertDialog, so the confirm action always uses the current
     * friendBean.
     */
    private val deleteDialog by lazy {
        AlertDialog.Builder(requireContext()).setMessage("删除后,双方将不再是好友,双方位置将不再共享")
            .setNegativeButton("取消") { _, _ ->
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).isNestedScrollingEnabled =
            true
        // A non-null user id starts a fetch and shows the spinner, and the userDataModel observer
        // later hides it; a null info or id clears HomeViewModel's data instead.
        UserInfo2.observe(viewLifecycleOwner) { info ->
            val userId = info?.user_id
            if (userId != null) {
                homeViewModel.requestFriendData(userId)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                    true
            } else {
                homeViewModel.resetData()
            }
        }

        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).adapter = friendAdapter
        // A null list is turned into an empty one, and the spinner stops on any emission, so a
        // request that never posts a value leaves it spinning.
        HomeViewModel.userDataModel.observe(viewLifecycleOwner) {
            if (it == null) {
                friendAdapter.setData(emptyList())
            } else {
                friendAdapter.setData(it)
            }
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
        // Every location fix mutates the shared myselfFriendBean in place rather than replacing
        // it. user_id falls back to 0 without a login, and a null address gets a placeholder; only
        // adapter position 0 is then redrawn.
        LocationUpdateService.observe(viewLifecycleOwner) {
            if (it != null) {
                HomeViewModel.myselfFriendBean.let { bean ->
                    bean.user_id = UserInfo2.userInfo?.user_id ?: 0
                    bean.longitude = it.longitude.toString()
                    bean.latitude = it.latitude.toString()
                    bean.create_time = simpleDateFormat.format(System.currentTimeMillis())
                    bean.place_str = it.address ?: "未知"
                    friendAdapter.notifyItemChanged(0)
                }
            }
        }
        initListener()
        // LiveData delivers a stored value only once the view lifecycle reaches STARTED, which is
        // after this call, so the list starts empty and is filled by that first delivery.
        friendAdapter.setData(emptyList())
    }


    private fun initListener() {
        requireView().findViewById<TextView>(R.id.addFriendEn).setOnClickListener {
            clickStatistics(BaseConstant.s20001_addfriends)
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        // Without a logged-in user nothing is fetched, so the spinner is stopped right away or it
        // would keep turning.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            UserInfo2.userInfo?.user_id?.let {
                homeViewModel.requestFriendData(it)
            } ?: let {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                    false
            }
        }
        friendAdapter.settingAction = { view, userBean ->
            showSettingWindow(view, userBean)
        }
        friendAdapter.itemAction = {
            requireActivity().toSeeFriendTrack(it)
        }
        friendAdapter.placeReminderAction = {
            startActivity(
                RailAddressActivity.getIntent(
                    requireContext(), it
                )
            )
        }
        // With a login, the user's own entry opens FriendTrackActivity built from UserInfo2 and
        // the latest myselfFriendBean fields; without one, the fragment-scoped model shows the
        // login dialog.
        friendAdapter.myselfAction = {
            UserInfo2.userInfo?.let { myInfo ->
                val friendInfo = FriendTrackActivity.FriendInfo(
                    friendId = myInfo.user_id,
                    remark = "我自己",
                    phone = myInfo.user_mobile ?: "",
                    address = HomeViewModel.myselfFriendBean.place_str ?: "",
                    time = HomeViewModel.myselfFriendBean.create_time
                )
                startActivity(
                    FriendTrackActivity.getIntent(
                        requireContext(), friendInfo
                    )
                )
            } ?: let {
                homeActivityViewModel.showLoginDialog()
            }
        }
        // The switcher should display the given view exactly while coarse location is denied. With
        // permission missing and that view current, true xor true is false, so nothing changes;
        // with it granted and that view current, true xor false is true, so showNext moves away
        // from it.
        friendAdapter.notPermissionAction = { notPermissionSwitcher, view ->
            if (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The click re-checks the permission because it may have been granted since the
                // listener was set; the result comes back to HomeActivity under
                // REQUEST_LOCATION_CODE.
                view.setOnClickListener {
                    if (ContextCompat.checkSelfPermission(
                            requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        activity?.requestPermission(
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ), "授予定位权限后将上传您的位置到后台，以方便后续查看运动轨迹,是否去申请定位权限？", HomeActivity.REQUEST_LOCATION_CODE
                        )
                    }
                }
            }
            // 异或
            if ((notPermissionSwitcher.currentView == view)
                xor (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED)
            ) {
                notPermissionSwitcher.showNext()
            }
        }

        requireView().findViewById<ImageView>(R.id.toUrgent).setOnClickListener {
            activity?.onLoginAction {
                startActivity(Intent(requireContext(), UrgentActivity::class.java))
            }
        }
        requireView().findViewById<View>(R.id.tryUse3).setOnClickListener {
            startActivity(Intent(requireContext(), PreviewFriendTrackActivity::class.java))
        }
    }

    /**
     * Friends are fetched again on every resume, for example when returning from
     * AddFriendsActivity or a track screen. With no user, the spinner is set and then cleared, so
     * it ends hidden.
     */
    override fun onResume() {
        super.onResume()
        UserInfo2.userInfo?.user_id?.let {
            homeViewModel.requestFriendData(it)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        } ?: let {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }


    /**
     * All three listeners capture friendBean and are reassigned on each call, replacing the ones
     * from the previous friend; the null-safe lookups skip any view the popup layout lacks.
     */
    private fun showSettingWindow(anchorView: View, friendBean: FriendBean) {

        popupWindow.contentView.findViewById<View>(R.id.deleteFriends)?.setOnClickListener {
            popupWindow.dismiss()
            val userId = UserInfo2.userInfo?.user_id
            if (userId == null) {
                toast("获取用户id失败")
                return@setOnClickListener
            }
            deleteDialog.setPositiveButton("确定") { _, _ ->
                loadingDialog.setTitleText("正在删除...").show()
                // On success the row is removed locally instead of fetching the list again, and
                // the loading dialog is closed on both outcomes.
                homeViewModel.requestDeleteFriends(userId, friendBean.user_id, onSuccess = {
                    toast("删除成功")
                    friendAdapter.removeItem(friendBean)
                    loadingDialog.dismiss()
                }, onFailed = {
                    toast(it)
                    loadingDialog.dismiss()
                })
            }.show()
        }
        popupWindow.contentView.findViewById<TextView>(R.id.notSee)?.apply {
            // The label comes from the friend's current permission state when the popup opens; it
            // is only read again the next time the popup is shown.
            text = if (friendBean.friendHavePermission()) {
                "不让ta看"
            } else {
                "让ta看"
            }

            setOnClickListener {
                popupWindow.dismiss()
                val userId = UserInfo2.userInfo?.user_id
                if (userId == null) {
                    toast("获取用户id失败")
                    return@setOnClickListener
                }
                loadingDialog.setTitleText("请稍后...").show()
                homeViewModel.requestNotSeeFriends(userId, friendBean, onSuccess = {
                    toast("设置成功")
                    loadingDialog.dismiss()
                }, onFailed = {
                    toast(it)
                    loadingDialog.dismiss()
                })
            }
        }


        popupWindow.contentView.findViewById<View>(R.id.modifyRemarks)?.setOnClickListener {
            popupWindow.dismiss()
            modifyRemarks(friendBean)
        }
        popupWindow.showAsDropDown(anchorView)
    }

    /**
     * Creates a new Dialog on each call. The transparent, unpadded decor view lets the layout's
     * own background fill the full width set by MATCH_PARENT.
     */
    private fun modifyRemarks(friendBean: FriendBean) {
        val dialog = Dialog(requireContext())
        dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setContentView(R.layout.dialog_re_remarks)
        val editText = dialog.findViewById<EditText>(R.id.inputRemark)
        dialog.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.tv_sure).setOnClickListener {
            val userId = UserInfo2.userInfo?.user_id
            if (userId == null) {
                toast("获取用户id失败")
                return@setOnClickListener
            }
            val newRemarks = editText.text.toString()
            // A blank or whitespace-only remark is rejected and the dialog stays open so the user
            // can type again.
            if (newRemarks.isBlank()) {
                toast("请输入新昵称")
                return@setOnClickListener
            }

            loadingDialog.setTitleText("请稍后...")
            loadingDialog.show()
            // On success the remark is written into the same FriendBean object and its row is
            // redrawn; this dialog is dismissed right after the request starts, whatever its
            // outcome.
            homeViewModel.requestModifyRemarks(userId,
                friendBean.user_id,
                newRemarks,
                onSuccess = {
                    friendBean.remark = newRemarks
                    friendAdapter.notifyItemChanged(friendBean)
                    toast("修改备注成功")
                    loadingDialog.dismiss()
                },
                onFailed = {
                    toast(it)
                    loadingDialog.dismiss()
                })
            dialog.dismiss()
        }
        dialog.show()
    }
}
