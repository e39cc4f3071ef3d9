/*
 * Ignores token success during prefetch. On failure, a JSON code equal to CODE_SECRET_INVALID
 * drops the cached secret and clears sdkInited. Unparseable input gives an empty code and changes
 * nothing.
 */
package com.pelrarel.xingguo

import com.mobile.auth.gatewayauth.TokenResultListener
import org.json.JSONObject

/** 预取用监听器；600017 清空 secret 缓存并重置 sdkInited */
internal class PrefetchTokenListener : TokenResultListener {
    override fun onTokenSuccess(ret: String) {}
    override fun onTokenFailed(ret: String) {
        val code = runCatching { JSONObject(ret).optString("code") }.getOrDefault("")
        if (code == PhoneAuthManager.CODE_SECRET_INVALID) {
            PhoneAuthManager.cachedSecret = null
            PhoneAuthManager.sdkInited    = false
        }
    }
}
