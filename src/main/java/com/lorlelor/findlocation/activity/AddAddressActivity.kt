/*
 * Lets the user create or edit a distance-based alert area (a rail) around a chosen place for a
 * friend. The launching intent carries the friend as JSON, and optionally an existing rail; when a
 * rail is present the screen starts in edit mode. onCreate opens ChoiceAddressActivity at once,
 * and its result fills in the address and coordinates. Any outcome other than an accepted pick
 * closes this screen as well. The confirm button checks login, friend and coordinates, then sends
 * an add or a modify request through RailAddressViewModel and finishes with RESULT_OK on success.
 */
package com.lorlelor.findlocation.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.bean.FriendBean
import com.lorlelor.findlocation.bean.RailAddressBean
import com.lorlelor.findlocation.model.HomeViewModel
import com.lorlelor.findlocation.model.RailAddressViewModel
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast

class AddAddressActivity : AppCompatActivity(R.layout.activity_add_address) {
    private var friendsPhoneNumber: List<String>? = null
    private var address: String? = null
    private var longitude: String? = null
    private var latitude: String? = null

    /**
     * Decoded lazily from the intent JSON; a missing extra or malformed JSON gives null, which the
     * confirm handler reports as a missing friend id.
     */
    private val friendBean by lazy {
        intent?.getStringExtra(USER_INFO_KEY)
                ?.let {
                    try {
                        Gson().fromJson(it, FriendBean::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
    }

    /**
     * Non-null only when launched through the three-argument getIntent; its presence selects edit
     * mode both in onCreate and on confirm.
     */
    private val railAddressBean by lazy {
        intent?.getStringExtra(RAIL_ADDRESS_KEY)
                ?.let {
                    try {
                        Gson().fromJson(it, RailAddressBean::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
    }

    private val railAddressViewModel by lazy {
        ViewModelProvider(this).get(RailAddressViewModel::class.java)
    }

    // 范围，默认100
    private var distance = 100
        set(value) {
            // Integer division rounds down to a multiple of 100: 250 becomes 200, while 99 becomes
            // 0 and then falls back to 100, as any negative value does.
            field = value / 100 * 100
            if (field <= 0)
                field = 100
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the phone numbers of all friends except the user's own entry, recomputed each time
        // the observed list changes.
        HomeViewModel.getUserDataModel()
                .observe(this) {
                    val data = ArrayList<FriendBean>(it)
                    data.remove(HomeViewModel.getMyselfFriendBean())
                    friendsPhoneNumber = data.map { friend ->
                        friend.user_mobile
                    }
                }

        initListener()

        // Edit mode: the button text, label, range and coordinates start from the existing rail.
        railAddressBean?.also {
            findViewById<TextView>(R.id.addAddress).text = "修改"
            findViewById<TextView>(R.id.addressContent).text = it.place_str
            findViewById<EditText>(R.id.distanceText).setText("${it.distance}")
            longitude = it.longitude
            latitude = it.latitude
            address = it.place_str
        }

        // Opens the address picker straight away, so both modes begin by choosing a place; an
        // accepted pick overwrites the prefilled coordinates.
        findViewById<LinearLayout>(R.id.choseAddress).performClick()
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.choseAddress).setOnClickListener {
            startActivityForResult(Intent(this, ChoiceAddressActivity::class.java), CHOICE_ADDRESS_CODE)
        }

        findViewById<TextView>(R.id.addAddress).setOnClickListener {
            // 我的id
            val userId = UserInfo2.getUserInfo()?.user_id ?: run {
                toast("用户未登录")
                return@setOnClickListener
            }
            // 我的手机号
            val myPhoneNumber = UserInfo2.getUserInfo()?.user_mobile ?: run {
                toast("用户未登录")
                return@setOnClickListener
            }
            // 对方id
            val friendId = friendBean?.user_id ?: run {
                toast("未获得好友id")
                return@setOnClickListener
            }
            // 对方手机号
            val friendPhoneNumber = friendBean?.user_mobile ?: run {
                toast("未获得好友id")
                return@setOnClickListener
            }
            // Both alertAddress and address come from the visible label, so they carry the same
            // text, whether picked or prefilled.
            val alertAddress = findViewById<TextView>(R.id.addressContent).text.toString()
            val address = findViewById<TextView>(R.id.addressContent).text.toString()
            // Coordinates come from the fields set by the picker result or by the edit-mode
            // prefill, not from the label.
            val longitude = longitude ?: run {
                toast("请选择地址")
                return@setOnClickListener
            }
            val latitude = latitude ?: run {
                toast("请选择地址")
                return@setOnClickListener
            }
            // Read when the button is tapped, then passed through the rounding setter.
            distance = findViewById<EditText>(R.id.distanceText).text.toString().toIntOrNull() ?: 100
            // A local copy lets the lazy property be smart-cast to non-null in the else branch.
            val railAddressBean = railAddressBean
            if (railAddressBean == null) {
                // The add request sends both phone numbers; the modify request below identifies
                // the rail by its id and sends none.
                railAddressViewModel.requestAddRail(
                        userId,
                        friendId,
                        myPhoneNumber,
                        friendPhoneNumber,
                        distance,
                        alertAddress,
                        longitude,
                        latitude,
                        address,
                        {
                            toast("添加成功")
                            setResult(Activity.RESULT_OK)
                            finish()
                        },
                        {
                            // On failure the message is shown and the screen stays open, so the
                            // user can try again.
                            toast(it)
                        })
            }
            else {
                railAddressViewModel.requestModifyRail(
                        railAddressBean.id,
                        userId,
                        friendId,
                        distance,
                        alertAddress,
                        longitude,
                        latitude,
                        address,
                        {
                            toast("修改成功")
                            setResult(Activity.RESULT_OK)
                            finish()
                        },
                        {
                            toast(it)
                        })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or result, including a cancelled picker, finishes this activity.
        if (requestCode == CHOICE_ADDRESS_CODE && resultCode == Activity.RESULT_OK) {
            address = ChoiceAddressActivity.getAddress(data)
            longitude = ChoiceAddressActivity.getLongitude(data)
            latitude = ChoiceAddressActivity.getLatitude(data)
            findViewById<TextView>(R.id.addressContent).text = address
        }
        else {
            finish()
        }
    }

    companion object {
        /**
         * Builds the launch intent for adding a new rail; the friend is serialised with Gson and
         * decoded again by friendBean.
         */
        fun getIntent(context: Context, friendBean: FriendBean): Intent {
            return Intent(context, AddAddressActivity::class.java).also {
                it.putExtra(USER_INFO_KEY, Gson().toJson(friendBean))
            }
        }
        fun getIntent(context: Context, friendBean: FriendBean, railAddressBean: RailAddressBean): Intent {
            return Intent(context, AddAddressActivity::class.java).also {
                it.putExtra(USER_INFO_KEY, Gson().toJson(friendBean))
                it.putExtra(RAIL_ADDRESS_KEY, Gson().toJson(railAddressBean))
            }
        }


        private const val USER_INFO_KEY = "user_info_k"
        private const val RAIL_ADDRESS_KEY = "rail_address_k"
        /**
         * Request code matched in onActivityResult to recognise the picker's result.
         */
        private const val CHOICE_ADDRESS_CODE = 901
    }
}
