// Stand-in for the ad mediation test tool: launchTestTools only records the launch (tests read
// launchCount).
package com.bytedance.mtesttools.api;

import android.content.Context;

public final class TTMediationTestTool {
    public static volatile int launchCount;

    private TTMediationTestTool() {
    }

    public static void launchTestTools(Context context, Object options) {
        launchCount++;
    }
}
