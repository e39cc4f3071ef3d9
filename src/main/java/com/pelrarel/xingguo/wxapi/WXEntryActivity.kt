/*
 * Receives WeChat OpenSDK callbacks and routes them to the app's login, bind and payment helpers.
 * onCreate and onNewIntent hand the intent to IWXAPI.handleIntent, which calls back onReq or
 * onResp on this activity. onResp reads state shared on WechatLoginManager: while isBinding is
 * true, results go to the pending bindCallback, otherwise to loginCallback or to continueWithCode
 * for the login flow. Payment responses are forwarded to WechatPayHelper, and the activity
 * finishes after a response is handled.
 */
package com.pelrarel.xingguo.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.pelrarel.xingguo.ContextWrapperHelper
import com.pelrarel.xingguo.WechatLoginManager
import com.pelrarel.xingguo.WechatPayHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 微信登录与支付回调 Activity
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Stays null until onCreate creates it, which is why it is reached through safe calls.
     */
    private var wxApi: IWXAPI? = null

    /**
     * The base context is replaced by ContextWrapperHelper.wrap before onCreate, so everything the
     * activity reads from its base context goes through the wrapper.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapperHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // handleIntent parses the intent WeChat sent and calls back onReq or onResp on this
        // activity.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        try {
            // An exception from handleIntent is printed instead of propagating out of onCreate.
            wxApi?.handleIntent(intent, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest delivery before it is handled.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {
        // 记录微信向应用发起的请求
        Log.d("WXEntryActivity", "onReq: ${baseReq?.type}")
    }

    override fun onResp(baseResp: BaseResp?) {
        Log.d("WXEntryActivity", "onResp: ${baseResp?.type}")
        
        // 响应为空时按错误处理
        if (baseResp == null) {
            Log.e("WXEntryActivity", "baseResp is null!")
            // The flag and bindCallback are cleared before pending is invoked, so a bind request is
            // consumed once even if the call throws. Every branch below follows this order.
            if (WechatLoginManager.isBinding) {
                val pending = WechatLoginManager.bindCallback
                WechatLoginManager.isBinding = false
                WechatLoginManager.bindCallback = null
                pending?.onFail("响应为空")
            } else {
                WechatLoginManager.loginCallback?.onFailed("响应为空")
            }
            // The early return skips the finish at the end of onResp, so the activity closes here.
            finish()
            return
        }
        
        // 处理不同类型的响应
        when (baseResp.type) {
            // The casts rely on each command type having its own response class.
            ConstantsAPI.COMMAND_SENDAUTH -> {
                val resp = baseResp as SendAuth.Resp
                Log.d("WXEntryActivity", "微信授权响应 - errCode: ${resp.errCode}, errStr: ${resp.errStr}")
                
                // Each errCode branch first checks isBinding: bind mode reports to the pending
                // bindCallback, login mode to loginCallback or the login continuation.
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        // 授权成功 - 必须判断 code 是否为空
                        val code = resp.code
                        // A success result can still carry a null or empty code, which is reported
                        // as a failure instead of being exchanged.
                        if (code.isNullOrEmpty()) {
                            Log.e("WXEntryActivity", "微信登录成功但code为空")
                            if (WechatLoginManager.isBinding) {
                                val pending = WechatLoginManager.bindCallback
                                WechatLoginManager.isBinding = false
                                WechatLoginManager.bindCallback = null
                                pending?.onFail("授权码获取失败")
                            } else {
                                WechatLoginManager.loginCallback?.onFailed("授权码获取失败")
                            }
                        } else {
                            Log.d("WXEntryActivity", "微信登录成功")
                            Log.d("WeChatLoginManager", "获取到授权码, isBindMode=${WechatLoginManager.isBinding}")
                            // 检查是否是绑定模式（微信授权绑定）
                            if (WechatLoginManager.isBinding) {
                                // 绑定模式：在后台协程中用 code 换取微信账号，再通过回调返回
                                val pending = WechatLoginManager.bindCallback
                                WechatLoginManager.isBinding = false
                                WechatLoginManager.bindCallback = null
                                // With no bindCallback set, the code is dropped: no coroutine
                                // starts and the login path is not tried either.
                                if (pending != null) {
                                    // The exchange runs on Dispatchers.IO in a scope not tied to
                                    // this activity, so it keeps running after finish() below.
                                    CoroutineScope(Dispatchers.IO).launch {
                                        WechatLoginManager.continueWithCode(code, pending)
                                    }
                                }
                            } else {
                                // 登录模式：在后台协程中用 code 继续登录
                                CoroutineScope(Dispatchers.IO).launch { WechatLoginManager.continueWithCode(code) }
                            }
                        }
                    }
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        // 用户拒绝授权
                        Log.d("WXEntryActivity", "用户拒绝微信登录")
                        if (WechatLoginManager.isBinding) {
                            val pending = WechatLoginManager.bindCallback
                            WechatLoginManager.isBinding = false
                            WechatLoginManager.bindCallback = null
                            pending?.onFail("用户拒绝授权")
                        } else {
                            WechatLoginManager.loginCallback?.onFailed("用户拒绝授权")
                        }
                    }
                    // In login mode cancellation calls onCancelled rather than onFailed; in bind
                    // mode it is reported as a failure, just like a denial.
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        // 用户取消
                        Log.d("WXEntryActivity", "用户取消微信登录")
                        if (WechatLoginManager.isBinding) {
                            val pending = WechatLoginManager.bindCallback
                            WechatLoginManager.isBinding = false
                            WechatLoginManager.bindCallback = null
                            pending?.onFail("用户取消微信授权")
                        } else {
                            WechatLoginManager.loginCallback?.onCancelled()
                        }
                    }
                    else -> {
                        // 其他错误
                        Log.d("WXEntryActivity", "微信登陆？")
                        Log.e("WXEntryActivity", "微信登录失败 - errCode: ${resp.errCode}, errStr: ${resp.errStr}")
                        // For example, errCode -1 with a null errStr yields 登录失败 [-1]: null, since
                        // Kotlin string templates print null literally.
                        val errorMsg = "登录失败 [${resp.errCode}]: ${resp.errStr}"
                        if (WechatLoginManager.isBinding) {
                            val pending = WechatLoginManager.bindCallback
                            WechatLoginManager.isBinding = false
                            WechatLoginManager.bindCallback = null
                            pending?.onFail(errorMsg)
                        } else {
                            WechatLoginManager.loginCallback?.onFailed(errorMsg)
                        }
                    }
                }
            }
            // Payments arriving here go only to WechatPayHelper.handlePayResult; unlike
            // WXPayEntryActivity, no pending result is saved, no broadcast is sent and
            // MainActivity is not started.
            ConstantsAPI.COMMAND_PAY_BY_WX -> {
                // 微信支付回调
                val payResp = baseResp as PayResp
                Log.d("WXEntryActivity", "==================== 微信支付回调 ====================")
                Log.d("WXEntryActivity", "ErrCode: ${payResp.errCode}")
                Log.d("WXEntryActivity", "ErrStr: ${payResp.errStr}")
                Log.d("WXEntryActivity", "PrepayId: ${payResp.prepayId}")
                Log.d("WXEntryActivity", "ReturnKey: ${payResp.returnKey}")
                Log.d("WXEntryActivity", "====================================================")
                // 通过 WechatPayHelper 处理支付结果
                WechatPayHelper.handlePayResult(payResp.errCode, payResp.errStr, payResp.returnKey)
            }
            else -> {
                // Unrecognised types are only logged, and the activity still finishes below.
                Log.e("WXEntryActivity", "未知响应类型: ${baseResp.type}")
            }
        }
        
        // Reached after any branch above completes; coroutines launched above are not awaited.
        finish()
    }
}
