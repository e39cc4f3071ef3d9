/*
 * Turns the ad SDK start outcome into one call of the (success, message, code) callback: success
 * reports code 0, and failure passes on the SDK's code and message.
 */
package com.pelrarel.xingguo

import android.util.Log
import com.bytedance.sdk.openadsdk.TTAdSdk

/** 广告SDK启动结果 → initAdSDK 的回调（成功 / 失败码） */
class AdSdkStartCallback(
    private val callback: (Boolean, String, Int) -> Unit,
) : TTAdSdk.Callback {
    override fun success() {
        Log.d("RewardVideoManager", "✅ 广告SDK启动成功")
        callback(true, "SDK初始化成功", 0)
    }

    override fun fail(code: Int, msg: String?) {
        Log.e("RewardVideoManager", "❌ 广告SDK启动失败: code=$code, msg=$msg")
        callback(false, "SDK启动失败: $msg", code)
    }
}
