/*
 * Walks through the login flow that the Dart side starts with auth.startLogin: the consent dialog,
 * the login page's agreement links and buttons, one-tap login, SMS code login, and binding a phone
 * after a QQ or ticket login. Each test sets up the device and stored prefs, launches, fires
 * startLogin without waiting, then taps, types and pumps the host. It checks the top activity,
 * on-screen messages, toasts, saved prefs and the requests the backend received. The startLogin
 * Reply held in reply completes only when a login succeeds, so loginOk waits on it.
 */
package com.pelrarel.xingguo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.text.Spanned
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import com.bytedance.ads.convert.BDConvert
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.pelrarel.xingguo.start.Host
import com.tencent.tauth.Tencent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    /**
     * Some tests replace host with a new Host to launch the app a second time.
     */
    private lateinit var host: Host
    private lateinit var reply: Host.Reply
    private val backend get() = Host.backend

    @Before fun setUp() { host = Host() }
    @After fun tearDown() = backend.clearFailures()

    private fun prefs(name: String) = host.app.getSharedPreferences(ServerApi.preferencesName(name), Context.MODE_PRIVATE)

    /**
     * wifi and data set the network the device reports. The tests expect wifi, or mobile data
     * switched off, to send the login page to SMS login instead of one-tap.
     */
    private fun start(consent: Boolean = false, wifi: Boolean = false, data: Boolean = true) {
        host.device(wifi = wifi, phone = "13900001111")
        shadowOf(host.app.getSystemService(TelephonyManager::class.java)).setDataEnabled(data)
        if (consent) prefs("app_prefs").edit().putBoolean("agreement_accepted", true).commit()
        host.launch()
        // waitMs = 0 returns the Reply at once; it stays open until the login flow answers it.
        reply = host.call("auth", "startLogin", waitMs = 0)
        host.pump()
    }

    /**
     * The current screen's description is the failure message, so a timeout shows where the flow
     * stopped.
     */
    private fun until(cond: () -> Boolean) = assertTrue(host.screen(), host.pumpUntil(5000, cond))

    private fun back() {
        host.top.onBackPressed()
        host.pump()
    }

    private fun events(name: String) = backend.requests().filter { it.path == "/api_v2/analytics/event" && it.body.optString("event") == name }
    private fun message() = (host.view("tv_message") as TextView).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * For example, nanoTime 123456789012 gives 123456789012 % 100000000 = 56789012 and the phone
     * 13956789012. Padding keeps the number at 11 digits when the remainder is short. A fresh
     * number keeps rows in the shared backend from clashing between tests.
     */
    private fun newPhone() = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
    /**
     * Sets the agreement check box directly, without a tap.
     */
    private fun checkBox() { (host.view("checkbox_agree") as CheckBox).isChecked = true }

    private fun sendCode(phone: String): String {
        host.type("et_phone", phone)
        host.tap("btn_send_code")
        until { message() == "验证码已发送" }
        // The code is read from what the backend sent to that phone, but only after the page
        // confirms that the code was sent.
        return backend.smsCode(phone)
    }

    private fun submit(code: String) {
        host.type("et_code", code)
        host.tap("btn_submit")
    }

    private fun loginOk(): Map<*, *> {
        until { reply.done }
        val value = reply.value as Map<*, *>
        assertEquals(true, value["success"])
        // The token handed to Dart must equal the jwt_token saved in user_prefs.
        assertEquals(prefs("user_prefs").getString("jwt_token", null), value["token"])
        assertTrue((value["token"] as String).isNotEmpty())
        return value
    }

    private fun assertSmsPage(mode: String, ticket: String? = null) {
        val page = host.top as SmsLoginActivity
        assertEquals(mode, page.intent.getStringExtra("mode"))
        assertEquals(ticket, page.intent.getStringExtra("ticket"))
    }

    @Test fun firstLaunchAgreeStoresConsentRunsSetUpAndOneTap() {
        val inits = BDConvert.initCount
        start()
        // No device id exists before consent. Agreeing creates one, and the test then waits for
        // the BDConvert init and for an app_launch event carrying that id.
        assertEquals("", DeviceIdManager.getDeviceId(host.app))
        host.tap("btn_agree")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(prefs("app_prefs").getBoolean("agreement_accepted", false))
        val id = DeviceIdManager.getDeviceId(host.app)
        assertTrue(id.isNotEmpty())
        until { BDConvert.initCount > inits && events("app_launch").any { it.deviceId == id } }
        until { host.top is LoginAuthActivity }
    }

    @Test fun laterLaunchSkipsDialogAndTakesSmsPageOnWifiOrWithDataOff() {
        start(consent = true, wifi = true)
        assertNull(ShadowDialog.getLatestDialog())
        assertSmsPage("login")
        host = Host()
        start(consent = true, data = false)
        assertSmsPage("login")
    }

    @Test fun agreementLinksOpenTheirDocumentsAndExitCloses() {
        start()
        val login = host.top
        val paths = mapOf("隐私政策" to "/privacy", "用户协议" to "/user-agreement", "未成年人信息保护规则" to "/minors-protection")
        val links = listOf("tv_agreement", "tv_agreement_links").flatMap { id ->
            val view = host.view(id) as TextView
            val text = view.text as Spanned
            // Each AgreementSpan's covered text, with the 《 》 marks trimmed, is its label. The two
            // text views hold five links in all, spread over three documents.
            text.getSpans(0, text.length, AgreementSpan::class.java).map { Triple(view, it, text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).trim('《', '》').toString()) }
        }
        assertEquals(5, links.size)
        for ((view, span, label) in links) {
            span.onClick(view)
            host.pump()
            val page = host.top as PrivacyActivity
            assertEquals(label, page.findViewById<TextView>(R.id.tv_title).text.toString())
            assertEquals(ServerApi.AUTH_BASE_URL + paths[label], shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
            host.tap("btn_back")
            // btn_back must return to the same LoginActivity instance, not a new one.
            assertTrue(host.top === login)
        }
        host.tap("btn_exit")
        assertTrue(login.isFinishing)
    }

    @Test fun loginButtonsNeedTheCheckBoxThenStartTheirFlows() {
        start()
        val buttons = listOf("btn_onetap_login", "btn_other_phone_login", "btn_wechat_login", "btn_qq_login")
        buttons.forEach { host.tap(it) }
        // Without the check box, each of the four buttons only shows a toast and the page stays.
        assertEquals(4, ShadowToast.shownToastCount())
        assertEquals("请先同意相关协议", toast())
        assertTrue(host.top is LoginActivity)
        checkBox()
        host.tap("btn_wechat_login")
        // With the box checked, WeChat and QQ login stop at a not-installed toast, because neither
        // app is installed.
        assertEquals("请先安装微信客户端", toast())
        host.tap("btn_qq_login")
        assertEquals("请先安装QQ客户端", toast())
        host.tap("btn_onetap_login")
        until { host.top is LoginAuthActivity }
        back()
        assertTrue(host.top is LoginActivity)
        host.tap("btn_other_phone_login")
        assertSmsPage("login")
        // LoginActivity starts the SMS page for a result.
        assertTrue(host.screens.last().requestCode >= 0 && host.screens.last().caller?.activity is LoginActivity)
    }

    @Test fun smsCodeLoginChecksInputAndCodeThenAnswersStartLogin() {
        start()
        checkBox()
        host.tap("btn_other_phone_login")
        // Gives the SMS page LoginActivity as its calling activity, so its result goes back there.
        shadowOf(host.top).setCallingActivity(host.screens.last().caller!!.activity.componentName)
        host.tap("btn_send_code")
        assertEquals("请输入手机号", message())
        val phone = newPhone()
        host.type("et_phone", phone)
        host.tap("btn_submit")
        assertEquals("请输入验证码", message())
        val code = sendCode(phone)
        // Submits a code certain to differ from the real one: 111111 if the real code is 000000,
        // else 000000.
        submit(if (code == "000000") "111111" else "000000")
        until { message() == "验证码错误" }
        // A wrong code keeps the SMS page open and leaves startLogin unanswered.
        assertTrue(host.top is SmsLoginActivity && !reply.done)
        submit(code)
        loginOk()
        assertEquals("phone", prefs("user_prefs").getString("platform", null))
    }

    @Test fun platformLoginWithoutPhoneOpensBindingAndBindingOkAnswersStartLogin() {
        start()
        checkBox()
        host.installApp(Tencent.QQ_PACKAGE)
        host.tap("btn_qq_login")
        val qq = JSONObject().put("openid", "o${System.nanoTime()}").put("access_token", "at").put("expires_in", 7200)
        host.replyFromApp(Tencent.QQ_PACKAGE, Activity.RESULT_OK, Intent().putExtra(Tencent.KEY_RESPONSE, qq.toString()))
        // A QQ login without a phone lands on the SMS page in bind mode, and by then a jwt_token
        // has already been stored.
        until { host.top is SmsLoginActivity }
        assertSmsPage("bind")
        val token = prefs("user_prefs").getString("jwt_token", null)
        val phone = newPhone()
        submit(sendCode(phone))
        assertEquals(token, loginOk()["token"])
        // The bind request is authorised with that stored token, and the login answers with the
        // same token.
        assertEquals("Bearer $token", backend.requests().last { it.path == "/api_v2/sms/bind" }.authorization)
        assertEquals(phone, prefs("user_prefs").getString("phone", null))
    }

    @Test fun openBindWithTicketSavesTicketAndBindsBySmsIntoTheSession() {
        start()
        val login = host.top as LoginActivity
        val body = JSONObject().put("platform", "qq").put("open_id", "t${System.nanoTime()}").put("access_token", "at")
        // Calls the backend's third-party login directly to get a ticket, its expiry and the
        // user_id.
        val s = ServerApi.call(host.app, "/api_v2/auth/third/login", body)
        login.openBindWithTicket(s.getString("ticket"), "qq", s.getLong("ticket_expires_at"))
        host.pump()
        assertEquals(s.getString("ticket"), PendingSessionStore.load(host.app)?.ticket)
        assertSmsPage("bind", s.getString("ticket"))
        val phone = newPhone()
        submit(sendCode(phone))
        loginOk()
        val user = prefs("user_prefs")
        assertEquals("qq", user.getString("platform", null))
        assertEquals(phone, user.getString("phone", null))
        assertEquals(s.getLong("user_id"), user.getLong("server_user_id", 0))
        // A successful bind stores the platform, phone and server user id, and removes the pending
        // ticket.
        assertNull(PendingSessionStore.load(host.app))
    }

    @Test fun onlyUnexpiredPendingTicketResumes_conflictShown_leavingClearsAndOneTapsAgain() {
        // A ticket that expired 1 ms ago is not resumed, so launch goes to one-tap instead.
        PendingSessionStore.save(host.app, "old", "qq", System.currentTimeMillis() - 1)
        start(consent = true)
        until { host.top is LoginAuthActivity }
        host = Host()
        PendingSessionStore.save(host.app, "t1", "qq", System.currentTimeMillis() + 60_000)
        prefs("user_prefs").edit().putString("jwt_token", "x").commit()
        start(consent = true)
        assertSmsPage("bind", "t1")
        // The bind request is made to fail with code 1004. The page must show the backend's
        // message and open no one-tap screen.
        backend.fail("/api_v2/sms/bind", 1004, "该手机号已绑定其他账号")
        host.type("et_phone", newPhone())
        submit("123456")
        until { message() == "该手机号已绑定其他账号" }
        assertTrue(host.screens.none { it.activity is LoginAuthActivity })
        // Leaving the bind page clears the pending ticket and all of user_prefs, including the
        // jwt_token set above, and then opens one-tap again.
        back()
        assertNull(PendingSessionStore.load(host.app))
        assertTrue(prefs("user_prefs").all.isEmpty())
        until { host.top is LoginAuthActivity }
    }

    @Test fun loginPageReadsExperimentParamAndRecordsExposure() {
        fun exposures(group: String) = events("experiment_exposure").count {
            it.body.optJSONObject("params")?.optJSONObject("experiments")?.optString("aa.login_page") == group
        }
        // Writes the experiments entry in device_prefs: the group under experiments and the value
        // under params.
        fun experiment(group: String, value: Any) = prefs("device_prefs").edit().putString("experiments", JSONObject()
            .put("experiments", JSONObject().put("aa.login_page", group))
            .put("params", JSONObject().put("aa.login_page", value)).toString()).commit()
        val b = "B${System.nanoTime()}"
        experiment(b, true)
        start()
        until { exposures(b) == 1 }
        val odd = "X${System.nanoTime()}"
        // The param here is not a boolean. A second startLogin, made after the first page has
        // finished, must record no exposure for this group.
        experiment(odd, "yes")
        host.top.finish()
        host.pump()
        host.call("auth", "startLogin", waitMs = 0)
        host.pump(1000)
        assertEquals(0, exposures(odd))
    }
}
