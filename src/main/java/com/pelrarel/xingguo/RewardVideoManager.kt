/*
 * Holds reward-video state for the app: at most one default ad and one scene ad, the user and slot
 * ids used for loading, and the info of the last shown ad. loadAd fills one of the two ad slots
 * once the video has cached. RewardAdInteractionHandler and RewardShowWatchdog later read and
 * clear those slots and answer showCallback.
 */
package com.pelrarel.xingguo

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

/**
 * 激励视频广告管理器（单例，由 MainActivity 创建）。
 * 默认广告（scene 为空）与场景广告分开存放；展示结果通过 showCallback 回给 Flutter。
 */
class RewardVideoManager {

    companion object {
        private const val TAG = "RewardVideoManager"

        @Volatile
        var instance: RewardVideoManager? = null

        /** 广告在过期时间之前有效 */
        fun isAdValid(ad: TTRewardVideoAd): Boolean =
            System.currentTimeMillis() < ad.expirationTimestamp
    }

    /** 当前广告位ID，由 Flutter 经 setSlotId 传入 */
    var adSlotId: String = ""
        private set

    /** initAdSDK 之后才有 */
    var adManager: TTAdManager? = null

    private var currentUserId = ""
    val userId: String
        get() = currentUserId

    var defaultAd: TTRewardVideoAd? = null
    var sceneAd: TTRewardVideoAd? = null
        private set
    /** sceneAd 是为哪个 scene 加载的 */
    var sceneAdScene: String? = null
        private set

    /** 展示中的 Flutter 回调，由监听器或看门狗回一次后置空 */
    var showCallback: ((Boolean, String, Int) -> Unit)? = null
    val handler = Handler(Looper.getMainLooper())

    // 最近一次展示的广告信息（回给 Flutter）
    var adn: String = ""
    var ecpm: Double = 0.0
    var lastSlotId: String = ""
    var transId: String = ""
    var viewResult: String = ""

    fun setUserId(userId: String) {
        currentUserId = userId
    }

    /** null or empty keeps the current slot. */
    fun setSlotId(slotId: String?) {
        // Example: setSlotId("") after setSlotId("a") leaves "a".
        if (!slotId.isNullOrEmpty()) adSlotId = slotId
    }

    fun clearDefaultAd() {
        defaultAd = null
    }

    fun clearSceneAd() {
        sceneAd = null
        // The scene name is cleared with the ad, so the two always match.
        sceneAdScene = null
    }

    /**
     * 加载激励视频：scene 为空存为默认广告，否则存为该 scene 的广告。callback 只回一次
     * （视频缓存完成为成功，onError 为失败）。
     */
    fun loadAd(activity: Activity, userId: String?, scene: String, callback: (Boolean, String, Int) -> Unit) {
        // A null userId keeps the previous one; the reload after a close relies on this.
        if (userId != null) setUserId(userId)
        val manager = adManager
        if (manager == null) {
            Log.w(TAG, "⚠️ 广告SDK未初始化，无法加载: scene=$scene")
            // -1 marks a missing SDK, and nothing is loaded.
            callback(false, "广告SDK未初始化", -1)
            return
        }
        // The scene goes to the SDK as media extra; default loads send "" there.
        val adSlot = AdSlot.Builder()
            .setCodeId(adSlotId)
            .setUserID(currentUserId)
            .setMediaExtra(scene)
            .build()
        Log.d(TAG, "开始加载激励视频: slot=$adSlotId, scene=$scene")
        // answered makes the callback fire once: an error after caching, or a cache after an
        // error, is ignored.
        var answered = false
        manager.createAdNative(activity).loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String?) {
                Log.e(TAG, "❌ 激励视频加载失败: code=$code, msg=$message, scene=$scene")
                if (answered) return
                answered = true
                callback(false, "广告加载失败: $message", code)
            }

            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                // The ad is not stored yet; only a cached video is kept.
                Log.d(TAG, "激励视频已加载，等待缓存: scene=$scene")
            }

            override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                if (answered) return
                answered = true
                // A new cache replaces the ad in its slot; for example, loading scene "x" drops a
                // cached ad for scene "y".
                if (scene.isEmpty()) {
                    defaultAd = ad
                } else {
                    sceneAd = ad
                    sceneAdScene = scene
                }
                Log.d(TAG, "✅ 激励视频缓存完成: scene=$scene")
                callback(true, "广告加载成功", 0)
            }
        })
    }
}
