/*
 * Keeps one WeChat OpenSDK API and the pending login or bind callback in process-wide volatile
 * fields, because WeChat's answer arrives later through WXEntryActivity rather than as a return
 * value. login stores the login callback, clears the bind callback and sends the auth request.
 * continueWithCode then exchanges the returned code with the backend. It either passes the account
 * to a bind callback or signs in to the backend through signInWithPlatform. Its network work must
 * run off the main thread, and it invokes its callbacks on Dispatchers.Main.
 */
package com.pelrarel.xingguo

import android.app.Activity
import android.content.Context
import android.util.Log

import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 微信登录与绑定。授权请求经微信 OpenSDK 发给微信，微信的回复到 WXEntryActivity，
 * 它用授权码调用 [continueWithCode]：后端用授权码换取微信账号，绑定时交给绑定回调，登录时再登录后端。
 */
object WechatLoginManager {

    private const val TAG = "WechatLoginManager"
    private const val APP_ID = "YOUR_WECHAT_APP_ID"

    /** 微信 API：登录页 init 或首次绑定时创建并注册，之后一直沿用。 */
    @Volatile var api: IWXAPI? = null
    /**
     * Application context for backend calls and sign-in. login refreshes it, so it is set even
     * when init returned early.
     */
    @Volatile var appContext: Context? = null
    /** 为 true 时，微信的授权回复属于绑定流程（交给 bindCallback），否则属于登录流程（loginCallback）。 */
    @Volatile var isBinding = false
    /**
     * Only one flow is held at a time: login clears bindCallback, and a later login replaces
     * loginCallback.
     */
    @Volatile var bindCallback: BindCallback? = null
    @Volatile var loginCallback: LoginCallback? = null

    /** 微信绑定结果：微信账号的 open_id、昵称、access_token、过期时刻（后端给出的 expires_at）与头像。 */
    interface BindCallback {
        fun onSuccess(openId: String, nickname: String, accessToken: String, expireTime: String, avatar: String)
        fun onFail(message: String)
    }

    fun init(context: Context) {
        // Later calls return at once, so the first application context and registration stay in
        // use.
        if (api != null) return
        appContext = context.applicationContext
        val wxApi = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
        api = wxApi
        wxApi.registerApp(APP_ID)
    }

    /**
     * False until init has run, because api is null before then.
     */
    fun isWechatInstalled(): Boolean = api?.isWXAppInstalled == true

    /** 已安装的微信是否支持授权登录（OpenID）。 */
    fun isSupported(): Boolean = (api?.wxAppSupportAPI ?: 0) >= Build.OPENID_SUPPORTED_SDK_INT

    /** 发起微信授权登录；微信的回复经 WXEntryActivity 回到 callback。 */
    fun login(activity: Activity, callback: LoginCallback) {
        appContext = activity.applicationContext
        loginCallback = callback
        bindCallback = null
        // Resetting isBinding routes WeChat's reply to the login callback.
        isBinding = false
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // The state is a random 32-character hex string: a UUID with its four dashes removed.
        req.state = UUID.randomUUID().toString().replace("-", "")
        // A false sendReq and a null api, when init never ran, both count as failure. The callback
        // is cleared so no later reply reports to this login.
        if (api?.sendReq(req) != true) {
            loginCallback = null
            callback.onFailed("发起微信授权请求失败")
        }
    }

    /**
     * 用微信授权码继续：后端换取微信账号（open_id、access_token、expires_at、nickname、avatar）。
     * [bind] 不为 null 时是绑定流程，账号交给它；否则用该账号登录后端并回调 loginCallback。
     * 含网络请求，须在后台协程调用；回调在主线程。
     */
    suspend fun continueWithCode(code: String, bind: BindCallback? = null) {
        if (bind != null) {
            // runCatching turns a failed exchange into a value, so success and failure are both
            // delivered on the main thread in one place.
            val result = runCatching { exchangeCode(code) }
            withContext(Dispatchers.Main) {
                result.onSuccess {
                    // optString turns missing fields into empty strings; for example, no avatar
                    // gives avatar = "".
                    bind.onSuccess(
                        it.optString("open_id"),
                        it.optString("nickname"),
                        it.optString("access_token"),
                        it.optString("expires_at"),
                        it.optString("avatar"),
                    )
                }.onFailure {
                    Log.e(TAG, "微信绑定失败", it)
                    bind.onFail(failureMessage(it, "微信绑定失败"))
                }
            }
            // A bind never continues into backend login.
            return
        }
        // The callback is captured before the network calls, so the result goes to the login that
        // was current at that moment even if loginCallback changes meanwhile.
        val callback = loginCallback
        val result = runCatching {
            val account = exchangeCode(code)
            // Without appContext this throws IllegalStateException with this message, which is
            // reported through onFailed via failureMessage.
            val context = checkNotNull(appContext) { "微信登录未初始化" }
            signInWithPlatform(context, "wechat", account.optString("open_id"), account.optString("access_token"))
        }
        withContext(Dispatchers.Main) {
            // A null callback, for example after a failed sendReq, means the result is dropped.
            result.onSuccess { callback?.onSuccess(it) }
                .onFailure {
                    Log.e(TAG, "微信登录失败", it)
                    callback?.onFailed(failureMessage(it, "微信登录失败"))
                }
        }
    }

    /** 后端用授权码向微信换取账号信息。 */
    private fun exchangeCode(code: String): JSONObject =
        ServerApi.call(appContext, "/api_v2/auth/wechat/oauth", JSONObject().put("code", code))
}
