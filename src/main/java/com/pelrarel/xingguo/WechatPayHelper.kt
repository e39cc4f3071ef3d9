/*
 * Keeps the WeChat pay API and a SharedPreferences file holding the current order number and the
 * last pay result. Both are reached through the application context that init sets. saveOrderNo
 * stores the order number. When WeChat answers, handlePayResult copies that number beside the
 * error code, error string and transaction ID, and the four keys stay until clearPendingResult.
 * Before init, prefs() is null, so the writes do nothing and the reads return null or false.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付：持有微信 OpenSDK 的 API，保存当前订单号，并保存微信的支付结果。
 *
 * 支付结果先存入偏好文件，再由 MainActivity（广播或 onResume）交给 Flutter；
 * MainActivity.handleWechatPayResult 清除它，所以结果只交出一次。
 */
object WechatPayHelper {

    private const val TAG = "WechatPayHelper"
    private const val APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * KEY_ORDER_NO holds the order being paid, while the pending_ keys hold one delivered result
     * and are written and removed together.
     */
    private const val KEY_ORDER_NO = "order_no"
    private const val KEY_ERR_CODE = "pending_err_code"
    private const val KEY_ERR_STR = "pending_err_str"
    private const val KEY_TRANSACTION_ID = "pending_transaction_id"
    private const val KEY_PENDING_ORDER_NO = "pending_order_no"

    @Volatile private var api: IWXAPI? = null
    @Volatile private var appContext: Context? = null

    /** 创建并注册微信 API；每个使用它的页面在 onCreate 调用，API 绑定当前的 Application。 */
    fun init(context: Context) {
        // Each call replaces the API, unlike WechatLoginManager.init, which keeps the first one.
        val app = context.applicationContext
        appContext = app
        val wxApi = WXAPIFactory.createWXAPI(app, APP_ID, true)
        api = wxApi
        // Registration fails (false) while WeChat is missing; sendReq does not depend on it.
        Log.d(TAG, "registerApp: ${wxApi.registerApp(APP_ID)}")
    }

    /** 已安装且签名是微信官方签名时为 true。 */
    fun isWXAppInstalled(): Boolean = api?.isWXAppInstalled == true

    /** 把支付请求交给微信；微信未安装、缺少支付入口或参数不全时为 false。 */
    fun sendReq(req: PayReq): Boolean = api?.sendReq(req) == true

    fun saveOrderNo(orderNo: String) {
        // A new order number overwrites the previous one, and a result already saved keeps its own
        // copy.
        prefs()?.edit()?.putString(KEY_ORDER_NO, orderNo)?.apply()
    }

    fun getSavedOrderNo(): String? = prefs()?.getString(KEY_ORDER_NO, null)

    fun savePendingResult(errCode: Int, errStr: String?, transactionId: String?, orderNo: String?) {
        // putString with null removes that key in SharedPreferences, so a null errStr or
        // transactionId reads back as null.
        prefs()?.edit()
            ?.putInt(KEY_ERR_CODE, errCode)
            ?.putString(KEY_ERR_STR, errStr)
            ?.putString(KEY_TRANSACTION_ID, transactionId)
            ?.putString(KEY_PENDING_ORDER_NO, orderNo)
            ?.apply()
    }

    /**
     * The error code key alone marks a pending result, because each save writes it and
     * clearPendingResult removes it.
     */
    fun hasPendingResult(): Boolean = prefs()?.contains(KEY_ERR_CODE) == true

    /** 保存的支付结果：errCode (Int)、errStr、transactionId、orderNo；没有时为 null。 */
    fun getPendingResult(): Map<String, Any?>? {
        val p = prefs() ?: return null
        // After clearPendingResult this returns null, not a map of nulls.
        if (!p.contains(KEY_ERR_CODE)) return null
        return mapOf(
            "errCode" to p.getInt(KEY_ERR_CODE, -1),
            "errStr" to p.getString(KEY_ERR_STR, null),
            "transactionId" to p.getString(KEY_TRANSACTION_ID, null),
            "orderNo" to p.getString(KEY_PENDING_ORDER_NO, null)
        )
    }

    fun clearPendingResult() {
        prefs()?.edit()
            ?.remove(KEY_ERR_CODE)
            ?.remove(KEY_ERR_STR)
            ?.remove(KEY_TRANSACTION_ID)
            ?.remove(KEY_PENDING_ORDER_NO)
            ?.apply()
    }

    /**
     * 微信的支付回复：保存为待处理结果，MainActivity.onResume 发现后交给 Flutter。
     * WXPayEntryActivity 另外发本地广播，广播先到时 handleWechatPayResult 清除这份结果，
     * 之后 onResume 不再交出（isWaitingForWechatPay 已为 false）。
     */
    fun handlePayResult(errCode: Int, errStr: String?, transactionId: String?) {
        Log.d(TAG, "handlePayResult errCode=$errCode")
        // The order number comes from the most recent saveOrderNo, or is null if none was saved.
        savePendingResult(errCode, errStr, transactionId, getSavedOrderNo())
    }

    /**
     * The name goes through preferencesName, so test and production keep separate order numbers
     * and results.
     */
    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences(ServerApi.preferencesName("wechat_pay"), Context.MODE_PRIVATE)
}
