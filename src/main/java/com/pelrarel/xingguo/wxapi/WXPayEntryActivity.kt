/*
 * Receives WeChat payment responses through IWXAPI.handleIntent and reports each PayResp three
 * ways: as a pending result saved with the order number WechatPayHelper holds, as a local
 * broadcast, and through WechatPayHelper.handlePayResult. A null response, a non-payment type, an
 * exception from handleIntent in onCreate and a handled payment all end in returnToMainActivity,
 * which brings MainActivity forward and closes this activity.
 */
package com.pelrarel.xingguo.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.pelrarel.xingguo.MainActivity
import com.pelrarel.xingguo.WechatPayHelper
import com.pelrarel.xingguo.ContextWrapperHelper

/**
 * 微信支付回调 Activity
 * 
 * 微信支付完成后会回调此 Activity，包含支付结果。
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Null until onCreate; onNewIntent reaches it through a safe call.
     */
    private var wxApi: IWXAPI? = null

    companion object {
        /**
         * Action and extra keys of the local pay-result broadcast; a receiver must read the result
         * with these same strings.
         */
        const val ACTION_PAY_RESULT = "com.pelrarel.xingguo.WECHAT_PAY_RESULT"
        const val EXTRA_ERR_CODE = "err_code"
        const val EXTRA_ERR_STR = "err_str"
        const val EXTRA_TRANSACTION_ID = "transaction_id"
    }

    /**
     * 显式启动 MainActivity 并返回应用
     */
    private fun returnToMainActivity() {
        Log.d("WXPayEntryActivity", "显式启动 MainActivity，返回应用")
        val intent = Intent(this, MainActivity::class.java)
        // With CLEAR_TOP, activities above an existing MainActivity in the task are removed, and
        // SINGLE_TOP lets that instance receive the intent in onNewIntent instead of being
        // recreated.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        // Closing this activity after starting MainActivity keeps it off the back stack.
        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapperHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("WXPayEntryActivity", "onCreate")
        
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        try {
            wxApi?.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e("WXPayEntryActivity", "handleIntent error: ${e.message}", e)
            // 异常情况下也尝试返回应用
            returnToMainActivity()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d("WXPayEntryActivity", "onNewIntent")
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {
        // 微信请求回调
        Log.d("WXPayEntryActivity", "onReq: ${baseReq?.type}")
    }

    override fun onResp(baseResp: BaseResp?) {
        Log.d("WXPayEntryActivity", "onResp: ${baseResp?.type}")
        
        // A null response has no result to save or broadcast, so the user is only sent back to the
        // app.
        if (baseResp == null) {
            Log.e("WXPayEntryActivity", "baseResp is null!")
            returnToMainActivity()
            return
        }

        // 处理支付回调
        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val payResp = baseResp as PayResp
            Log.d("WXPayEntryActivity", "==================== 微信支付回调 ====================")
            Log.d("WXPayEntryActivity", "ErrCode: ${payResp.errCode}")
            Log.d("WXPayEntryActivity", "ErrStr: ${payResp.errStr}")
            Log.d("WXPayEntryActivity", "PrepayId: ${payResp.prepayId}")
            Log.d("WXPayEntryActivity", "ReturnKey: ${payResp.returnKey}")
            Log.d("WXPayEntryActivity", "ExtData: ${payResp.extData}")
            Log.d("WXPayEntryActivity", "====================================================")
            
            // 先保存支付结果，以便之后恢复
            val savedOrderNo = WechatPayHelper.getSavedOrderNo()
            WechatPayHelper.savePendingResult(
                payResp.errCode,
                payResp.errStr,
                payResp.returnKey,
                savedOrderNo
            )
            
            // 发送本地广播通知 MainActivity
            val intent = Intent(ACTION_PAY_RESULT).apply {
                // errCode is put as an Int extra, so a receiver has to read it with getIntExtra.
                putExtra(EXTRA_ERR_CODE, payResp.errCode)
                putExtra(EXTRA_ERR_STR, payResp.errStr)
                // returnKey travels under the EXTRA_TRANSACTION_ID key.
                putExtra(EXTRA_TRANSACTION_ID, payResp.returnKey)
            }
            // LocalBroadcastManager delivers only to receivers registered within this app's
            // process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            Log.d("WXPayEntryActivity", "本地广播已发送")
            
            // 同时通过 WechatPayHelper 处理回调
            WechatPayHelper.handlePayResult(
                payResp.errCode,
                payResp.errStr,
                payResp.returnKey
            )
        } else {
            // Non-payment types skip all three reports but still return to MainActivity below.
            Log.e("WXPayEntryActivity", "未知响应类型: ${baseResp.type}")
        }
        
        // 回调处理完成后，显式启动 MainActivity 返回应用
        // 使用 SINGLE_TOP 确保不会创建多个 MainActivity 实例
        returnToMainActivity()
    }
}
