// Stand-in for the conversion SDK's BDConvertConfig: the settings BDConvert.init reads.
package com.bytedance.ads.convert.config;

public class BDConvertConfig {
    /** Supplies the OAID the app read itself. */
    public interface OaidCallback {
        String getOaid();
    }

    /** Told when the SDK's lifecycle tracking starts. */
    public interface LifecycleCallback {
        void onLifecycle();
    }

    boolean autoSendLaunchEvent;
    boolean enableLog;
    boolean playSessionEnable;
    boolean enableOAID;
    OaidCallback customOaidCallback;
    LifecycleCallback lifecycleCallback;

    public void setAutoSendLaunchEvent(boolean v) {
        autoSendLaunchEvent = v;
    }

    public void setEnableLog(boolean v) {
        enableLog = v;
    }

    public void setPlaySessionEnable(boolean v) {
        playSessionEnable = v;
    }

    public void setEnableOAID(boolean v) {
        enableOAID = v;
    }

    public void setCustomOaidCallback(OaidCallback callback) {
        customOaidCallback = callback;
    }

    public void setLifecycleCallback(LifecycleCallback callback) {
        lifecycleCallback = callback;
    }

    public OaidCallback getCustomOaidCallback() {
        return customOaidCallback;
    }
}
