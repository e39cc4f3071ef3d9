/*
 * Shows one agreement document in a WebView. The type extra picks a title and a path appended to
 * ServerApi.AUTH_BASE_URL, and any other or missing type falls back to the privacy policy.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * 协议页：按 extra `type` 显示隐私政策、用户协议或未成年人信息保护规则。
 */
class PrivacyActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Fixes the font scale at 1, as PaymentActivity does.
        super.attachBaseContext(ContextWrapperHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        // Example: type "minors" loads AUTH_BASE_URL + "/minors-protection" under the title
        // 未成年人信息保护规则.
        val (title, path) = when (intent.getStringExtra("type")) {
            TYPE_AGREEMENT -> "用户协议" to "/user-agreement"
            TYPE_MINORS -> "未成年人信息保护规则" to "/minors-protection"
            else -> "隐私政策" to "/privacy"
        }
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<WebView>(R.id.web_view).loadUrl(ServerApi.AUTH_BASE_URL + path)
    }

    companion object {
        const val TYPE_PRIVACY = "privacy"
        const val TYPE_AGREEMENT = "agreement"
        const val TYPE_MINORS = "minors"
    }
}
