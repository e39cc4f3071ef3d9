/*
 * Robolectric tests that drive the app's WeChat login and WeChat bind flows through the Host
 * harness and check the toasts, screens, backend requests and saved preferences that result.
 * ThirdPartyLogin holds the steps these login tests share. It brings the login page to a known
 * state, delivers WeChat replies and checks what a finished sign-in leaves behind. Each test
 * installs WeChat on the fake device, taps a button or calls the Flutter channel, then answers
 * with a SendAuth.Resp. tearDown removes the env property that freshHost sets and the failures
 * forced on the shared Host.backend.
 */
package com.pelrarel.xingguo

import android.content.ComponentName

import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.pelrarel.xingguo.ThirdPartyLogin.signedIn
import com.pelrarel.xingguo.ThirdPartyLogin.freshHost
import com.pelrarel.xingguo.ThirdPartyLogin.loginPage
import com.pelrarel.xingguo.ThirdPartyLogin.startedAgain
import com.pelrarel.xingguo.ThirdPartyLogin.toast
import com.pelrarel.xingguo.start.Host
import com.pelrarel.xingguo.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The third-party login tests' shared steps (QQLoginTest imports them). */
internal object ThirdPartyLogin {
    fun freshHost(): Host {
        // The property is set before the Host is built and is cleared in WechatLoginTest.tearDown.
        System.setProperty("xingguo.env", "test")
        return Host()
    }

    /** The login page as the user reaches it: one-tap page first, its [via] icon with the app missing ([toast]), then the box ticked. */
    fun loginPage(via: String, toast: String): Host {
        val host = freshHost()
        host.device(wifi = false, phone = "13800000000")
        // commit writes synchronously, so the accepted agreement is stored before launch runs.
        host.app.getSharedPreferences(ServerApi.preferencesName("app_prefs"), 0).edit().putBoolean("agreement_accepted", true).commit()
        host.launch()
        host.call("auth", "startLogin", waitMs = 300)
        // startLogin must bring the one-tap LoginAuthActivity to the top within 5000 ms.
        host.startedAgain()
        host.tap("我已阅读并同意《用户协议》和《隐私政策》")
        // The via app is not installed yet, so this tap only produces the given toast, after which
        // LoginActivity must be on top.
        host.tap(via)
        host.toast(toast)
        assertTrue(host.top is LoginActivity)
        // Callers tap btn_wechat_login next, with the box already ticked.
        host.tap("checkbox_agree")
        return host
    }

    /**
     * Only the latest toast is compared, so a toast shown later replaces a matching one. screen()
     * is the failure message.
     */
    fun Host.toast(text: String) =
        assertTrue(screen(), pumpUntil(5000) { ShadowToast.getTextOfLatestToast() == text })

    /**
     * The prefix is qq_ only for "qq", so "wechat" with open_id "o1" must leave user_id "wx_o1". A
     * missing jwt_token reads as "" and fails the check.
     */
    fun Host.signedIn(platform: String, openId: String? = null) {
        assertTrue(screen(), pumpUntil(5000) { top is SmsLoginActivity })
        assertEquals("bind", top.intent.getStringExtra("mode"))
        // last throws if no third/login request was recorded.
        val body = Host.backend.requests().last { it.path == "/api_v2/auth/third/login" }.body
        assertEquals(platform, body.getString("platform"))
        openId?.let { assertEquals(it, body.getString("open_id")) }
        val prefs = app.getSharedPreferences(ServerApi.preferencesName("user_prefs"), 0)
        val prefix = if (platform == "qq") "qq_" else "wx_"
        assertEquals(prefix + body.getString("open_id"), prefs.getString("user_id", null))
        assertEquals(platform, prefs.getString("platform", null))
        assertTrue(prefs.getString("jwt_token", "")!!.isNotEmpty())
    }

    fun Host.startedAgain() = assertTrue(screen(), pumpUntil(5000) { top is LoginAuthActivity })
}

@RunWith(RobolectricTestRunner::class)
class WechatLoginTest {
    @After fun tearDown() {
        System.clearProperty("xingguo.env")
        Host.backend.clearFailures()
    }

    /**
     * After each reply, no WXEntryActivity may remain among the screens.
     */
    private fun Host.wx(err: Int, code: String? = null, str: String? = null) {
        replyFromWechat(SendAuth.Resp().apply { errCode = err; this.code = code; errStr = str })
        assertFalse(screens.any { it.activity is WXEntryActivity })
    }

    /**
     * Builds WXEntryActivity directly and passes onResp a null response; the activity must be
     * finishing afterwards.
     */
    private fun nullReply() =
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().apply { onResp(null) }.isFinishing)

    @Test fun loginSavesSessionAndOpensBindPage() {
        val host = loginPage("微信登录", "请先安装微信客户端")
        host.installApp(Host.WECHAT)
        host.tap("btn_wechat_login")
        host.wx(0, "wx-login-c1")
        host.signedIn("wechat")
        assertTrue(Host.backend.requests().any { it.path == "/api_v2/auth/wechat/oauth" && it.body.optString("code") == "wx-login-c1" })
    }

    @Test fun loginRefusalsAndErrors() {
        val host = loginPage("微信登录", "请先安装微信客户端")
        // With the second argument 1, the tap gives the too-old toast. The later installApp
        // without it lets login go ahead.
        host.installApp(Host.WECHAT, 1)
        host.tap("btn_wechat_login")
        host.toast("微信版本过低，请更新微信")
        host.installApp(Host.WECHAT)
        // The forced 40029 failure makes the "wx-c2" reply toast the server's message, "invalid
        // code".
        Host.backend.fail("/api_v2/auth/wechat/oauth", 40029, "invalid code")
        for ((reply, msg) in listOf(
            { host.wx(-4) } to "用户拒绝授权",
            { host.wx(-1, str = "x") } to "登录失败 [-1]: x",
            { host.wx(0, "") } to "授权码获取失败",
            { host.wx(0, "wx-c2") } to "invalid code",
            ::nullReply to "响应为空",
        )) {
            // Each case starts a new login before its reply, so a finished reply cannot answer the
            // next case.
            host.tap("btn_wechat_login")
            reply()
            host.toast(msg)
        }
        host.tap("btn_wechat_login")
        // Code -2 gives no toast; the one-tap page must open again.
        host.wx(-2)
        host.startedAgain()
    }

    @Test fun bindWechatFromFlutter() {
        val host = freshHost()
        host.launch()
        fun bind() = host.call("auth", "bindWechat", waitMs = 300)
        // Waits for the Reply and matches the error code and message as one string.
        fun failed(r: Host.Reply, msg: String) {
            host.pumpUntil(5000) { r.done }
            assertEquals("WECHAT_BIND_FAILED $msg", "${r.errorCode} ${r.errorMessage}")
        }
        failed(bind(), "未安装微信，无法使用微信绑定")
        host.installApp(Host.WECHAT, 1)
        failed(bind(), "微信版本过低，不支持微信绑定")
        host.installApp(Host.WECHAT)
        // A WeChat whose auth activity is missing: the request can't be sent.
        shadowOf(host.app.packageManager).removeActivity(ComponentName(Host.WECHAT, "com.tencent.mm.plugin.base.stub.WXEntryActivity"))
        failed(bind(), "发起微信授权请求失败")
        host.installApp(Host.WECHAT)
        val ok = bind()
        host.wx(0, "wx-bind-c1")
        host.pumpUntil(5000) { ok.done }
        val map = ok.value as Map<*, *>
        // A missing key gives null, and the cast to String then throws, so absent fields fail as
        // well as empty ones.
        assertTrue("$map", listOf("open_id", "access_token", "nickname", "avatar", "expires_at").all { (map[it] as String).isNotEmpty() })
        // In bind, -2 is reported as a failure, whereas in login it reopens the one-tap page.
        bind().also { host.wx(-2); failed(it, "用户取消微信授权") }
        bind().also { nullReply(); failed(it, "响应为空") }
    }
}
