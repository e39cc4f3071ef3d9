/*
 * Forwards WXPayEntryActivity's broadcast to the MainActivity it was built with, reading the error
 * code (-1 when absent), the error string and the transaction ID from the intent. While
 * isWaitingForWechatPay is false the broadcast is dropped, and any saved pending result is left
 * untouched.
 */
package com.pelrarel.xingguo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.pelrarel.xingguo.wxapi.WXPayEntryActivity

/**
 * 接收 WXPayEntryActivity 的本地广播，把微信支付结果交给 MainActivity。
 *
 * 只在 MainActivity 自己发起的微信支付等待结果时转交；支付页（PaymentActivity）发起的支付由支付页自己接收。
 */
class WechatPayReceiver(private val activity: MainActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        if (!activity.isWaitingForWechatPay) {
            Log.d("WechatPayReceiver", "MainActivity 未在等待微信支付结果，忽略广播")
            return
        }
        activity.handleWechatPayResult(
            intent.getIntExtra(WXPayEntryActivity.EXTRA_ERR_CODE, -1),
            intent.getStringExtra(WXPayEntryActivity.EXTRA_ERR_STR),
            intent.getStringExtra(WXPayEntryActivity.EXTRA_TRANSACTION_ID)
        )
    }
}
