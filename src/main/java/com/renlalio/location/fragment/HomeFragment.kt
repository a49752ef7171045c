/*
 * Shows the signed-in user's friend list and keeps it in step with login state, location fixes and
 * pull-to-refresh. Login changes, onResume and swipe-to-refresh call
 * homeViewModel.requestFriendData, and the shared HomeViewModel.userDataModel LiveData then feeds
 * the result into friendAdapter and stops the spinner. Location fixes from LocationUpdateService
 * are written into the shared HomeViewModel.myselfUserBean, and adapter position 0 is redrawn.
 * Adapter callbacks open track, geofence and settings screens, and the settings popup sends
 * delete, visibility and remark requests, each one behind the shared loadingDialog.
 */
package com.renlalio.location.fragment

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.PreviewFriendTrackActivity
import com.renlalio.location.activity.RailAddressActivity
import com.renlalio.location.activity.UrgentActivity
import com.renlalio.location.adapter.FriendAdapter
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.onLoginAction
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.toSeeFriendTrack
import kotlinx.android.synthetic.main.fragment_home.*
import java.text.SimpleDateFormat

/**
 * The base class inflates fragment_home from the constructor argument, so the synthetic view
 * fields are only usable from onViewCreated until the view is destroyed.
 */
class HomeFragment : Fragment(R.layout.fragment_home) {
    /**
     * Scoped to the host activity, so every fragment in that activity shares this model and its
     * pending requests.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
    }

    private val homeActivityViewModel: HomeActivityViewModel by lazy {
        // The factory builds the model by reflection, so HomeActivityViewModel must have a public
        // constructor taking one ComponentActivity, or the first access throws. The model is
        // scoped to this fragment but receives the host activity, and is keyed by it, so the one
        // made again after a configuration change gets its own model.
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                val constructor = modelClass.getConstructor(ComponentActivity::class.java)
                return constructor.newInstance(requireActivity())
            }

        }).get(requireActivity().toString(), HomeActivityViewModel::class.java)
    }

    /**
     * Starts empty and gets its rows through setData. It lives as long as the fragment, so it
     * survives view recreation while its observers are added again.
     */
    internal var friendAdapter = FriendAdapter(listOf())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        friendRecyclerView.isNestedScrollingEnabled = true

        // A null user or null user_id resets the model's data instead of fetching. The spinner is
        // only turned on when a request is actually sent.
        UserInfo2.observe(viewLifecycleOwner) {
            val userId = it?.user_id
            if (userId != null) {
                homeViewModel.requestFriendData(userId)
                swipeRefresh.isRefreshing = true
            } else {
                homeViewModel.resetData()
            }
        }
        friendRecyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = friendAdapter
        }

        // Reached through the companion, so the data is shared by all HomeViewModel instances. A
        // null emission becomes an empty list, and every emission stops the spinner, including the
        // one started in onResume.
        HomeViewModel.userDataModel.observe(viewLifecycleOwner, Observer {

            val uiSate = it ?: listOf()

            friendAdapter.setData(uiSate)

            swipeRefresh.isRefreshing = false

        })

        LocationUpdateService.observe(viewLifecycleOwner) {
            if (it != null) {

                // The shared bean is changed in place, not replaced. user_id falls back to 0 when
                // logged out, and a missing address shows "未知".
                HomeViewModel.myselfUserBean.also { info ->
                    info.user_id = UserInfo2.userInfo?.user_id ?: 0
                    info.longitude = it.longitude.toString()
                    info.latitude = it.latitude.toString()
                    info.create_time = simpleDateFormat.format(System.currentTimeMillis())
                    info.place_str = it.address.address ?: "未知"
                }

                // Only position 0 is notified, so the friend rows are not rebound on each location
                // fix.
                friendAdapter.notifyItemChanged(0)
            }
        }
        initListener()
        //默认显示自己
        friendAdapter.setData(listOf())
    }

    private fun initListener() {
        addFriendEn.setOnClickListener {
            clickStatistics(BaseConstant.s20001_addfriends)
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        // With nobody logged in no request can be sent, so the spinner is stopped at once.
        swipeRefresh.setOnRefreshListener {
            UserInfo2.userInfo?.user_id?.also { userId ->
                homeViewModel.requestFriendData(userId)
            } ?: run {
                swipeRefresh.isRefreshing = false
            }
        }

        friendAdapter.setSettingAction { setting, bean ->
            showSettingWindow(setting, bean)
        }

        friendAdapter.setItemAction {
            requireActivity().toSeeFriendTrack(it)
        }

        friendAdapter.setPlaceReminderAction {
            startActivity(RailAddressActivity.getIntent(requireContext(), it))
        }

        // When logged out this prompts for login through the activity-keyed model instead of
        // opening the track screen. placeStr becomes empty until a location has been stored.
        friendAdapter.setMyselfAction {
            val userInfo = UserInfo2.userInfo
            if (userInfo != null) {
                val bean = FriendTrackActivity.FriendInfo(
                    userId = userInfo.user_id,
                    userName = "我自己",
                    userMobile = userInfo.user_mobile,
                    placeStr = HomeViewModel.myselfUserBean.place_str ?: "",
                    createTime = HomeViewModel.myselfUserBean.create_time,
                )
                startActivity(FriendTrackActivity.getIntent(requireContext(), bean))
            } else {
                homeActivityViewModel.showLoginDialog()
            }
        }

        // The listener is only attached while coarse location is missing. The check runs again at
        // click time because permission may have been granted since the row was bound.
        friendAdapter.setNotPermissionAction { viewSwitcher, clickView ->
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                clickView.setOnClickListener {
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        activity?.requestPermission(
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ), "是否去申请定位权限？", 921
                        )
                    }
                }
            }

            // v1 is true when the prompt view is showing, and isGone is true when permission is
            // missing. Example: permission granted (isGone false) while the prompt still shows (v1
            // true) gives a mismatch, so showNext switches away from the prompt.
            val v1 = viewSwitcher.currentView == clickView

            val isGone = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED

            if (v1 != isGone) {
                viewSwitcher.showNext()
            }
        }

        toUrgent.setOnClickListener {
            // The urgent screen opens only from inside onLoginAction's block.
            activity?.onLoginAction {
                startActivity(Intent(requireContext(), UrgentActivity::class.java))
            }
        }
        tryUse3.setOnClickListener {
            startActivity(Intent(requireContext(), PreviewFriendTrackActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume fetches the list again, so coming back from the add-friend or track screens
        // shows current data. The userDataModel observer clears the spinner.
        UserInfo2.userInfo?.user_id?.also { userId ->
            homeViewModel.requestFriendData(userId)
            swipeRefresh.isRefreshing = true
        } ?: run {
            swipeRefresh.isRefreshing = true
            swipeRefresh.isRefreshing = false
        }
    }

    /**
     * popupWindow is a single lazy instance, so its listeners are set again each time it opens, to
     * capture the current bean.
     */
    private fun showSettingWindow(setting: View, bean: UserBean) {
        popupWindow.contentView.findViewById<View?>(R.id.deleteFriends)?.apply {
            setOnClickListener {
                popupWindow.dismiss()
                // The user id is read at click time. If it is null, a toast is shown and the
                // handler returns.
                val userId = UserInfo2.userInfo?.user_id ?: return@setOnClickListener toast("获取用户id失败")
                // deleteDialog is one shared builder, so each opening replaces its positive button
                // with one bound to this bean, and show() builds a new dialog from it.
                deleteDialog.setPositiveButton("确定") { _, _ ->
                    loadingDialog.setTitleText("正在删除...").show()
                    homeViewModel.requestDeleteFriends(userId, bean.user_id, {
                        toast("删除成功")
                        // On success the row is removed locally without fetching the list again.
                        friendAdapter.removeItem(bean)
                        loadingDialog.dismiss()
                    }, {
                        toast(it)
                        loadingDialog.dismiss()
                    })
                }
                deleteDialog.show()
            }
        }

        popupWindow.contentView.findViewById<TextView?>(R.id.notSee)?.apply {
            // The label follows bean.friendHavePermission when the popup opens.
            text = if (bean.friendHavePermission()) {
                "不让ta看"
            } else {
                "让ta看"
            }
            setOnClickListener {
                popupWindow.dismiss()
                val userId = UserInfo2.userInfo?.user_id ?: return@setOnClickListener toast("获取用户id失败")
                loadingDialog.setTitleText("请稍后...").show()
                // The success callback does not redraw the adapter here.
                homeViewModel.requestNotSeeFriends(userId, bean, {
                    toast("设置成功")
                    loadingDialog.dismiss()
                }, {
                    toast(it)
                    loadingDialog.dismiss()
                })
            }
        }

        popupWindow.contentView.findViewById<View?>(R.id.modifyRemarks)?.apply {
            setOnClickListener {
                popupWindow.dismiss()
                modifyRemarks(bean)
            }
        }

        popupWindow.showAsDropDown(setting)
    }

    /**
     * Created on first use and shared by every request. setTitleText sets the message before each
     * show.
     */
    internal val loadingDialog: LoadingDialog by lazy { LoadingDialog(requireContext()) }

    private fun modifyRemarks(bean: UserBean) {

        // A new dialog is built on every call, so no input or listener carries over from an
        // earlier edit.
        val dialog = Dialog(requireContext())
        dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog.window?.run {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog spans the full width and
            // wraps its height.
            setLayout(-1, -2)
        }

        dialog.setContentView(R.layout.dialog_re_remarks)

        val et = dialog.findViewById<EditText>(R.id.inputRemark)

        dialog.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.tv_sure).setOnClickListener {
            val userId = UserInfo2.userInfo?.user_id ?: return@setOnClickListener toast("获取用户id失败")
            val value = et.text.toString()
            // Blank input such as only spaces is rejected with a toast, and the dialog stays open.
            if (value.isBlank()) {
                toast("请输入新昵称")
            } else {
                loadingDialog.setTitleText("请稍后...")
                loadingDialog.show()
                homeViewModel.requestModifyRemarks(
                    userId, bean.user_id, value,
                    {
                        // Every row is redrawn instead of a single item.
                        friendAdapter.notifyDataSetChanged()
                        loadingDialog.dismiss()
                    },
                    {
                        toast(it)
                        loadingDialog.dismiss()
                    }
                )
                // The dialog closes as soon as the request starts, not when the reply arrives.
                // Failures surface only as a toast.
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * SimpleDateFormat is not thread-safe. It is only used inside the LiveData observer, which
     * runs on the main thread.
     */
    private val simpleDateFormat: SimpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss") }

    private val newMsgAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(requireContext(), R.anim.set_new_msg).also {
            it.repeatMode = Animation.REVERSE
        }
    }
    /**
     * Focusable, so the popup takes focus and the back key closes it. Its content view is inflated
     * once and reused for every friend.
     */
    private val popupWindow: PopupWindow by lazy {
        PopupWindow(requireContext()).also {
            it.setBackgroundDrawable(null)
            it.contentView = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_friend_setting, null)
            it.isFocusable = true
        }
    }

    /**
     * Holds only the message and a cancel button that just closes the dialog. The confirm button
     * is attached per friend in showSettingWindow.
     */
    private val deleteDialog: AlertDialog.Builder by lazy {
        AlertDialog.Builder(requireContext())
            .setMessage("删除后,双方将不再是好友,双方位置将不再共享")
            .setNegativeButton("取消") { _, _ -> }
    }

}
