package com.pelrarel.xingguo

import android.app.Activity
import android.util.Log
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import java.lang.ref.WeakReference
import org.json.JSONObject

/** 发起一键登录：取 secret + 初始化 + 配置授权页 + getLoginToken */
internal suspend fun startAuthFlow(
    activity: Activity,
    onError: (String) -> Unit,
    isBind: Boolean,
    onSwitch: () -> Unit,
    onWechat: () -> Unit,
    onQQ: () -> Unit,
    onToken: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // 新一轮流程：代次 +1（使进行中的预取结果作废）、记录流程所属 Activity。
    val generation = ++PhoneAuthManager.authGeneration
    // Held weakly so a finished Activity is not kept alive by the manager.
    PhoneAuthManager.flowOwner = WeakReference(activity)
    val secret = try {
        // 缓存可用直接用；600017 时缓存会被清空，下次重取
        // A failed fetch reports through onError and returns before any SDK setup.
        PhoneAuthManager.cachedSecret ?: PhoneAuthManager.fetchAuthSdkSecret(activity).also { PhoneAuthManager.cachedSecret = it }
    } catch (e: Throwable) {
        onError(e.message ?: "获取登录配置失败")
        return
    }
    // A newer flow started during the fetch owns the helper now; this one stops silently.
    if (generation != PhoneAuthManager.authGeneration) return
    try {
        val listener = StartAuthTokenListener(activity, onToken, onError, onCancel)
        // The listener passed here receives the getLoginToken results below.
        val helper = PhoneNumberAuthHelper.getInstance(activity.applicationContext, listener)
        PhoneAuthManager.helper = helper
        PhoneAuthManager.ensureSdkInited(helper, secret)
        // 点击事件埋点："700002" 为点击登录按钮
        helper.setUIClickListener { code, _, json ->
            if (code == "700002") {
                // Unparseable click data counts as unchecked.
                val isChecked = runCatching { JSONObject(json).optBoolean("isChecked") }.getOrDefault(false)
                Analytics.track(
                    JSONObject().put("is_checked", isChecked).put("source", "pns"),
                    activity.applicationContext, "login_onetap_click"
                )
            }
        }
        // 配置授权页 UI
        PhoneAuthManager.configureAuthPage(activity, helper, isBind, onSwitch, onWechat, onQQ)
        // Start only after init and page configuration; the SDK waits up to 15000 ms for the
        // token.
        helper.getLoginToken(activity, 15000)
    } catch (e: Throwable) {
        Log.e("PhoneAuthManager", "SDK 初始化失败", e)
        onError(e.message ?: "一键登录初始化失败")
    }
}
