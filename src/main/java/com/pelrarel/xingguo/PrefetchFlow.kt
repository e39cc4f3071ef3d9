/*
 * Warms up one-tap login by reusing or fetching the SDK secret, registering a fresh helper,
 * initialising it and preloading the login page with a 3000 ms limit. PrefetchResultListener then
 * records the outcome.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.util.Log
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper

/** 预取流程：拿 secret → 初始化 SDK → accelerateLoginPage 预取号，结果只改状态 */
internal suspend fun prefetchFlow(context: Context) {
    runCatching {
        val gen = PhoneAuthManager.authGeneration
        val secret = PhoneAuthManager.cachedSecret ?: PhoneAuthManager.fetchAuthSdkSecret(context).also {
            PhoneAuthManager.cachedSecret = it
        }
        // A flow started during the fetch bumped the generation, so this prefetch stops before
        // touching the helper.
        if (PhoneAuthManager.authGeneration != gen) {
            PhoneAuthManager.prefetchStarted = false
            return@prefetchFlow
        }
        val helper = PhoneNumberAuthHelper.getInstance(context.applicationContext, PrefetchTokenListener())
        PhoneAuthManager.helper = helper
        PhoneAuthManager.ensureSdkInited(helper, secret)
        helper.accelerateLoginPage(3000, PrefetchResultListener())
    }.onFailure {
        // 预取失败静默降级：标记不可用
        Log.w("PhoneAuthManager", "预取号初始化失败（静默兜底）", it)
        // Any exception above lands here and marks the environment unavailable.
        PhoneAuthManager.envState = PhoneAuthManager.EnvState.UNAVAILABLE
        PhoneAuthManager.prefetchStarted = false
    }
}
