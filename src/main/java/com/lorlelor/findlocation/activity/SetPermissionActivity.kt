package com.lorlelor.findlocation.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lorlelor.findlocation.R
import com.renlalio.baselibrary.utils.requestPermission

/**
 * Shows whether location and contacts are granted. A row that is not granted asks for it; a
 * granted one opens the app's system settings, where it can be turned off.
 */
class SetPermissionActivity : AppCompatActivity(R.layout.activity_set_permission) {

    private val rows = listOf(
        Triple(R.id.locationState, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), "定位权限用于获取您的位置，与好友共享，是否去申请定位权限？"),
        Triple(R.id.contactsState, arrayOf(Manifest.permission.READ_CONTACTS), "通讯录权限用于选择要添加的好友和紧急联系人，是否去申请通讯录权限？"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rows.forEachIndexed { code, (id, perms, msg) ->
            findViewById<TextView>(id).setOnClickListener {
                if (granted(perms)) {
                    startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                    )
                } else {
                    requestPermission(perms, msg, code + 1)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        showStates()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        showStates()
    }

    /** Like the map screens, location counts as granted with the coarse permission. */
    private fun granted(perms: Array<String>) =
        ContextCompat.checkSelfPermission(this, perms[0]) == PackageManager.PERMISSION_GRANTED

    private fun showStates() {
        rows.forEach { (id, perms) ->
            findViewById<TextView>(id).text = if (granted(perms)) "已开启" else "去开启"
        }
    }
}
