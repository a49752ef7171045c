/*
 * Lets the signed-in user keep a list of emergency contact phone numbers and send a help request
 * to all of them at once. onCreate wires the add and help buttons and registers a UserInfo2
 * observer that reloads the list through UrgentViewModel into UrgentAdapter, flipping a
 * ViewSwitcher between the list page and the empty page. Numbers are added through a lazily built
 * dialog, typed by hand or picked from the contacts app; the pick comes back in onActivityResult
 * and reaches the dialog through the phoneCall callback. Every request shows loadingDialog and
 * dismisses it in both its success and failure callbacks.
 */
package com.lorlelor.findlocation.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorlelor.findlocation.R
import com.lorlelor.findlocation.bean.UrgentBean
import com.lorlelor.findlocation.dialog.AskConfirmDialog
import com.lorlelor.findlocation.dialog.PayTipDialog
import com.lorlelor.findlocation.model.HomeActivityViewModel
import com.lorlelor.findlocation.model.UrgentViewModel
import com.lorlelor.findlocation.vipFun
import com.yanzhenjie.permission.AndPermission
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.MyAlertDialog
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.showCustomDialog
import com.renlalio.baselibrary.utils.toast

class UrgentActivity : AppCompatActivity(R.layout.activity_urgent) {

    companion object {

        /**
         * Ties the startActivityForResult call in the add dialog to the matching branch in
         * onActivityResult.
         */
        private const val TO_CONTACTS_CODE = 12

    }

    private val urgentViewModel by lazy {
        ViewModelProvider(this)[UrgentViewModel::class.java]
    }

    private val loadingDialog by lazy {
        LoadingDialog(this)
    }

    private val payTipDialog by lazy {
        PayTipDialog(this, PayTipDialog.PayTipType.location)
    }

    /**
     * Built on first use and then reused, so the same Dialog and EditText serve every later open
     * and typed text stays between opens.
     */
    private val addUrgentDialog by lazy {
        Dialog(this).apply {
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setContentView(R.layout.dialog_add_urgent_new)
            val text = findViewById<EditText>(R.id.urgentEditText)
            findViewById<View>(R.id.urgentAddBtn)
                .setOnClickListener {
                    clickStatistics(BaseConstant.s50002_urgent_add)
                    this@UrgentActivity.vipFun {
                        val userId = getLoginUserId() ?: kotlin.run {
                            toast("获取用户信息失败")
                            return@vipFun
                        }
                        val input = text.text.toString()
                        // Accepts exactly eleven characters, all ASCII digits: "13812345678"
                        // passes, while "1381234567" (ten digits), "" or "138 1234567" shows the
                        // toast.
                        if (input.any { c -> c !in '0' .. '9' } || input.length != 11) {
                            toast("请输入11位手机号码")
                            return@vipFun
                        }
                        dismiss()
                        loadingDialog.setTitleText("添加中...").show()
                        urgentViewModel.requestAddUrgent(userId, input, {
                            loadingDialog.dismiss()
                            toast("添加成功")
                            // Reloads from the server so the new number appears and the page
                            // switches from empty to list if needed.
                            updateUrgentList()
                        }, {
                            loadingDialog.dismiss()
                            toast(it)
                        })
                    }
                    // Runs once the vipFun call returns, whatever the block did, so the dialog
                    // also closes after a validation toast.
                    dismiss()
                }
            findViewById<View>(R.id.phoneFriends).setOnClickListener {
                clickStatistics(BaseConstant.s50003_address)
                AndPermission.with(this@UrgentActivity)
                    .runtime()
                    .permission(Manifest.permission.READ_CONTACTS)
                    .onDenied {
                        toast("无法访问通讯录")
                    }
                    .onGranted {
                        val intent = Intent(Intent.ACTION_PICK)
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                        startActivityForResult(intent, TO_CONTACTS_CODE)
                        // Set right after launching the picker; onActivityResult invokes it later
                        // with the cleaned number, or with "" so this length check fails and shows
                        // its toast.
                        phoneCall = {
                            if (it.length != 11) {
                                toast("手机号码格式不正确")
                            }
                            else {
                                // Looks the field up in this dialog, because the surrounding apply
                                // makes the Dialog the receiver.
                                findViewById<EditText>(R.id.urgentEditText)?.setText(it)
                            }
                        }
                    }.apply {
                        // With the permission already held the request starts at once; otherwise
                        // an explanation comes first and start() runs only from its positive
                        // button, while the negative button does nothing.
                        if (!AndPermission.hasPermissions(this@UrgentActivity, Manifest.permission.READ_CONTACTS)) {
                            MyAlertDialog(this@UrgentActivity)
                                .setTitle("提示")
                                .setMessage("导入通讯录联系人，需要授予通讯录权限，是否允许应用申请通讯录权限？")
                                .setPositiveButton("允许") { start() }
                                .setNegativeButton("不允许") {  }
                                .show()
                        }
                        else {
                            start()
                        }
                    }
            }
            // The id comes from another module's R, and the safe call leaves the dialog working if
            // the layout lacks that view.
            findViewById<View>(lib.comment.R.id.cancel_action)?.setOnClickListener {
                dismiss()
            }
        }
    }

    private val homeActivityViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                // Every model requested through this factory needs a public constructor taking a
                // ComponentActivity, or getConstructor throws. It is keyed by this activity, so
                // the one made again after a configuration change gets its own model.
                return modelClass.getConstructor(ComponentActivity::class.java)
                    .newInstance(this@UrgentActivity)
            }
        })[toString(), HomeActivityViewModel::class.java]
    }

    /**
     * One shared dialog whose positiveListener is replaced on every delete tap, so confirming
     * always acts on the most recently tapped row.
     */
    private val deleteConfirmDialog by lazy {
        AskConfirmDialog(this)
            .also {
                it.setTitleText("删除提示")
                it.setMsg("点击确认后将删除该联系人，是否删除？")
            }
    }

    private val urgentAdapter by lazy {
        UrgentAdapter()
    }

    /**
     * Set when the contact picker is launched and cleared when the picker returns without
     * RESULT_OK.
     */
    private var phoneCall: ((String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The list is reloaded from this UserInfo2 callback rather than directly in onCreate.
        UserInfo2.observe(this) {
            updateUrgentList()
        }
        findViewById<TextView>(R.id.notDataTip)
            .text = "还没有添加紧急联系人，赶快添加吧"

        initListener()
        findViewById<RecyclerView>(R.id.urgentRecyclerView)
            .layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.urgentRecyclerView)
            .adapter = urgentAdapter
    }

    override fun onResume() {
        super.onResume()
        // A missing user id on each resume triggers the login prompt through
        // homeActivityViewModel.
        if (UserInfo2.userInfo?.user_id == null) {
            homeActivityViewModel.showLoginDialog()
        }
    }

    private fun initListener() {
        findViewById<TextView>(R.id.addUrgent)
            .setOnClickListener {
                clickStatistics(BaseConstant.s50001_urgent_button_click)
                // The add dialog opens only through both gates: the pay tip dialog's callback and
                // then vipFun.
                payTipDialog.doNotVipShowDialog {
                    this@UrgentActivity.vipFun {
                        addUrgentDialog.show()
                    }
                }
            }
        findViewById<ImageView>(R.id.sendHelp).setOnClickListener {
            clickStatistics(BaseConstant.s50004_help)
            // The adapter's current rows decide whether any contacts exist; after a failed reload
            // they still hold the last loaded list.
            if (urgentAdapter.data.isEmpty()) {
                toast("请先添加紧急联系人")
                return@setOnClickListener
            }
            val confirmDialog = AskConfirmDialog(this)
            confirmDialog.setTitleText("求助提示")
            confirmDialog.setMsg("是否对所有紧急联系人发出求助信息")
            // The user id is read when the user confirms, not when the dialog is built, and the
            // confirm dialog is dismissed on either branch.
            confirmDialog.positiveListener = {
                val userid = getLoginUserId()
                if (userid == null) {
                    toast("获取用户信息失败")
                }
                else {
                    this@UrgentActivity.vipFun {
                        loadingDialog.setTitleText("发送中").show()
                        urgentViewModel.requestSendHelp(userid, {
                            // The success dialog is shown before loadingDialog is dismissed.
                            showCustomDialog {
                                val dialog = this
                                setContentView(R.layout.dialog_urgent_send_succeed)
                                show()
                                // Closes the success dialog after 3000 ms; any exception thrown by
                                // dismiss is swallowed.
                                BaseConstant.mainHandler.postDelayed({
                                    try {
                                        dialog.dismiss()
                                    }
                                    catch (e: Exception) {

                                    }
                                }, 3000)
                            }
                            loadingDialog.dismiss()
                        }, {
                            toast(it)
                            loadingDialog.dismiss()
                        })
                    }
                }
                confirmDialog.dismiss()
            }
            confirmDialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TO_CONTACTS_CODE) {
            // A cancelled pick drops the callback so a stale one cannot fire on a later result.
            if (resultCode != Activity.RESULT_OK) {
                phoneCall = null
                return
            }
            data?.data?.let {
                // Queries the single Phone row the picker returned; moveToFirst's result is not
                // checked before reading.
                val cursor = contentResolver.query(it, null, null, null, null)
                cursor?.moveToFirst()
                cursor?.let {
                    val name = it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                    val number = it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

                    iLog("$name,$number", "选择了联系人")
                    // Closed before formatting, after both columns have been copied out.
                    it.close()
                    val formatPhoneNum = formatPhoneNum(number)
                    // Only an eleven-character result starting with '1' is passed on, such as
                    // "13812345678"; a result like "02012345678" is sent as "", so the callback's
                    // toast and this one both appear.
                    if (formatPhoneNum.length == 11 && formatPhoneNum[0] == '1') {
                        phoneCall?.invoke(formatPhoneNum)
                    }
                    else {
                        phoneCall?.invoke("")
                        toast("手机号格式不正确")
                    }
                }

            }
        }
    }

    /**
     * Without a user id the page is forced to the empty view and no request is made.
     */
    private fun updateUrgentList() {
        val userId = getLoginUserId() ?: kotlin.run {
            val urgentViewSwitcher = findViewById<ViewSwitcher>(R.id.urgentViewSwitcher)
            if (urgentViewSwitcher.currentView == findViewById<View>(R.id.listViewRoot)) {
                urgentViewSwitcher.showNext()
            }
            toast("获取用户信息失败")
            return
        }
        loadingDialog.setTitleText("更新紧急联系人...").show()
        urgentViewModel.requestGetUrgentList(userId, {
            val urgentViewSwitcher = findViewById<ViewSwitcher>(R.id.urgentViewSwitcher)
            // Switch pages when the visible one doesn't match whether there is data
            if ((urgentViewSwitcher.currentView == findViewById<View>(R.id.listViewRoot)) xor it.isNotEmpty()) {
                urgentViewSwitcher.showNext()
            }
            urgentAdapter.data = it
            // Reassigned on every load, so the action uses the userId captured by the latest load.
            urgentAdapter.deleteAction = { bean ->
                deleteConfirmDialog.positiveListener = {
                    loadingDialog.setTitleText("请稍后...").show()
                    urgentViewModel.requestDeleteUrgent(userId, bean.fred_phone, {
                        loadingDialog.dismiss()
                        // Reloads after a delete so the removed row disappears and the page can
                        // flip to empty.
                        updateUrgentList()
                    }, {
                        loadingDialog.dismiss()
                        toast(it)
                    })
                    deleteConfirmDialog.dismiss()
                }
                deleteConfirmDialog.show()
            }
            loadingDialog.dismiss()
        }, {
            // On failure the empty page is shown, but the adapter keeps its previous rows.
            val urgentViewSwitcher = findViewById<ViewSwitcher>(R.id.urgentViewSwitcher)
            if (urgentViewSwitcher.currentView == findViewById<View>(R.id.listViewRoot)) {
                urgentViewSwitcher.showNext()
            }
            loadingDialog.dismiss()
            toast(it)
        })
    }

    private fun getLoginUserId(): Int? {
        return UserInfo2.userInfo?.user_id
    }

    /**
     * Holds its own copy of the rows and hands each row's delete tap to deleteAction, which the
     * activity sets after each load.
     */
    class UrgentAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val listData = mutableListOf<UrgentBean>()

        var deleteAction: ((UrgentBean) -> Unit)? = null

        /**
         * The getter returns a snapshot copy, so callers cannot change listData; the setter
         * replaces all rows and redraws the whole list.
         */
        var data: List<UrgentBean>
            get() = listData.toList()
            set(value) {
                listData.clear()
                listData.addAll(value)
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): BaseViewHolder {
            return BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_urgent, parent, false))
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val item = listData[position]
            // Each row shows only the contact's phone number.
            holder.setText(R.id.urgentLabel, item.fred_phone)

            holder.getView(R.id.urgentDelete).setOnClickListener {
                // deleteAction is read at click time, so rows bound before the action was set
                // still use the current one.
                deleteAction?.invoke(item)
            }
        }

        override fun getItemCount(): Int {
            return listData.size
        }

    }
}
