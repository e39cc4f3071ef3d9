/*
 * Records the preload outcome started by prefetchFlow. Success marks the environment READY and
 * failure marks it UNAVAILABLE, and both clear prefetchStarted.
 */
package com.pelrarel.xingguo

import android.util.Log
import com.mobile.auth.gatewayauth.PreLoginResultListener

/** 预取号结果：只更新环境状态并结束预取 */
internal class PrefetchResultListener : PreLoginResultListener {
    override fun onTokenSuccess(vendor: String) {
        Log.d("PhoneAuthManager", "预取号成功: $vendor")
        PhoneAuthManager.envState       = PhoneAuthManager.EnvState.READY
        PhoneAuthManager.prefetchStarted = false
    }
    override fun onTokenFailed(vendor: String, ret: String) {
        Log.w("PhoneAuthManager", "预取号失败: $vendor, $ret")
        PhoneAuthManager.envState       = PhoneAuthManager.EnvState.UNAVAILABLE
        PhoneAuthManager.prefetchStarted = false
    }
}
