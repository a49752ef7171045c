/*
 * Opens FriendTrackActivity for the user's own track as soon as a user is present, then closes.
 * The UserInfo2 observer does the opening, so one path serves a user already signed in and one who
 * signs in through the one-click login started here. onRestart closes the screen when the user
 * comes back still signed out.
 */
package com.lorlelor.findlocation.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lorlelor.findlocation.OneClickLogin
import com.lorlelor.findlocation.model.HomeViewModel
import com.renlalio.baselibrary.bean.UserInfo2

/**
 * 预览轨迹: shows the user's own track; a logged-out user is asked to log in first.
 */
class PreviewFriendTrackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UserInfo2.observe(this) { user ->
            if (user != null && !isFinishing) {
                startActivity(
                    FriendTrackActivity.getIntent(
                        this, FriendTrackActivity.FriendInfo(
                            friendId = user.user_id,
                            remark = "我自己",
                            phone = user.user_mobile ?: "",
                            address = HomeViewModel.myselfFriendBean.place_str ?: "",
                            time = HomeViewModel.myselfFriendBean.create_time
                        )
                    )
                )
                finish()
            }
        }
        if (UserInfo2.userInfo == null) {
            OneClickLogin(this).getLoginToken()
        }
    }

    // Back from the login screen without logging in.
    override fun onRestart() {
        super.onRestart()
        if (UserInfo2.userInfo == null) finish()
    }
}
