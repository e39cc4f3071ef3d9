/*
 * Tests of QQ login and of binding from Flutter. The shared ThirdPartyLogin helpers build the
 * login page and check sign-in, toasts and restarts, while the qq extension answers as the QQ app
 * with a JSON response extra or with no data. The tests cover a saved session, the error toasts, a
 * cancel, and bindQQ results and error codes.
 */
package com.pelrarel.xingguo

import android.app.Activity
import android.content.Intent
import com.pelrarel.xingguo.ThirdPartyLogin.signedIn
import com.pelrarel.xingguo.ThirdPartyLogin.freshHost
import com.pelrarel.xingguo.ThirdPartyLogin.loginPage
import com.pelrarel.xingguo.ThirdPartyLogin.startedAgain
import com.pelrarel.xingguo.ThirdPartyLogin.toast
import com.pelrarel.xingguo.start.Host
import com.tencent.tauth.Tencent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QQLoginTest {
    /**
     * expires_in is in seconds: 7776000 s is 90 days. The refused reply carries a non-zero ret and
     * a message.
     */
    private val ok = """{"openid":"qq-open-1","access_token":"t1","expires_in":7776000}"""
    private val refused = """{"ret":100044,"msg":"签名错误"}"""

    @After fun tearDown() {
        System.clearProperty("xingguo.env")
        Host.backend.clearFailures()
    }

    /**
     * Passing null json sends no data intent at all, which is how a cancel arrives.
     */
    private fun Host.qq(json: String?, result: Int = Activity.RESULT_OK) =
        replyFromApp(Tencent.QQ_PACKAGE, result, json?.let { Intent().putExtra(Tencent.KEY_RESPONSE, it) })

    private fun qqPage() = loginPage("QQ登录", "请先安装QQ客户端").apply { installApp(Tencent.QQ_PACKAGE) }

    @Test fun loginSavesSessionAndOpensBindPage() {
        val host = qqPage()
        host.tap("btn_qq_login")
        host.qq(ok)
        host.signedIn("qq", "qq-open-1")
        assertEquals("t1", Host.backend.requests().last { it.path == "/api_v2/auth/third/login" }.body.getString("access_token"))
    }

    @Test fun loginErrorsAndCancel() {
        val host = qqPage()
        Host.backend.fail("/api_v2/auth/third/login", 1001, "第三方登录参数无效")
        // A QQ refusal is shown with the prefix and the QQ message. A valid QQ reply that the
        // backend rejects shows the server message instead.
        for ((json, msg) in listOf(refused to "QQ登录失败: 签名错误", ok to "第三方登录参数无效")) {
            host.tap("btn_qq_login")
            host.qq(json)
            host.toast(msg)
        }
        host.tap("btn_qq_login")
        host.qq(null, Activity.RESULT_CANCELED)
        host.startedAgain()
    }

    @Test fun bindQQFromFlutter() {
        val host = freshHost()
        host.launch()
        fun bind() = host.call("auth", "bindQQ", waitMs = 300)
        // Before QQ is installed, bindQQ fails with QQ_BIND_FAILED.
        assertEquals("QQ_BIND_FAILED", bind().errorCode)
        host.installApp(Tencent.QQ_PACKAGE)
        val r = bind()
        host.qq(ok)
        val map = r.value as Map<*, *>
        assertEquals(listOf("qq-open-1", "t1", ""), listOf(map["open_id"], map["access_token"], map["nickname"]))
        // expires_at is a string of epoch seconds and must be at least now plus expires_in,
        // allowing 60 s of slack.
        assertTrue("$map", (map["expires_at"] as String).toLong() >= System.currentTimeMillis() / 1000 + 7776000 - 60)
        // A QQ refusal and a cancel without data both end as QQ_BIND_FAILED.
        for ((json, code) in listOf(refused to Activity.RESULT_OK, null to Activity.RESULT_CANCELED)) {
            val failed = bind()
            host.qq(json, code)
            assertEquals("QQ_BIND_FAILED", failed.errorCode)
        }
    }
}
