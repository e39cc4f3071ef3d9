/*
 * Shares the steps after an order is placed between MainActivity's Flutter payment channel and
 * PaymentActivity. placeOrder wraps the server call and reports failures through a handler the
 * caller chooses. sendWechatPay hands a prepay order to WeChat, whose reply comes back later,
 * while alipay blocks on the IO pool for the Alipay result and maps it to a success or error map.
 * On the Flutter path, each outcome either answers flutterResult once or leaves it on MainActivity
 * to answer when WeChat replies.
 */
package com.pelrarel.xingguo

import android.app.Activity
import android.util.Log

import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 支付流程：服务端下单，再交给微信 / 支付宝 SDK。
 * MainActivity 的支付通道与支付页（PaymentActivity）共用这里的下单后步骤。
 */
object PaymentHelper {

    private const val TAG = "PaymentHelper"

    /**
     * 微信支付：下单 → 标记 MainActivity 等待结果 → 发送 PayReq。
     * 结果稍后经 WXPayEntryActivity 回到 MainActivity.handleWechatPayResult。
     */
    suspend fun startWechatPay(
        context: MainActivity,
        token: String,
        amount: Int,
        fruitAmount: Int,
        productId: String,
        flutterResult: MethodChannel.Result
    ) {
        // A failed order answers Flutter with orderFailure's map and stops here.
        val order = placeOrder("微信", { flutterResult.success(orderFailure(it)) }) {
            context.createPrepayOrder(token, amount, fruitAmount, productId)
        } ?: return
        // The waiting state is set before sendReq: WeChat's reply may arrive at any time after it.
        context.paymentResult = flutterResult
        context.isWaitingForWechatPay = true
        if (!sendWechatPay(order)) {
            // The waiting state is rolled back and Flutter is answered here, because a request
            // that was not sent gets no WeChat reply.
            context.paymentResult = null
            context.isWaitingForWechatPay = false
            flutterResult.success(mapOf("success" to false, "error" to "调起微信支付失败"))
        }
    }

    /** 支付宝支付：下单 → PayTask.payV2 → 结果映射后交给 Flutter。 */
    suspend fun startAlipay(
        context: MainActivity,
        token: String,
        amount: Int,
        fruitAmount: Int,
        productId: String,
        flutterResult: MethodChannel.Result
    ) {
        val order = placeOrder("支付宝", { flutterResult.success(orderFailure(it)) }) {
            context.createAlipayOrder(token, amount, fruitAmount, productId)
        } ?: return
        flutterResult.success(alipay(context, order))
    }

    /**
     * 保存订单号、清除上一次遗留的支付结果，并把 PayReq 交给微信。
     * 微信未安装、签名不符或拒绝请求时返回 false。
     */
    internal fun sendWechatPay(order: MainActivity.PrepayOrderInfo): Boolean {
        WechatPayHelper.saveOrderNo(order.orderNo)
        // Clearing after saving the new order number keeps PaymentActivity.onResume from picking
        // up a result left by an earlier payment.
        WechatPayHelper.clearPendingResult()
        val req = PayReq().apply {
            appId = order.appId
            partnerId = order.partnerId
            prepayId = order.prepayId
            packageValue = order.packageValue
            nonceStr = order.nonceStr
            timeStamp = order.timestamp
            sign = order.sign
        }
        val sent = WechatPayHelper.sendReq(req)
        Log.d(TAG, "微信 PayReq 已发送: $sent, orderNo=${order.orderNo}")
        return sent
    }

    /**
     * 在 IO 线程调起支付宝（payV2 会阻塞到支付结束），resultStatus 映射为：
     * 9000 成功 {success, order_no}；6001 取消；其余失败，error 取 memo。
     */
    internal suspend fun alipay(activity: Activity, order: AlipayOrder): Map<String, Any> {
        val result = withContext(Dispatchers.IO) { PayTask(activity).payV2(order.orderInfo, true) }
        // A missing resultStatus becomes "", which falls to the failure branch; for example,
        // status "4000" with an empty memo gives the error "支付失败 [4000]".
        val status = result["resultStatus"] ?: ""
        Log.d(TAG, "支付宝结果: resultStatus=$status, memo=${result["memo"]}")
        return when (status) {
            "9000" -> mapOf("success" to true, "order_no" to order.orderNo)
            "6001" -> mapOf("success" to false, "error" to "支付已取消")
            else -> mapOf("success" to false, "error" to (result["memo"]?.takeIf { it.isNotEmpty() } ?: "支付失败 [$status]"))
        }
    }

    /** 下单；失败（服务端拒绝或网络错误）时记日志、交给 onFailure 并返回 null。 */
    internal suspend fun <T> placeOrder(label: String, onFailure: (Exception) -> Unit, order: suspend () -> T): T? =
        try {
            order()
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than reported, so a cancelled caller scope never
            // triggers onFailure.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "${label}下单失败: ${e.message}")
            // onFailure runs on the caller's dispatcher, after any withContext inside order has
            // returned.
            onFailure(e)
            null
        }

    /** 下单失败：服务端拒绝时用它的说明，网络等错误给出通用说明。 */
    internal fun orderFailure(e: Exception): Map<String, Any> = mapOf(
        "success" to false,
        "error" to ((e as? ServerApi.ApiException)?.message ?: "下单失败，请检查网络后重试")
    )
}
