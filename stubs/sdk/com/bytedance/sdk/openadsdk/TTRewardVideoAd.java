// Stand-in for the ad SDK's TTRewardVideoAd: a loaded rewarded video. showRewardVideoAd plays it
// through the listener on the main looper: shown, video complete, reward (with a new trans id in
// the extra Bundle), closed. No screen is opened.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public final class TTRewardVideoAd {
    /** Key of the reward's transaction id in onRewardArrived's extra Bundle. */
    public static final String REWARD_EXTRA_KEY_TRANS_ID = "trans_id";

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onVideoComplete();

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onAdClose();
    }

    private final AdSlot adSlot;
    private final long expirationTimestamp;
    private final MediationRewardManager mediationManager = new MediationRewardManager(this);
    private RewardAdInteractionListener listener;
    volatile boolean shown;

    TTRewardVideoAd(AdSlot adSlot, long expirationTimestamp) {
        this.adSlot = adSlot;
        this.expirationTimestamp = expirationTimestamp;
    }

    /** Wall-clock time (ms) after which the ad can no longer be shown. */
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    public MediationRewardManager getMediationManager() {
        return mediationManager;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        RewardAdInteractionListener l = listener;
        if (l == null) {
            return;
        }
        TTAdSdk.post(() -> {
            shown = true;
            l.onAdShow();
        });
        TTAdSdk.post(l::onVideoComplete);
        TTAdSdk.post(() -> {
            Bundle extra = new Bundle();
            extra.putString(REWARD_EXTRA_KEY_TRANS_ID, UUID.randomUUID().toString());
            l.onRewardArrived(true, 0, extra);
        });
        TTAdSdk.post(l::onAdClose);
    }

    String slotId() {
        return adSlot.codeId;
    }
}
