// Stand-in for the ad SDK's TTAdNative: loads a rewarded video and answers on the main looper.
// A load needs a started SDK and a slot (code id); the ad it gives expires after
// TTAdSdk.adLifetimeMillis.
package com.bytedance.sdk.openadsdk;

public final class TTAdNative {
    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    TTAdNative() {
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        int forced = TTAdSdk.nextLoadError;
        TTAdSdk.nextLoadError = 0;
        TTAdSdk.post(() -> {
            if (forced != 0) {
                listener.onError(forced, "load failed (test switch)");
            } else if (!TTAdSdk.isStarted()) {
                listener.onError(4100, "sdk not started");
            } else if (adSlot.codeId == null || adSlot.codeId.isEmpty()) {
                listener.onError(4101, "code id is empty");
            } else {
                TTRewardVideoAd ad = new TTRewardVideoAd(adSlot,
                        System.currentTimeMillis() + TTAdSdk.adLifetimeMillis);
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached(ad);
            }
        });
    }
}
