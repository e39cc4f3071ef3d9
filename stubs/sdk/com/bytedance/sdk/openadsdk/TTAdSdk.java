// Stand-in for the ad SDK's entry point (TTAdSdk): init keeps the config, start answers on the main
// looper (success once init was given a config with an app id), getAdManager hands out the loader.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {
    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    /** Test switch: a non-zero value makes the next start fail with this code (then it resets). */
    public static volatile int nextStartError = 0;
    /** Test switch: a non-zero value makes the next ad load fail with this code (then it resets). */
    public static volatile int nextLoadError = 0;
    /** How long a loaded ad stays showable; a test may shorten it to get an expired ad. */
    public static volatile long adLifetimeMillis = 30 * 60 * 1000L;

    private static final TTAdManager AD_MANAGER = new TTAdManager();
    private static volatile TTAdConfig config;
    private static volatile boolean started;

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    public static void start(Callback callback) {
        int forced = nextStartError;
        nextStartError = 0;
        TTAdConfig current = config;
        post(() -> {
            if (forced != 0) {
                callback.fail(forced, "start failed (test switch)");
            } else if (current == null) {
                callback.fail(4000, "TTAdSdk.init was not called");
            } else if (current.getAppId() == null || current.getAppId().isEmpty()) {
                callback.fail(4001, "app id is empty");
            } else {
                started = true;
                callback.success();
            }
        });
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }

    /** Everything the stand-in answers, it answers on the main looper, as the SDK's callbacks arrive. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static boolean isStarted() {
        return started;
    }
}
