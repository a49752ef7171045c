package com.renlalio.baselibrary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows one web page, the url of the intent, inside the app.
 */
class WebViewActivity : AppCompatActivity() {

    private val webView by lazy { WebView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        // Links open in this view, not in an outside browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra(URL_KEY) ?: "")
    }

    companion object {
        private const val URL_KEY = "url_k"

        /** A page of the app's documents on the privacy host, the same path as pay_protocol. */
        private fun docUrl(context: Context, page: String): String =
            "http://privacy.example/privacy_policy/aaa_jianbao/${context.packageName}/$page.html" +
                "?appName=${context.packageManager.getApplicationLabel(context.applicationInfo)}" +
                "&companyName=ExampleCorp&email=${BaseConstant.email}"

        fun getIntent(context: Context, url: String): Intent =
            Intent(context, WebViewActivity::class.java).putExtra(URL_KEY, url)

        fun gotoH5(context: Context, url: String) {
            context.startActivity(getIntent(context, url))
        }

        fun gotoPrivacyPolicy(context: Context) {
            gotoH5(context, docUrl(context, "privacy_policy"))
        }

        fun gotoUserAgreement(context: Context) {
            gotoH5(context, docUrl(context, "user_agreement"))
        }
    }
}
