/*
 * Shows the app's version name, label and icon, read from the package manager, plus a fixed filing
 * text. Tapping that text opens a public lookup page through a view intent. The layout is passed
 * to the AppCompatActivity constructor, so the views exist once super.onCreate returns.
 */
package com.renlalio.baselibrary

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity(R.layout.activity_about) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageManager = this.packageManager;
        // Looks up this app's own package; only versionName is used from the result.
        val packageInfo = packageManager.getPackageInfo(this.packageName, PackageManager.GET_META_DATA);
        findViewById<TextView>(R.id.version).text = packageInfo.versionName
        findViewById<TextView>(R.id.appName).text = this.applicationInfo.loadLabel(packageManager)//获得应用程序的名字
        findViewById<ImageView>(R.id.iv_icon).setImageDrawable(applicationInfo.loadIcon(packageManager))//获得应用程序图标
        findViewById<TextView>(R.id.appBeiAn).text = "鄂ICP备20004186号-6A"
        findViewById<TextView>(R.id.appBeiAn).setOnClickListener {
            // Implicit view intent, so the system picks whichever installed app handles the web
            // address.
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val content_url = Uri.parse("https://beian.miit.gov.cn/#/Integrated/recordQuery")
            intent.data = content_url
            startActivity(intent)
        }
    }
}
