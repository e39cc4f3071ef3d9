/*
 * Wraps the QQ SDK for login and account binding. init creates one Tencent instance, and login
 * stores a LoginUiListener in uiListener before starting authorization, so the activity's result
 * handler can route QQ's reply to it. Both listeners first check that the reply is a JSON object
 * with non-empty openid and access_token. The login listener then signs in to the backend on the
 * IO pool and reports on the main thread, while the bind listener reports the credentials
 * directly.
 */
package com.pelrarel.xingguo

import android.app.Activity
import android.content.Context
import android.util.Log

import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * QQ 登录与绑定。QQ 的授权结果经 Activity.onActivityResult → Tencent.onActivityResultData(..., uiListener)
 * 回到这里：登录时用 openid / access_token 登录后端；绑定时把授权信息交给调用方。
 */
object QQLoginManager {

    private const val TAG = "QQLoginManager"
    private const val APP_ID = "YOUR_QQ_APP_ID"
    private const val FILE_PROVIDER = "com.pelrarel.xingguo.fileprovider"

    /** QQ SDK 实例：登录页 init 或首次绑定时创建，之后一直沿用。 */
    @Volatile var tencent: Tencent? = null
    /**
     * Holds the application context from the first init; later init calls leave it unchanged.
     */
    @Volatile var appContext: Context? = null
    /** 正在等待 QQ 授权结果的监听；onActivityResult 把结果交给它。 */
    @Volatile var uiListener: IUiListener? = null

    /** QQ 绑定结果。expireTime 为 access_token 的过期时刻（Unix 秒）。 */
    interface BindCallback {
        fun onSuccess(openId: String, nickname: String, accessToken: String, expireTime: String)
        fun onFail(message: String)
    }

    /** 绑定用的授权监听：授权信息直接交给 callback，不登录后端。昵称 QQ 授权结果里没有时为空串。 */
    class BindUiListener(private val callback: BindCallback) : IUiListener {
        override fun onComplete(response: Any?) {
            val json = credentials(response)
            if (json == null) {
                callback.onFail("QQ授权信息不完整")
                return
            }
            // expires_in is added to the current time in seconds; for example, now 1000 and
            // expires_in 7200 give "8200". A missing expires_in gives the current time itself.
            val expiresAt = System.currentTimeMillis() / 1000 + json.optLong("expires_in")
            callback.onSuccess(
                json.optString("openid"),
                json.optString("nickname"),
                json.optString("access_token"),
                expiresAt.toString(),
            )
        }

        override fun onError(error: UiError?) {
            Log.e(TAG, "QQ绑定授权失败: $error")
            callback.onFail(errorText("QQ授权失败", error))
        }

        override fun onCancel() {
            callback.onFail("用户取消QQ授权")
        }

        /**
         * Warnings are only logged; the callback is not called.
         */
        override fun onWarning(code: Int) {
            Log.w(TAG, "QQ授权警告: $code")
        }
    }

    /** 登录用的授权监听：拿到 openid / access_token 后在后台登录后端，结果回到主线程。 */
    private class LoginUiListener(private val context: Context, private val callback: LoginCallback) : IUiListener {
        override fun onComplete(response: Any?) {
            val json = credentials(response)
            if (json == null) {
                callback.onFailed("QQ授权信息不完整")
                return
            }
            val openId = json.optString("openid")
            val accessToken = json.optString("access_token")
            // The coroutine belongs to no lifecycle, so the sign-in finishes and the callback runs
            // even if the starting page is gone.
            CoroutineScope(Dispatchers.IO).launch {
                // runCatching collects any failure, network or backend, and failureMessage turns
                // it into the text shown.
                val result = runCatching { signInWithPlatform(context, "qq", openId, accessToken) }
                withContext(Dispatchers.Main) {
                    result.onSuccess { callback.onSuccess(it) }
                        .onFailure {
                            Log.e(TAG, "QQ登录失败", it)
                            callback.onFailed(failureMessage(it, "QQ登录失败"))
                        }
                }
            }
        }

        override fun onError(error: UiError?) {
            Log.e(TAG, "QQ登录授权失败: $error")
            callback.onFailed(errorText("QQ登录失败", error))
        }

        override fun onCancel() {
            callback.onCancelled()
        }

        override fun onWarning(code: Int) {
            Log.w(TAG, "QQ授权警告: $code")
        }
    }

    fun init(activity: Activity) {
        // Returns early once the instance exists, so the first activity's context and instance are
        // kept.
        if (tencent != null) return
        appContext = activity.applicationContext
        tencent = Tencent.createInstance(APP_ID, activity.applicationContext, FILE_PROVIDER)
    }

    /**
     * False while the SDK is not initialised.
     */
    fun isQQInstalled(context: Context): Boolean = tencent?.isQQInstalled(context) == true

    /** 拉起 QQ 授权登录；结果经 uiListener 回到 callback。 */
    fun login(activity: Activity, callback: LoginCallback) {
        val sdk = tencent
        if (sdk == null) {
            callback.onFailed("QQ登录未初始化")
            return
        }
        val listener = LoginUiListener(activity.applicationContext, callback)
        // Replaces any earlier listener, so only the latest login receives QQ's reply.
        uiListener = listener
        sdk.login(activity, "all", listener)
    }

    /** QQ 授权结果里 openid 与 access_token 都在时返回该结果，否则 null。 */
    private fun credentials(response: Any?): JSONObject? {
        val json = response as? JSONObject ?: return null
        // optString gives "" for a missing key, so absent and empty values are both rejected.
        return if (json.optString("openid").isEmpty() || json.optString("access_token").isEmpty()) null else json
    }

    /**
     * Example: prefix "QQ授权失败" with errorMessage "x" gives "QQ授权失败: x"; a null or empty message
     * gives the prefix alone.
     */
    private fun errorText(prefix: String, error: UiError?): String =
        error?.errorMessage.takeUnless { it.isNullOrEmpty() }?.let { "$prefix: $it" } ?: prefix
}
