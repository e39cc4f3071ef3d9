/*
 * Waits for the shared env state to leave UNKNOWN, or times out, then reports it.
 */
package com.pelrarel.xingguo

import kotlinx.coroutines.delay

// 每 100ms 轮询一次，状态不再是 UNKNOWN 或超时后回调
internal suspend fun awaitEnvStateWithTimeout(timeoutMs: Long, cb: (PhoneAuthManager.EnvState) -> Unit) {
    var waited = 0L
    while (PhoneAuthManager.envState == PhoneAuthManager.EnvState.UNKNOWN && waited < timeoutMs) {
        delay(100)
        // Counts 100 ms steps, so a 250 ms timeout waits 300 ms.
        waited += 100
    }
    cb(PhoneAuthManager.envState)
}
