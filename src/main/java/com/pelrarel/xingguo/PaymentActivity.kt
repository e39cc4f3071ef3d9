/*
 * Runs one payment for a single product. Both buttons read the session token, disable themselves
 * and place an order on the IO pool. Alipay then waits for the SDK result in the same coroutine.
 * WeChat instead records the order number and waits for a reply, which arrives either as a local
 * broadcast or, if that is missed, as a saved result picked up in onResume. Whichever path comes
 * first clears wechatOrderNo, so the page finishes only once per order.
 */
package com.pelrarel.xingguo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelrarel.xingguo.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 支付页：显示商品与金额（extras product_name、amount 元、product_id），用微信或支付宝支付。
 *
 * 支付应用给出结果后返回 RESULT_OK，extras：success、payment_method（wechat / alipay）、
 * product_id、amount、order_id；下单前的问题（未登录、未装微信、下单失败）只在页面上提示。
 * 返回键或“返回”为 RESULT_CANCELED。
 */
class PaymentActivity : AppCompatActivity() {

    private val TAG = "PaymentActivity"
    /**
     * Main-dispatched, so order results and UI updates run on the UI thread; only the network
     * calls switch to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var amount = ""
    private var productId = ""
    private lateinit var wechatButton: Button
    private lateinit var alipayButton: Button
    private lateinit var messageText: TextView

    /** 已向微信发出 PayReq、正在等待其回复的订单号。 */
    private var wechatOrderNo: String? = null

    /**
     * A broadcast that arrives when no order is awaiting a reply is ignored.
     */
    private val wechatPayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val orderNo = wechatOrderNo ?: return
            // Cleared first so that onResume cannot finish this order a second time.
            wechatOrderNo = null
            WechatPayHelper.clearPendingResult()
            // A missing extra or a null intent yields -1, which counts as failure.
            val errCode = intent?.getIntExtra(WXPayEntryActivity.EXTRA_ERR_CODE, -1) ?: -1
            Log.d(TAG, "微信支付结果 errCode=$errCode, orderNo=$orderNo")
            finishWithResult(errCode == BaseResp.ErrCode.ERR_OK, "wechat", orderNo)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapperHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        amount = intent.getStringExtra("amount") ?: ""
        productId = intent.getStringExtra("product_id") ?: ""
        findViewById<TextView>(R.id.tv_product_name).text = intent.getStringExtra("product_name") ?: ""
        findViewById<TextView>(R.id.tv_amount).text = "¥$amount"
        messageText = findViewById(R.id.tv_message)
        wechatButton = findViewById(R.id.btn_wechat_pay)
        alipayButton = findViewById(R.id.btn_alipay)

        WechatPayHelper.init(this)
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(wechatPayReceiver, IntentFilter(WXPayEntryActivity.ACTION_PAY_RESULT))

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        wechatButton.setOnClickListener { payWithWechat() }
        alipayButton.setOnClickListener { payWithAlipay() }
    }

    /** 广播未到（微信的回复经 WXEntryActivity 只被保存）时，回到页面后取保存的结果。 */
    override fun onResume() {
        super.onResume()
        val orderNo = wechatOrderNo ?: return
        // With no saved result yet, the order stays pending and the buttons stay disabled.
        val pending = WechatPayHelper.getPendingResult() ?: return
        wechatOrderNo = null
        WechatPayHelper.clearPendingResult()
        finishWithResult(pending["errCode"] == BaseResp.ErrCode.ERR_OK, "wechat", orderNo)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(wechatPayReceiver)
        // Cancelling the scope stops an order that is still being placed. placeOrder rethrows the
        // cancellation, so showFailure is not called on a finished page.
        scope.cancel()
        super.onDestroy()
    }

    private fun payWithWechat() {
        // Checked before the token, so a missing WeChat app is reported even when the user is
        // signed out.
        if (!WechatPayHelper.isWXAppInstalled()) {
            showMessage("请先安装微信客户端")
            return
        }
        val token = sessionToken() ?: return
        setPaying(true)
        scope.launch {
            val order = PaymentHelper.placeOrder("微信", ::showFailure) {
                withContext(Dispatchers.IO) { ServerApi.createPrepayOrder(token, amountInFen(), 0, productId) }
            } ?: return@launch
            // Set before sending, because the receiver and onResume only act while this is
            // non-null.
            wechatOrderNo = order.orderNo
            // On success the buttons stay disabled until the reply finishes the page.
            if (!PaymentHelper.sendWechatPay(order)) {
                wechatOrderNo = null
                showMessage("调起微信支付失败")
                setPaying(false)
            }
        }
    }

    /**
     * PaymentHelper.alipay waits on the IO pool until the SDK reports. Any status, cancel
     * included, finishes the page with RESULT_OK, and success is true only for 9000.
     */
    private fun payWithAlipay() {
        val token = sessionToken() ?: return
        setPaying(true)
        scope.launch {
            val order = PaymentHelper.placeOrder("支付宝", ::showFailure) {
                withContext(Dispatchers.IO) { ServerApi.createAlipayOrder(token, amountInFen(), 0, productId) }
            } ?: return@launch
            val result = PaymentHelper.alipay(this@PaymentActivity, order)
            finishWithResult(result["success"] == true, "alipay", order.orderNo)
        }
    }

    /** 会话 token；未登录时提示并返回 null，页面保留。 */
    private fun sessionToken(): String? {
        // Reads the same user_prefs token that LoginFlow saves.
        val token = getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
            .getString("jwt_token", null)
        if (token.isNullOrEmpty()) {
            showMessage("请先登录")
            return null
        }
        return token
    }

    /** 元（如 "6.00"）换算为分；无法解析时为 0，由服务端按金额无效拒绝。 */
    private fun amountInFen(): Int = amount.toBigDecimalOrNull()?.movePointRight(2)?.toInt() ?: 0

    private fun finishWithResult(success: Boolean, paymentMethod: String, orderId: String) {
        setResult(RESULT_OK, Intent().apply {
            putExtra("success", success)
            putExtra("payment_method", paymentMethod)
            putExtra("product_id", productId)
            putExtra("amount", amount)
            putExtra("order_id", orderId)
        })
        finish()
    }

    private fun showFailure(e: Exception) {
        // orderFailure always puts a String under "error", so the cast holds; the buttons are
        // re-enabled for another try.
        showMessage(PaymentHelper.orderFailure(e)["error"] as String)
        setPaying(false)
    }

    private fun showMessage(message: String) {
        messageText.text = message
        messageText.visibility = View.VISIBLE
    }

    private fun setPaying(paying: Boolean) {
        // Both buttons switch together, so only one order runs at a time.
        wechatButton.isEnabled = !paying
        alipayButton.isEnabled = !paying
    }
}
