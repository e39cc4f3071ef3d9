/*
 * Listens to one shown reward ad and shares its Ref flags with RewardShowWatchdog. adShown stops
 * the watchdog from failing an ad that was shown, and callbackHandled lets only the first of the
 * two answer showCallback. Ad info and the reward transaction id are written onto the manager as
 * events arrive.
 */
package com.pelrarel.xingguo

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import kotlin.jvm.internal.Ref

/**
 * 激励视频展示监听：记录展示、广告信息、奖励与关闭；关闭时回一次 showCallback
 * （已发奖为成功，否则失败 -101），清掉用过的广告并补载默认广告。
 */
class RewardAdInteractionHandler(
    private val adShown: Ref.BooleanRef,
    private val manager: RewardVideoManager,
    private val ad: TTRewardVideoAd,
    private val rewardVerified: Ref.BooleanRef,
    private val adClosed: Ref.BooleanRef,
    private val callbackHandled: Ref.BooleanRef,
    private val isSceneAd: Boolean,
    private val activity: Activity,
) : TTRewardVideoAd.RewardAdInteractionListener {

    override fun onAdShow() {
        adShown.element = true
        val info = ad.mediationManager?.showEcpm
        // An eCPM that is missing or not a number is stored as 0.0.
        manager.ecpm = info?.ecpm?.toDoubleOrNull() ?: 0.0
        manager.adn = info?.sdkName ?: ""
        manager.lastSlotId = info?.slotId ?: ""
        Log.d(TAG, "📺 激励视频展示: adn=${manager.adn}, ecpm=${manager.ecpm}, slot=${manager.lastSlotId}")
    }

    override fun onVideoComplete() {
        manager.viewResult = "complete"
        Log.d(TAG, "激励视频播放完成")
    }

    override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
        Log.d(TAG, "🎁 奖励回调: valid=$isRewardValid, type=$rewardType")
        // An invalid reward leaves rewardVerified false, so closing reports -101.
        if (!isRewardValid) return
        rewardVerified.element = true
        // Missing extras give an empty transId.
        manager.transId = extraInfo?.getString(TTRewardVideoAd.REWARD_EXTRA_KEY_TRANS_ID) ?: ""
    }

    override fun onAdClose() {
        adClosed.element = true
        Log.d(TAG, "激励视频关闭: rewarded=${rewardVerified.element}")
        // If the watchdog already answered, closing only does the cleanup below.
        if (!callbackHandled.element) {
            callbackHandled.element = true
            if (rewardVerified.element) {
                manager.showCallback?.invoke(true, "奖励已发放", 0)
            } else {
                manager.showCallback?.invoke(false, "未完成观看，无奖励", -101)
            }
            manager.showCallback = null
        }
        // Only this ad is dropped: a newer one loaded meanwhile stays.
        if (isSceneAd) {
            if (manager.sceneAd === ad) manager.clearSceneAd()
        } else {
            if (manager.defaultAd === ad) manager.clearDefaultAd()
        }
        // Every close starts a default load when none is cached; the no-op callback means its
        // result is only logged.
        if (manager.defaultAd == null) {
            manager.loadAd(activity, null, "") { _, _, _ -> }
        }
    }

    private companion object {
        const val TAG = "RewardVideoManager"
    }
}
