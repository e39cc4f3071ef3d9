// Stand-in for the ad SDK's mediation view of a rewarded video: whether it can be shown, and the
// network, price and slot of the ad that was shown.
package com.bytedance.sdk.openadsdk;

public final class MediationRewardManager {
    /** The one network the stand-in mediates, and its price (eCPM, in cents). */
    private static final String NETWORK = "pangle";
    private static final String ECPM_CENTS = "1000";

    private final TTRewardVideoAd ad;

    MediationRewardManager(TTRewardVideoAd ad) {
        this.ad = ad;
    }

    public boolean isReady() {
        return !ad.shown && System.currentTimeMillis() < ad.getExpirationTimestamp();
    }

    /** The shown ad's info; null until the ad has been shown. */
    public MediationAdEcpmInfo getShowEcpm() {
        return ad.shown ? new MediationAdEcpmInfo(NETWORK, ad.slotId(), ECPM_CENTS) : null;
    }
}
