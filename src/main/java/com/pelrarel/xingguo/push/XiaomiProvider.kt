/*
 * Implements PushProvider over MiPush: register calls failure on an empty app key or when
 * shouldUseMIUIPush is false, otherwise starts registration and passes an already cached,
 * non-empty regId straight to token.
 */
package com.pelrarel.xingguo.push

import android.content.Context
import com.xiaomi.mipush.sdk.MiPushClient

class XiaomiProvider : PushProvider {
    override val name: String = "xiaomi"
    override val appId: String = "YOUR_XIAOMI_APP_ID"
    private val appKey: String
        get() = "YOUR_XIAOMI_APP_KEY"

    override fun register(context: Context, token: (String) -> Unit, failure: () -> Unit) {
        if (appKey.isEmpty() || !MiPushClient.shouldUseMIUIPush(context)) {
            failure()
            return
        }
        MiPushClient.registerPush(context, appId, appKey)
        // regId 可能尚未就绪，此时由接收器在注册结果中保存
        MiPushClient.getRegId(context)?.takeIf { it.isNotEmpty() }?.let(token)
    }
}
