// Stand-in for the conversion SDK's BDConvert: init records that it ran and asks the config's OAID
// callback once (tests read initCount and lastOaid).
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import com.bytedance.ads.convert.config.BDConvertConfig;

public final class BDConvert {
    public static volatile int initCount;
    public static volatile String lastOaid;

    private BDConvert() {
    }

    public static void init(Context context, BDConvertConfig config, Activity activity) {
        BDConvertConfig.OaidCallback oaid = config.getCustomOaidCallback();
        lastOaid = oaid != null ? oaid.getOaid() : null;
        initCount++;
    }
}
