/*
 * Tests of the "payment" Flutter channel, covering WeChat Pay, Alipay and the PaymentActivity
 * picker, all run through the Host harness. login() creates a real backend session with the SMS
 * endpoints and writes its token into user_prefs. WeChat's answer is injected with
 * host.replyFromWechat, either as a broadcast PayResp or through WXEntryActivity. Alipay calls
 * first move the shadow clock forward with pastAlipayGuard, and tearDown clears the environment
 * property and any injected backend failures so later tests run with neither.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.pelrarel.xingguo.start.Host
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    private val host = Host()
    /**
     * An amount of 600 corresponds to the displayed "6.00": the page test sends "6.00" and expects
     * 600 in the prepay body.
     */
    private val order = mapOf("amount" to 600, "fruit_amount" to 60, "product_id" to "p60", "product_name" to "60果")

    @After
    fun tearDown() {
        // testEnvironmentRefusesEveryPaymentMethod sets this property. Clearing it keeps later
        // tests out of the test environment.
        System.clearProperty("xingguo.env")
        Host.backend.clearFailures()
    }

    /**
     * A random number gives each login a new account. The SMS code is read back from the backend
     * before the login call.
     */
    private fun login() {
        val phone = "139" + (10_000_000..99_999_999).random()
        ServerApi.call(null, "/api_v2/sms/send", JSONObject().put("phone", phone))
        val data = ServerApi.call(null, "/api_v2/sms/login",
            JSONObject().put("phone", phone).put("code", Host.backend.smsCode(phone)))
        // The session is written straight into the preference keys the payment code reads, rather
        // than going through a login screen.
        host.app.getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("jwt_token", data.getString("token")).commit()
    }

    /**
     * Keeps only requests whose path contains "/pay/", covering both the WeChat prepay and the
     * Alipay order endpoints.
     */
    private fun payRequests() = Host.backend.requests().filter { "/pay/" in it.path }

    /**
     * errStr is null unless given. returnKey is fixed because these tests never check it.
     */
    private fun payResp(code: Int, str: String? = null) = PayResp().apply { errCode = code; errStr = str; returnKey = "T1" }

    private fun payReqToWechat(start: () -> Unit) {
        // Clearing first means the wait below can only match a launch caused by start().
        host.external.clear()
        start()
        assertTrue(host.pumpUntil(10000) { host.external.any { it.intent.component?.packageName == Host.WECHAT } })
    }

    /**
     * The result object collects either the success value or the error code. The list is empty on
     * return because nothing answers until WeChat replies, and the caller keeps it to watch it
     * fill.
     */
    private fun startWechatPay(): List<Any?> {
        val replies = mutableListOf<Any?>()
        payReqToWechat {
            host.messenger.callFromDart("com.pelrarel.galgame/payment", "startWechatPay", order, object : MethodChannel.Result {
                override fun success(result: Any?) { replies += result }
                override fun error(code: String, message: String?, details: Any?) { replies += code }
                override fun notImplemented() {}
            })
        }
        assertTrue(replies.isEmpty())
        return replies
    }

    /** WeChat's pay reply handed to WXEntryActivity, whose pay branch only stores it (no broadcast). */
    private fun replyToWxEntry() {
        // Type 5 makes WXEntryActivity treat the reply as a pay response. The bundle is filled
        // from a successful PayResp.
        host.replyFromWechat(object : BaseResp() {
            override fun getType() = 5
            override fun checkArgs() = true
            override fun toBundle(bundle: Bundle) = payResp(0).toBundle(bundle)
        })
        host.pump()
    }

    /**
     * Each call moves the clock forward by one more day than the last: 1, then 2, and so on.
     * clockDays lives in the companion, so the count carries over between tests in the same JVM.
     */
    private fun pastAlipayGuard() = ShadowSystemClock.advanceBy(Duration.ofDays(++clockDays))

    @Test
    fun wechatPayRefusedWithoutWechatOrSession() {
        host.launch()
        val before = payRequests().size
        assertEquals(mapOf("success" to false, "error" to "请先安装微信客户端"), host.call("payment", "startWechatPay", order).value)
        host.installApp(Host.WECHAT)
        assertEquals(mapOf("success" to false, "error" to "请先登录"), host.call("payment", "startWechatPay", order).value)
        assertEquals(before, payRequests().size)
    }

    @Test
    fun wechatPayReachesFlutterOnceThroughBroadcast() {
        host.installApp(Host.WECHAT)
        login()
        host.launch()
        val before = payRequests().size
        val replies = startWechatPay()
        // single() also proves the call made exactly one pay request.
        val made = payRequests().drop(before).single()
        assertEquals("/api_v2/pay/wechat/prepay", made.path)
        assertTrue(made.authorization.startsWith("Bearer "))
        // A success code yields a WX-prefixed order_no and puts MainActivity back on top.
        host.replyFromWechat(payResp(0))
        host.pump()
        val value = replies.single() as Map<*, *>
        assertEquals(true, value["success"])
        assertTrue((value["order_no"] as String).startsWith("WX"))
        assertTrue(host.top is MainActivity)

        // Both replies carry errStr "签名错误". Code -2 maps to a fixed cancel message whatever errStr
        // says, while -1 passes errStr through, so only the second expected error equals it.
        for ((code, error) in listOf(-2 to "支付已取消", -1 to "签名错误")) {
            val next = startWechatPay()
            host.replyFromWechat(payResp(code, "签名错误"))
            assertEquals(listOf(mapOf("success" to false, "error" to error)), next)
        }
    }

    @Test
    fun wechatPayStoredResultReachesFlutterOnResume() {
        host.installApp(Host.WECHAT)
        login()
        host.launch()
        val replies = startWechatPay()
        replyToWxEntry()
        assertTrue(host.top is MainActivity)
        assertEquals(true, (replies.single() as Map<*, *>)["success"])
    }

    @Test
    fun alipayMapsSdkAnswerAndOrderFailures() {
        host.launch()
        assertEquals(mapOf("success" to false, "error" to "请先登录"), host.call("payment", "startAlipay", order).value)
        login()
        pastAlipayGuard()
        val before = payRequests().size
        val reply = host.call("payment", "startAlipay", order, waitMs = 20000)
        assertEquals("/api_v2/pay/alipay/order", payRequests().drop(before).single().path)
        val value = reply.value as Map<*, *>
        assertEquals(false, value["success"])
        assertTrue((value["error"] as String).isNotEmpty())

        // An injected backend error (code 2001) surfaces its message unchanged as the channel
        // error.
        Host.backend.fail("/api_v2/pay/alipay/order", 2001, "金额无效")
        assertEquals(mapOf("success" to false, "error" to "金额无效"), host.call("payment", "startAlipay", order).value)
    }

    @Test
    fun paymentPageShowsProductAndHandsResultToFlutter() {
        host.installApp(Host.WECHAT)
        login()
        host.launch()
        val args = mapOf("amount" to "6.00", "product_id" to "p60", "product_name" to "60果")
        val reply = host.call("payment", "startPayment", args, waitMs = 0)
        assertTrue(host.top is PaymentActivity)
        assertEquals("60果", host.top.findViewById<TextView>(R.id.tv_product_name).text.toString())
        assertEquals("¥6.00", host.top.findViewById<TextView>(R.id.tv_amount).text.toString())
        payReqToWechat { host.tap("btn_wechat_pay") }
        assertEquals(600, payRequests().last().body.getInt("amount"))
        host.replyFromWechat(payResp(0))
        val value = reply.value as Map<*, *>
        assertEquals(mapOf("success" to true, "payment_method" to "wechat", "product_id" to "p60", "amount" to "6.00"), value - "order_id")
        assertTrue((value["order_id"] as String).startsWith("WX"))
        assertTrue(host.top is MainActivity)
        // A second round goes through the stored WXEntryActivity path and must also complete the
        // page's reply.
        val stored = host.call("payment", "startPayment", args, waitMs = 0)
        payReqToWechat { host.tap("btn_wechat_pay") }
        replyToWxEntry()
        assertEquals(true, (stored.value as Map<*, *>?)?.get("success"))

        // The Alipay button returns a map tagged "alipay". The SDK reports failure here, just as
        // in alipayMapsSdkAnswerAndOrderFailures.
        pastAlipayGuard()
        val alipay = host.call("payment", "startPayment", args, waitMs = 0)
        host.tap("btn_alipay")
        assertTrue(host.pumpUntil(20000) { alipay.done })
        assertEquals("alipay", (alipay.value as Map<*, *>)["payment_method"])
        assertEquals(false, (alipay.value as Map<*, *>)["success"])

        // Leaving the page with back completes the reply with only success false.
        val back = host.call("payment", "startPayment", args, waitMs = 0)
        host.back()
        assertEquals(mapOf("success" to false), back.value)
    }

    @Test
    fun testEnvironmentRefusesEveryPaymentMethod() {
        System.setProperty("xingguo.env", "test")
        host.installApp(Host.WECHAT)
        login()
        host.launch()
        val before = payRequests().size
        for (method in listOf("startPayment", "startWechatPay", "startAlipay")) {
            assertEquals("UNAVAILABLE_IN_TEST", host.call("payment", method, order).errorCode)
        }
        assertTrue(host.top is MainActivity)
        assertEquals(before, payRequests().size)
    }

    companion object {
        /**
         * This counter is shared by every PaymentTest instance, so each advance goes further than
         * the one before.
         */
        private var clockDays = 0L
    }
}
