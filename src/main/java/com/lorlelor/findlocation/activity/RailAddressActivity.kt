/*
 * Shows the reminder entries a signed-in user has set for one friend, who is passed in as JSON in
 * the launching intent. A ViewSwitcher shows addressRecycler when there are entries and its other
 * child when the list is empty, the load fails or the user or friend is missing. Loading starts
 * whenever UserInfo2 emits a user, and again when AddAddressActivity returns RESULT_OK. Deletion
 * asks for confirmation, calls RailAddressViewModel, then removes the item from the adapter
 * locally rather than reloading.
 */
package com.lorlelor.findlocation.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.adapter.RailAddressAdapter
import com.lorlelor.findlocation.bean.FriendBean
import com.lorlelor.findlocation.model.RailAddressViewModel
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import kotlinx.android.synthetic.main.activity_rail_address.*

class RailAddressActivity : AppCompatActivity(R.layout.activity_rail_address) {

    // Parsed once on first access; stays null if the extra is missing or the JSON fails to parse,
    // and each action below then stops early.
    private val friendBean: FriendBean? by lazy {
        var friend: FriendBean? = null
        intent?.getStringExtra(USER_INFO_KEY)?.let {
            try {
                friend = Gson().fromJson(
                    it,
                    FriendBean::class.java
                )
            } catch (e: Exception) {
                // malformed extra: no friend
            }
        }
        friend
    }

    private val railAddressViewModel: RailAddressViewModel by lazy {
        ViewModelProvider(this).get(RailAddressViewModel::class.java)
    }

    val railAddressAdapter by lazy {
        RailAddressAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addressRecycler.layoutManager = LinearLayoutManager(this)
        addressRecycler.adapter = railAddressAdapter
        initListener()
        // Fires on each user-info change, so signing out clears the list and signing in reloads
        // it.
        UserInfo2.observe(this) {
            if (it == null || friendBean == null) {
                railAddressAdapter.setData(listOf())
                if (addressViewSwitcher.currentView == addressRecycler) {
                    addressViewSwitcher.showNext()
                }
            } else {
                refresh()
            }
        }
    }

    private fun initListener() {
        addAddress.setOnClickListener {
            // Without a friend the button does nothing.
            var friend = friendBean ?: return@setOnClickListener
            startActivityForResult(
                AddAddressActivity.getIntent(this, friend),
                ADD_ADDRESS_CODE
            )
        }
        railAddressAdapter.setClickItem {
            // Uses the same request code as adding, so a RESULT_OK from this edit screen also
            // triggers a reload.
            startActivityForResult(
                AddAddressActivity.getIntent(this, friendBean!!, it),
                ADD_ADDRESS_CODE
            )
        }
        railAddressAdapter.setDeleteAction {
            AlertDialog.Builder(this)
                .setMessage("确定要删除该条提醒吗？")
                .setPositiveButton("确定") { dialog, _ ->
                    val friend = friendBean
                    val user = UserInfo2.getUserInfo()
                    // If either is missing, no request is sent and the dialog just closes.
                    if (friend != null && user != null) {
                        railAddressViewModel.requestDeleteRail(it.id,
                            user.user_id,
                            friend.user_id,
                            {
                                // The callback switches away from the recycler when the adapter
                                // invokes it.
                                railAddressAdapter.removeItem(it) {
                                    if (addressViewSwitcher.currentView == addressRecycler) {
                                        addressViewSwitcher.showNext()
                                    }
                                }
                                toast("删除成功")
                            }, {
                                toast("删除失败")
                            })
                    }
                    dialog.dismiss()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }
    }

    private fun refresh() {
        // Needs both the friend and a current user; otherwise nothing is requested and the view
        // stays as it is.
        val friend = friendBean ?: return
        val user = UserInfo2.getUserInfo() ?: return
        railAddressViewModel.requestRailList(user.user_id,
            friend.user_id,
            {
                railAddressAdapter.setData(it)
                // Switches only when the shown view is wrong: an empty list with the recycler
                // showing gives true xor false, so it switches away; a non-empty list with the
                // other view showing gives false xor true, so it switches back; other cases give
                // false.
                if (it.isEmpty().xor(addressViewSwitcher.currentView != addressRecycler)) {
                    addressViewSwitcher.showNext()
                }
            },
            {
                // A failed load is shown the same way as an empty list.
                railAddressAdapter.setData(listOf())
                if (addressViewSwitcher.currentView == addressRecycler) {
                    addressViewSwitcher.showNext()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed add screen leaves the list untouched.
        if (requestCode == ADD_ADDRESS_CODE && resultCode == Activity.RESULT_OK) {
            refresh()
        }
    }


    companion object {
        private const val USER_INFO_KEY = "user_info_k"
        private const val ADD_ADDRESS_CODE = 903

        fun getIntent(context: Context, friendBean: FriendBean): Intent {
            return Intent(context, RailAddressActivity::class.java).apply {
                // Serialized to JSON under USER_INFO_KEY, which friendBean reads back.
                putExtra(USER_INFO_KEY, Gson().toJson(friendBean))
            }
        }
    }
}
