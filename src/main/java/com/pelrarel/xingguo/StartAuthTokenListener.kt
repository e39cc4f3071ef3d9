/*
 * Handles results of the one-tap login token request. Success either tracks that the auth page was
 * shown or extracts the login token. Failure is tracked, may invalidate the cached secret, closes
 * the login page and routes to onCancel or onError. Every user-facing callback is posted to the
 * activity's UI thread.
 */
package com.pelrarel.xingguo

import android.app.Activity
import android.util.Log
import com.mobile.auth.gatewayauth.TokenResultListener
import org.json.JSONObject

/** 一键登录取号结果监听：埋点并把结果转回 UI 线程回调 */
internal class StartAuthTokenListener(
    private val activity: Activity,
    private val onToken: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onCancel: () -> Unit,
) : TokenResultListener {

    override fun onTokenSuccess(ret: String) {
        val code = runCatching { JSONObject(ret).optString("code") }.getOrDefault("")
        // ret 可能含登录 token，只记录结果码
        Log.d("PhoneAuthManager", "onTokenSuccess: $code")
        // Other success codes are only logged; unparseable JSON gives an empty code and falls
        // through the same way.
        when (code) {
            PhoneAuthManager.CODE_START_AUTHPAGE_SUCCESS -> {
                // SDK 原生授权页已弹出
                Analytics.track(
                    JSONObject().put("page", "pns"),
                    activity.applicationContext, "login_auth_page_show"
                )
            }
            PhoneAuthManager.CODE_GET_TOKEN_SUCCESS -> {
                // 取号成功：取 token 交给 onToken
                Analytics.track(
                    JSONObject(),
                    activity.applicationContext, "login_onetap_token"
                )
                // A missing token field or unreadable JSON yields an empty string, which takes the
                // error branch below.
                val loginToken = runCatching { JSONObject(ret).optString("token") }.getOrDefault("")
                if (loginToken.isNotEmpty()) {
                    activity.runOnUiThread { onToken(loginToken) }
                } else {
                    // 成功却无 token：先关授权页，再报错
                    PhoneAuthManager.helper?.quitLoginPage()
                    activity.runOnUiThread { onError("取号失败：空 token") }
                }
            }
        }
    }

    override fun onTokenFailed(ret: String) {
        Log.w("PhoneAuthManager", "onTokenFailed: $ret")
        val code = runCatching { JSONObject(ret).optString("code") }.getOrDefault("")
        val msg = runCatching { JSONObject(ret).optString("msg") }.getOrDefault("")
        Analytics.track(
            JSONObject().put("code", code).put("msg", msg),
            activity.applicationContext, "login_onetap_fail"
        )
        // This is the same secret reset PrefetchTokenListener does, so the next startAuthFlow
        // fetches a fresh secret instead of reusing the cache.
        if (code == PhoneAuthManager.CODE_SECRET_INVALID) {
            PhoneAuthManager.cachedSecret = null
            PhoneAuthManager.sdkInited    = false
        }
        // The page is closed for every failure code, user cancel included, before the callback is
        // posted.
        PhoneAuthManager.helper?.quitLoginPage()
        activity.runOnUiThread {
            when (code) {
                // Only the cancel code goes to onCancel. Every other code, an empty one included,
                // reaches onError with the code in its message.
                PhoneAuthManager.CODE_USER_CANCEL -> onCancel()
                else     -> onError("一键登录失败($code)")
            }
        }
    }
}
