package com.pelrarel.xingguo.push

import android.content.Context

/**
 * 厂商推送通道。register 取得 token 时调用 token，失败时调用 failure。
 */
interface PushProvider {
    /** 厂商名，也是保存与上报 token 时的 vendor。 */
    val name: String
    val appId: String

    fun register(context: Context, token: (String) -> Unit, failure: () -> Unit)
}
