/*
 * Fails a show that never started. When run, it answers showCallback with -102 unless the ad was
 * shown or already answered, then drops the ad and reloads a default one.
 */
package com.pelrarel.xingguo

import android.app.Activity
import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * 展示看门狗：showRewardVideoAd 之后仍未展示（且未回调）时，回一次失败 -102，
 * 清掉该广告并补载默认广告。
 */
class RewardShowWatchdog(
    private val adShown: Ref.BooleanRef,
    private val callbackHandled: Ref.BooleanRef,
    private val manager: RewardVideoManager,
    private val isSceneAd: Boolean,
    private val activity: Activity,
) : Runnable {

    override fun run() {
        if (adShown.element || callbackHandled.element) return
        Log.w("RewardVideoManager", "⚠️ 激励视频未能展示，按失败处理")
        callbackHandled.element = true
        // Nothing was shown, so no ad info belongs to this reply.
        manager.ecpm = 0.0
        manager.adn = ""
        manager.lastSlotId = ""
        manager.showCallback?.invoke(false, "广告未能展示", -102)
        manager.showCallback = null
        // Unlike the close handler, this drops whichever ad sits in the slot, without comparing it
        // to the one shown.
        if (isSceneAd) manager.clearSceneAd() else manager.clearDefaultAd()
        if (manager.defaultAd == null) {
            manager.loadAd(activity, null, "") { _, _, _ -> }
        }
    }
}
