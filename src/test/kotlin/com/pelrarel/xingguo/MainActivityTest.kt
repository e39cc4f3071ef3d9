/*
 * Robolectric tests that drive MainActivity through the Host harness: they launch it, pump the
 * main looper, call the Flutter channels "auth" and "qq" through host.call, and inspect the
 * requests that Host.backend records. The small helpers read preference files by the name
 * ServerApi.preferencesName gives, grant consent, and count launch requests and OAID error logs
 * after a request mark. The tests cover four things: startup work that waits for consent, the
 * session lifecycle of the auth channel, the QQ deep links, and the ad test tool on a new intent.
 * Each test starts from its own Host instance.
 */
package com.pelrarel.xingguo

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.widget.CheckBox
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bytedance.ads.convert.BDConvert
import com.bytedance.mtesttools.api.TTMediationTestTool
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.pelrarel.xingguo.PhoneAuthManager.EnvState
import com.pelrarel.xingguo.push.PushRuntime
import com.pelrarel.xingguo.start.Host
import com.pelrarel.xingguo.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own Host.
     */
    private val host = Host()
    /**
     * This is a getter, so every access reads the current app from host rather than a value
     * captured when the test instance was built.
     */
    private val app get() = host.app

    /**
     * The name goes through ServerApi.preferencesName, so the tests open the same preference file
     * the app writes.
     */
    private fun prefs(name: String) = app.getSharedPreferences(ServerApi.preferencesName(name), Context.MODE_PRIVATE)
    /**
     * commit() writes synchronously, so the consent flag is stored before the next launch reads
     * it.
     */
    private fun consent() = prefs("app_prefs").edit().putBoolean("agreement_accepted", true).commit()
    private fun auth(method: String, args: Any? = null) = host.call("auth", method, args).value
    /**
     * Host.backend is reached through the class and its request log keeps growing, so only
     * requests after the mark are counted. For example, with mark 10 and 12 logged requests of
     * which one is a launch, the result is 1.
     */
    private fun launches(mark: Int) = Host.backend.requests().drop(mark).count { it.path == "/api_v2/app/launch" }
    /**
     * Counts ERROR entries under the MainActivity tag whose text holds the message about the SDK
     * not initialising, which is logged when the OAID step runs.
     */
    private fun oaidErrors() = ShadowLog.getLogsForTag("MainActivity").count { it.type == Log.ERROR && "SDK 不会初始化" in it.msg }

    /**
     * Before consent, a launch plus 500 ms of pumping must leave no device id, an UNKNOWN
     * phone-auth state, no launch request and no OAID error.
     */
    @Test fun startUpDoesConsentGatedWorkOnlyAfterConsentAndDestroyDetaches() {
        val mark = Host.backend.requests().size
        val converts = BDConvert.initCount
        val main = host.launch()
        host.pump(500)
        assertEquals("", DeviceIdManager.getDeviceId(app))
        assertEquals(EnvState.UNKNOWN, PhoneAuthManager.envState)
        assertEquals(0, launches(mark) + oaidErrors())

        // A pending pay reply is set on the activity, then the activity is finished. The
        // pay-result broadcast that arrives afterwards must not complete that reply.
        val paid = Host.Reply()
        main.paymentResult = paid
        main.isWaitingForWechatPay = true
        main.finish()
        host.pump()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(WXPayEntryActivity.ACTION_PAY_RESULT))
        host.pump()
        assertFalse(paid.done)
        // A push payload that arrives before consent is still stored as pending_payload in
        // push_prefs.
        PushRuntime.capturePayload(app, "p1")
        assertEquals("p1", prefs("push_prefs").getString("pending_payload", null))

        // A fresh process with consent granted must send exactly one launch request, resolve the
        // phone-auth state, create a device id and log one OAID error. BDConvert's init count must
        // stay where it was.
        host.freshProcess()
        consent()
        host.launch()
        assertTrue(host.pumpUntil(5000) { launches(mark) == 1 && PhoneAuthManager.envState != EnvState.UNKNOWN })
        assertNotEquals("", DeviceIdManager.getDeviceId(app))
        assertEquals(1, oaidErrors())
        assertNull(OaidHelper.oaid)
        assertEquals(converts, BDConvert.initCount)
    }

    /**
     * waitMs = 0 returns the reply while it is still pending; the helper then pumps until the
     * one-tap login page is on top.
     */
    private fun startLogin(): Host.Reply {
        val reply = host.call("auth", "startLogin", waitMs = 0)
        assertTrue(host.pumpUntil(5000) { host.top is LoginAuthActivity })
        return reply
    }

    @Test fun authChannelLogsInKeepsTheSessionAndLogsOut() {
        // The device is set to mobile data with a SIM number so that the one-tap login can obtain
        // a number.
        host.device(wifi = false, phone = "13800000000")
        consent()
        host.launch()
        val login = startLogin()
        (host.view("我已阅读并同意《用户协议》和《隐私政策》") as CheckBox).isChecked = true
        host.tap("本机号码一键登录")
        assertTrue(host.pumpUntil(5000) { login.done })
        val session = login.value as Map<*, *>
        val token = session["token"] as String
        // The username is built as the user-name prefix followed by user_id, and the avatar is
        // empty. So user_id 42 gives the prefix plus "42".
        assertEquals(listOf(true, "用户" + session["user_id"], ""), listOf(session["success"], session["username"], session["avatar"]))
        assertTrue(token.isNotEmpty() && session["user_id"] as Long > 0)

        assertEquals(true, auth("isLoggedIn"))
        assertEquals(token, auth("getToken"))
        // The nickname update has to show up in getUserInfo, where open_id is user_id as a string
        // and platform is "phone".
        assertEquals(true, auth("updateUserInfo", mapOf("nickname" to "星")))
        assertEquals(mapOf("platform" to "phone", "open_id" to "${session["user_id"]}", "nickname" to "星",
            "user_id" to session["user_id"], "avatar" to ""), auth("getUserInfo"))
        assertEquals(DeviceIdManager.getDeviceId(app), auth("getDeviceId"))
        // Experiments arrive asynchronously after login, so the test pumps until the map fills
        // before it reads the keys.
        assertTrue(host.pumpUntil(5000) { DeviceExperiments.experiments.isNotEmpty() })
        assertEquals(setOf("aa.login_page"), (auth("getDeviceExperiments") as Map<*, *>).keys)

        // Logout empties user_prefs completely, and all three getters then report logged out.
        assertEquals(true, auth("logout"))
        assertEquals(emptyMap<String, Any>(), prefs("user_prefs").all)
        assertEquals(listOf(false, null, null), listOf(auth("isLoggedIn"), auth("getUserInfo"), auth("getToken")))
        // is_logged_in without a token still counts as logged out, yet getUserInfo builds its map
        // from what is stored, turning the Int 7 into 7L.
        prefs("user_prefs").edit().putBoolean("is_logged_in", true).putInt("server_user_id", 7).commit()
        assertEquals(false, auth("isLoggedIn"))
        assertEquals(7L, (auth("getUserInfo") as Map<*, *>)["user_id"])

        // Pressing back on the login page completes the reply with only success false.
        val cancelled = startLogin()
        host.back()
        assertTrue(host.pumpUntil(5000) { cancelled.done })
        assertEquals(mapOf("success" to false), cancelled.value)
    }

    /**
     * Both QQ channel methods must return false for an empty argument, and also when no installed
     * activity handles the QQ URI. Once QQ's activity is registered for both schemes, both must
     * return true and launch the expected URIs.
     */
    @Test fun qqChannelOpensQqOnlyWithAKeyAndAnAppForTheUri() {
        host.launch()
        // In Robolectric, checkActivities(true) makes startActivity throw
        // ActivityNotFoundException when no activity resolves the intent.
        shadowOf(app).checkActivities(true)
        fun both() = listOf("joinGroupByKey" to mapOf("key" to "k1"), "openGroupCard" to mapOf("number" to "123"))
            .map { (method, args) -> host.call("qq", method, args).value }
        assertEquals(false, host.call("qq", "joinGroupByKey", mapOf("key" to "")).value)
        assertEquals(false, host.call("qq", "openGroupCard", mapOf("number" to "")).value)
        assertEquals(listOf(false, false), both())
        val qq = ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(qq)
        shadowOf(app.packageManager).addIntentFilterForActivity(qq, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("mqqapi")
            addDataScheme("mqqopensdkapi")
        })
        assertEquals(listOf(true, true), both())
        // host.external lists the intents started outside the app. The order follows both(): the
        // key join uses the mqqopensdkapi scheme with "k=k1" URL-encoded, and the group card uses
        // mqqapi with uin=123.
        val uris = host.external.mapNotNull { it.intent.data?.toString() }
        assertEquals(listOf("mqqopensdkapi", "mqqapi"), uris.map { it.substringBefore(':') })
        assertTrue("k%3Dk1" in uris[0] && "uin=123" in uris[1])
    }

    /**
     * Two SINGLE_TOP intents reach the running MainActivity as new intents. Only the one whose
     * ad_test_tool extra is true may open the test tool once, and no second screen may appear.
     */
    @Test fun newIntentOpensTheAdTestToolOnlyWhenAsked() {
        val main = host.launch()
        val opened = TTMediationTestTool.launchCount
        for (asked in listOf(false, true)) {
            main.startActivity(Intent(app, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("ad_test_tool", asked))
            host.pump()
        }
        assertEquals(opened + 1, TTMediationTestTool.launchCount)
        assertEquals(listOf(main), host.screens.map { it.activity })
    }
}
