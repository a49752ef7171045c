/*
 * Lets a signed-in user add a friend either by phone number or by sharing an invite link. The
 * number can be typed or picked from the contacts app; it is checked for 11 digits, then sent
 * through AddFriendsViewModel after a confirmation bottom sheet and the vipFun gate. The share
 * path fetches a link from MyViewModel and, once the same sheet is confirmed, hands it to the
 * system share chooser. The userId filled in by the UserInfo2 observer is the state both add paths
 * depend on, and addFriend is the shared step that puts each action behind the sheet's confirm
 * button.
 */
package com.lorlelor.findlocation.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.provider.ContactsContract
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.gyf.immersionbar.ImmersionBar
import com.lorlelor.findlocation.OneClickLogin
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.model.AddFriendsViewModel
import com.lorlelor.findlocation.model.MyViewModel
import com.lorlelor.findlocation.vipFun
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.MyAlertDialog
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import kotlinx.android.synthetic.main.activity_add_friends_new.*

class AddFriendsActivity : AppCompatActivity(R.layout.activity_add_friends_new) {

    companion object {
        /**
         * Set to true by the add button, just before this screen finishes, when the user can't use
         * VIP and PagerEnum.alertSwitch is on, so an observer elsewhere can react after this
         * activity is gone.
         */
        val showAddFriendDialog: MutableLiveData<Boolean> by lazy { MutableLiveData() }


        /**
         * With showWechatDialog true, onCreate clicks the share-link button by itself once the
         * listeners are set.
         */
        fun getIntent(context: Context, showWechatDialog: Boolean = false): Intent {
            return Intent(context, AddFriendsActivity::class.java)
                .putExtra(SHOW_WECHAT, showWechatDialog)
        }

        /**
         * Matched in onActivityResult to recognise the contact-picker result.
         */
        private const val PICK_PHONE_CODE = 999

        private const val SHOW_WECHAT = "wechat_sss"
    }

    // Read once on first use; a missing intent or extra both give false.
    private val isShowWechatDialog by lazy {
        intent?.getBooleanExtra(SHOW_WECHAT, false) ?: false
    }


    // Stays null until the UserInfo2 observer delivers a user; while null, the add button only
    // shows a toast.
    private var userId: Int? = null

    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this)
    }

    private val addFriendsViewModel: AddFriendsViewModel by lazy {
        ViewModelProvider(this).get(AddFriendsViewModel::class.java)
    }
    private val myViewModel: MyViewModel by lazy {
        ViewModelProvider(this).get(MyViewModel::class.java)
    }

    // Built once and reused by addFriend, which rebinds the confirm button on every show. On the
    // "_vivo" channel with agreementSwitch off, the wenan text view gets a replacement third tip.
    private val openWechatDialog: BottomSheetDialog by lazy {
        BottomSheetDialog(this).apply {
            setContentView(R.layout.dialog_open_wechat_tip)
            if (BaseConstant.channel == "_vivo" && !PagerEnum.agreementSwitch) {
                findViewById<TextView>(R.id.wenan)?.apply {
                    text = "3、对方需要下载授权本软件才可定位,若对方没有下载本软件,建议您邀请对方下载。"
                }
            }
            findViewById<View>(R.id.cancel)?.setOnClickListener {
                dismiss()
            }
        }
    }

    // The builder is kept, so every show() creates a fresh dialog from the same message and
    // button.
    private val tipDialog: AlertDialog.Builder by lazy {
        AlertDialog.Builder(this)
            .setMessage("手机号码格式不正确")
            .setPositiveButton("确定") { _, _ -> }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarColor(android.R.color.transparent)
            .init()
        inputPhoneNumber.requestFocus()
        toContact.setOnClickListener {
            clickStatistics(BaseConstant.s21002_importaddressbook)
            // The request is built first but only started directly when the permission is already
            // held; otherwise an explanation dialog starts it on "allow", and "deny" does nothing.
            val request = AndPermission.with(this@AddFriendsActivity).runtime()
                .permission(Permission.READ_CONTACTS)
                .onGranted {
                    val intent = Intent(Intent.ACTION_PICK)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    // Limiting the picker to phone entries makes the returned URI a phone data
                    // row, which is what lets onActivityResult read the NUMBER column.
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)
                    startActivityForResult(intent, PICK_PHONE_CODE)
                }
                .onDenied {
                    toast("缺少权限无法使用")
                }
            if (!AndPermission.hasPermissions(this@AddFriendsActivity, Permission.READ_CONTACTS)) {
                MyAlertDialog(this@AddFriendsActivity)
                    .setTitle("提示")
                    .setMessage("导入通讯录联系人，需要授予通讯录权限，是否允许应用申请通讯录权限？")
                    .setPositiveButton("允许") {
                        request.start()
                    }.setNegativeButton("不允许") {

                    }.show()
            } else {
                request.start()
            }
        }
        // A null user starts one-click login and closes this screen, so the add actions only run
        // for a signed-in user.
        UserInfo2.observe(this) {
            userId = it?.user_id
            if (userId == null) {
                OneClickLogin(this@AddFriendsActivity).getLoginToken()
                finish()
            }
        }
        initListener()
        // Must follow initListener, because performClick on a button with no listener yet would do
        // nothing.
        if (isShowWechatDialog) addWechatFriend.performClick()
        // Posted so the field has been laid out and its width is known. The hint font shrinks 1px
        // at a time from 16dp, not below 12dp, until the hint's width plus 14dp and 25px fits. At
        // density 3 that means 48px down to at most 36px.
        inputPhoneNumber.post {
            val paint = Paint()
            var textPxSize = 16f.dp2Px().toFloat()
            paint.textSize = textPxSize
            val bounds = Rect()
            // 13 is the full length of the hint string, so the whole hint is measured.
            paint.getTextBounds("输入对方手机号获取位置信息", 0, 13, bounds)
            //检测是否大于EditText,如果大于,逐步缩小字体大小
            val minSize = 12f.dp2Px().toFloat()
            while (bounds.width() + 14f.dp2Px() + 25 > inputPhoneNumber.width && textPxSize > minSize) {
                paint.textSize = --textPxSize
                paint.getTextBounds("输入对方手机号获取位置信息", 0, 13, bounds)
            }
            inputPhoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPxSize)
        }
    }

    private fun initListener() {
        addFriendBtn.setOnClickListener {
            // uId is a snapshot of userId, so the nested callbacks below keep the value that
            // passed this check.
            userId.let { uId ->
                if (uId == null) {
                    toast("获取用户id失败")
                    return@setOnClickListener
                }
                val phoneNumber = inputPhoneNumber.text.toString()
                // Checks run in order: blank, then any non-digit (for example "138-0013-8000"
                // stops at '-'), then length (a 10-digit "1380013800" fails here).
                if (phoneNumber.isNotBlank()) {
                    phoneNumber.forEach {
                        if (it !in '0'..'9') {
                            toast("请输入正确的手机号")
                            return@setOnClickListener
                        }
                    }
                    if (phoneNumber.length != 11) {
                        toast("请输入11位手机号码")
                        return@setOnClickListener
                    }
                    clickStatistics(BaseConstant.s21001_location_addlocation)
                    // return@run leaves only this block, so a non-VIP user with the alert switch
                    // on never reaches addFriend and the screen just closes.
                    kotlin.run {
                        if (UserInfo2.isCanUseVip().not()) {
                            if (PagerEnum.alertSwitch.state) {
                                showAddFriendDialog.value = true
                                finish()
                                return@run
                            }
                        }
                        // The request runs only after the sheet is confirmed and vipFun lets it
                        // through; both callbacks dismiss the loading dialog.
                        addFriend {
                            vipFun {
                                loadingDialog.setTitleText("请稍后...").show()
                                addFriendsViewModel.requestAddFriends(uId, phoneNumber,
                                    doOnFinish = {
                                        toast("好友申请信息发送成功")
                                        loadingDialog.dismiss()
                                    },
                                    doOnError = {
                                        toast(it)
                                        loadingDialog.dismiss()
                                    })
                            }
                        }

                    }
                } else {
                    toast("请输入手机号码")
                }
            }
        }
        addWechatFriend.setOnClickListener {
            loadingDialog.show()
            // The loading dialog is dismissed on both outcomes; on success the link text arrives
            // as it and is sent as plain text through ACTION_SEND once the sheet is confirmed.
            myViewModel.requestShareLink(doOnFinish = {
                loadingDialog.dismiss()
                addFriend {
                    val send = Intent()
                    send.action = Intent.ACTION_SEND
                    send.putExtra(Intent.EXTRA_TEXT, it)
                    send.type = "text/plain"
                    startActivity(send)
                }
            }, doOnError = {
                loadingDialog.dismiss()
                toast(it)
            })
        }
    }

    // Every call replaces the confirm listener, so the sheet runs only the latest action and
    // dismisses itself after running it.
    private fun addFriend(action: () -> Unit) {
        openWechatDialog.show()
        openWechatDialog.findViewById<View>(R.id.confirm)?.setOnClickListener {
            action()
            openWechatDialog.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (requestCode == PICK_PHONE_CODE && resultCode == Activity.RESULT_OK) {
            val contactData = data?.data ?: return
            val cursor = contentResolver.query(contactData, null, null, null, null)
            cursor?.moveToFirst()
            // With no cursor there is nothing to read or close, so the method returns here.
            if (cursor == null) return
            try {
                val contactName =
                    cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
                val contactPhone =
                    cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

                iLog("${contactName},${contactPhone}", "选择了联系人")
                val phoneNum = contactPhone.formatPhoneNum()
                // Only an 11-character number starting with '1' is accepted; anything else clears
                // the field and shows the format-error dialog.
                if (phoneNum.length == 11 && phoneNum[0] == '1') {
                    inputPhoneNumber.setText(phoneNum)
                } else {
                    inputPhoneNumber.setText("")
                    tipDialog.show()
                }
            } catch (ignore: Exception) {
                toast("获取手机号失败")
            } finally {
                cursor.close()
            }
        }
    }
}
