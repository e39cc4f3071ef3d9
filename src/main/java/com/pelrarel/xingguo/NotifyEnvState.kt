/*
 * Reports the current env state at once, without waiting for it.
 */
package com.pelrarel.xingguo

// 直接把当前环境状态回调出去
internal suspend fun notifyEnvState(cb: (PhoneAuthManager.EnvState) -> Unit) {
    cb(PhoneAuthManager.envState)
}
