/*
 * Tests of PhoneAuthManager's one-tap flow and its LoginAuthActivity page, in which Host simulates
 * the device and the backend. start() sets the test environment, builds a new Host, sets mobile
 * data and a phone number, and stores the consent flag before it launches MainActivity. Rec
 * records each callback as a short string so tests can compare the order and content of events,
 * while helpers pump the looper until the page shows, a callback count is reached or the
 * environment state resolves. Backend failures are injected per path and cleared in tearDown.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.widget.CheckBox
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.mobile.auth.gatewayauth.TokenResultListener
import com.pelrarel.xingguo.PhoneAuthManager.EnvState
import com.pelrarel.xingguo.start.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PhoneAuthTest {
    /**
     * This is the label of the agreement checkbox on the login page, which helpers look up by its
     * text.
     */
    private val box = "我已阅读并同意《用户协议》和《隐私政策》"
    /**
     * It is assigned only in start(), so every test must call start() before it uses host.
     */
    private lateinit var host: Host

    /**
     * One recorder serves both the login and the bind callbacks. Each event appends a string, and
     * onNeedsConfirm records only whether its message was non-empty.
     */
    private class Rec : PhoneAuthManager.Callback, PhoneAuthManager.BindCallback {
        val got = mutableListOf<String>()
        override fun onSuccess(info: PhoneAuthManager.PhoneUserInfo) { got += "ok ${info.phone}" }
        override fun onSuccess() { got += "ok" }
        override fun onCancel() { got += "cancel" }
        override fun onSwitchToSms() { got += "sms" }
        override fun onSwitchToWechat() { got += "wechat" }
        override fun onSwitchToQQ() { got += "qq" }
        override fun onConflict(msg: String) { got += "conflict $msg" }
        override fun onNeedsConfirm(msg: String) { got += "confirm ${msg.isNotEmpty()}" }
        override fun onError(msg: String) { got += "error $msg" }
    }

    @After fun tearDown() {
        Host.backend.clearFailures()
        System.clearProperty("xingguo.env")
    }

    /**
     * The range keeps the result at 11 digits, such as "139" followed by 12345678.
     */
    private fun phone() = "139" + (10000000..99999999).random()

    /**
     * The test environment property is set before the Host is built. consent = false still
     * launches, so the manager can be driven directly without consent.
     */
    private fun start(phone: String, consent: Boolean = true): MainActivity {
        System.setProperty("xingguo.env", "test")
        host = Host()
        host.device(wifi = false, phone = phone)
        host.app.getSharedPreferences(ServerApi.preferencesName("app_prefs"), Context.MODE_PRIVATE)
            .edit().putBoolean("agreement_accepted", consent).commit()
        return host.launch()
    }

    private fun onPage() = host.pumpUntil(5000) { host.top is LoginAuthActivity }

    private fun check() { (host.view(box) as CheckBox).isChecked = true }

    /**
     * The recorded events are passed as the failure message, so a timeout shows what did arrive.
     */
    private fun await(rec: Rec, n: Int) = assertTrue(rec.got.toString(), host.pumpUntil(5000) { rec.got.size >= n })

    private fun secretFetches() = Host.backend.requests().count { it.path == "/api_v2/phone/auth-token" }

    /**
     * The result of pumpUntil is ignored, so the state is returned even if it is still UNKNOWN
     * after 3 s.
     */
    private fun state(): EnvState {
        host.pumpUntil(3000) { PhoneAuthManager.envState != EnvState.UNKNOWN }
        return PhoneAuthManager.envState
    }

    /**
     * A fresh process resets the manager's state before prefetch runs again with the current
     * device and backend settings.
     */
    private fun prefetchAgain(): EnvState {
        host.freshProcess()
        PhoneAuthManager.prefetch(host.app)
        return state()
    }

    /**
     * With a number on mobile data the state is READY. A failing auth-token fetch or an empty
     * number gives UNAVAILABLE, and Wi-Fi gives WIFI. Failures are cleared before the device
     * changes so that each case tests one cause.
     */
    @Test fun prefetchAfterConsentSetsEnvState() {
        start(phone())
        assertEquals(EnvState.READY, state())
        Host.backend.fail("/api_v2/phone/auth-token", 500, "down")
        assertEquals(EnvState.UNAVAILABLE, prefetchAgain())
        Host.backend.clearFailures()
        host.device(phone = "")
        assertEquals(EnvState.UNAVAILABLE, prefetchAgain())
        host.device(wifi = true, phone = phone())
        assertEquals(EnvState.WIFI, prefetchAgain())
    }

    @Test fun loginActivityOneTapGivesSessionAndOtherPhoneOpensSms() {
        val p = phone()
        start(p)
        // Arguments given by position: empty args and a 100 ms wait, which returns before login
        // finishes.
        val reply = host.call("auth", "startLogin", emptyMap<String, Any>(), 100)
        assertTrue(onPage())
        check()
        host.tap("本机号码一键登录")
        assertTrue(host.pumpUntil(5000) { reply.done })
        val v = reply.value as Map<*, *>
        val login = Host.backend.requests().last { it.path == "/api_v2/phone/login" }
        // The one-tap token sent to the server starts with "pns-", the device number and "-".
        // Replaying the same body returns the same user_id the channel reported.
        assertTrue(login.body.getString("access_token").startsWith("pns-$p-"))
        assertEquals(true, v["success"])
        val data = ServerApi.call(null, "/api_v2/phone/login", login.body)
        assertEquals(data.getLong("user_id"), (v["user_id"] as Number).toLong())
        assertTrue((v["token"] as String).isNotEmpty())

        host.call("auth", "startLogin", emptyMap<String, Any>(), 100)
        assertTrue(onPage())
        // "Other number" must open SmsLoginActivity and remove the one-tap page from the stack.
        host.tap("其他手机号码登录")
        assertTrue(host.top.toString(), host.top is SmsLoginActivity)
        assertTrue(host.screens.none { it.activity is LoginAuthActivity })
    }

    @Test fun loginErrorsAndCancel() {
        val main = start(phone(), consent = false)
        val rec = Rec()
        // A backend error 1001 must reach onError with the server's message while the page stays
        // open without its in-progress text. Back then adds "cancel".
        Host.backend.fail("/api_v2/phone/login", 1001, "认证凭证无效")
        PhoneAuthManager.login(main, rec)
        assertTrue(onPage())
        check()
        host.tap("本机号码一键登录")
        await(rec, 1)
        assertEquals("error 认证凭证无效", rec.got[0])
        assertTrue(host.top is LoginAuthActivity)
        assertTrue(host.screen(), !host.screen().contains("正在登录"))
        host.back()
        assertEquals(listOf("error 认证凭证无效", "cancel"), rec.got)
        assertTrue(host.screens.none { it.activity is LoginAuthActivity })

        PhoneAuthManager.login(main, rec)
        assertTrue(onPage())
        // The SDK's listener is pulled out of the helper and fed success code 600000 without a
        // token. The third event, at index 2 because earlier events stay in the list, must be the
        // empty-token error, and the page must close.
        ReflectionHelpers.getField<TokenResultListener>(PhoneAuthManager.helper, "listener")
            .onTokenSuccess(JSONObject().put("code", "600000").toString())
        await(rec, 3)
        assertEquals("error 取号失败：空 token", rec.got[2])
        host.pump()
        assertTrue(host.screens.none { it.activity is LoginAuthActivity })
    }

    /**
     * Without the ticked box, the WeChat icon only shows the agreement toast and fires no
     * callback. Once ticked, QQ and WeChat map to their switch callbacks and close the page. The
     * bind page has no QQ icon.
     */
    @Test fun thirdPartyIconsNeedTheCheckBox() {
        val main = start(phone(), consent = false)
        val rec = Rec()
        PhoneAuthManager.login(main, rec)
        assertTrue(onPage())
        host.tap("微信登录")
        assertEquals("请先同意相关协议", ShadowToast.getTextOfLatestToast())
        assertTrue(rec.got.isEmpty() && host.top is LoginAuthActivity)
        check()
        host.tap("QQ登录")
        assertEquals(listOf("qq"), rec.got)
        assertTrue(host.screens.none { it.activity is LoginAuthActivity })
        PhoneAuthManager.login(main, rec)
        assertTrue(onPage())
        check()
        host.tap("微信登录")
        assertEquals(listOf("qq", "wechat"), rec.got)
        PhoneAuthManager.bindPhone(main, rec)
        assertTrue(onPage())
        assertTrue(host.screen(), !host.screen().contains("QQ登录"))
    }

    /**
     * The device number is set before the bind page opens, the bind button is tapped, and the
     * single callback is returned as its recorded string.
     */
    private fun bind(main: MainActivity, phone: String, ticket: String?): String {
        host.device(phone = phone)
        val rec = Rec()
        PhoneAuthManager.bindPhone(main, rec, ticket)
        assertTrue(onPage())
        check()
        host.tap("本机号码一键绑定")
        await(rec, 1)
        return rec.got.single()
    }

    /**
     * Signs in through the QQ third-party endpoint. The returned data includes a ticket, which
     * bind() passes on.
     */
    private fun third(openId: String) = ServerApi.call(null, "/api_v2/auth/third/login",
        JSONObject().put("platform", "qq").put("open_id", openId).put("access_token", "t"))

    /**
     * A QQ session binds a new number with no ticket. A second QQ account's ticket then meets a
     * conflict on that same number, and a number that already has its own phone account asks for
     * confirmation. A new number binds with the ticket, but using that ticket again is refused
     * while the page stays open.
     */
    @Test fun bindCodesReachTheirCallbacks() {
        val main = start(phone(), consent = false)
        val tag = phone()
        LoginFlow.keepSession(main, third("a$tag"))
        val p1 = phone()
        assertEquals("ok", bind(main, p1, null))
        assertTrue(host.screens.none { it.activity is LoginAuthActivity })
        val ticket = third("b$tag").getString("ticket")
        assertEquals("conflict 该手机号已绑定其他账号", bind(main, p1, ticket))
        assertTrue(host.screens.none { it.activity is LoginAuthActivity })
        val p3 = phone()
        ServerApi.call(null, "/api_v2/phone/login", JSONObject().put("access_token", "pns-$p3-x"))
        assertEquals("confirm true", bind(main, p3, ticket))
        assertTrue(host.screens.none { it.activity is LoginAuthActivity })
        assertEquals("ok", bind(main, phone(), ticket))
        assertEquals("error 登录凭证已失效，请重新登录", bind(main, phone(), ticket))
        assertTrue(host.top is LoginAuthActivity)
        assertTrue(!host.screen().contains("正在登录"))
    }

    /**
     * Of two overlapping login calls only the newer callback sees the cancel, and the older one
     * gets nothing.
     */
    @Test fun flowGuardsSecretRenewalAndOwner() {
        val main = start(phone(), consent = false)
        val older = Rec()
        val newer = Rec()
        PhoneAuthManager.login(main, older)
        PhoneAuthManager.login(main, newer)
        assertTrue(onPage())
        host.back()
        assertEquals(listOf("cancel"), newer.got)
        assertTrue(older.got.isEmpty() && host.screens.none { it.activity is LoginAuthActivity })

        // With the helper's secret cleared, login fails at once with code 600017. The next login
        // fetches the secret again, exactly once.
        ReflectionHelpers.setField(PhoneAuthManager.helper, "secret", null)
        PhoneAuthManager.login(main, older)
        await(older, 1)
        assertEquals("error 一键登录失败(600017)", older.got[0])
        val fetches = secretFetches()
        PhoneAuthManager.login(main, newer)
        assertTrue(onPage())
        assertEquals(fetches + 1, secretFetches())

        // destroy called with the page activity leaves the page open; only destroy with
        // MainActivity closes it.
        PhoneAuthManager.destroy(host.top)
        host.pump()
        assertTrue(host.top is LoginAuthActivity)
        PhoneAuthManager.destroy(main)
        host.pump()
        assertTrue(host.screens.none { it.activity is LoginAuthActivity })
    }
}
