// Stand-in for the Xiaomi push SDK's PushMessageReceiver: the app's receiver (action
// com.xiaomi.mipush.RECEIVE_MESSAGE) gets the SDK's answers as broadcasts with the extras below,
// and onReceive turns them into the callbacks. A command result carries EXTRA_COMMAND,
// EXTRA_RESULT_CODE (a long) and EXTRA_ARGUMENTS (a String ArrayList); a notification click
// carries EXTRA_CONTENT. Tests and the start send a click broadcast the same way.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_COMMAND = "mipush_command";
    public static final String EXTRA_RESULT_CODE = "mipush_result_code";
    public static final String EXTRA_ARGUMENTS = "mipush_arguments";
    public static final String EXTRA_CONTENT = "mipush_content";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(EXTRA_COMMAND)) {
            onReceiveRegisterResult(context, new MiPushCommandMessage(
                    intent.getStringExtra(EXTRA_COMMAND),
                    intent.getLongExtra(EXTRA_RESULT_CODE, -1L),
                    intent.getStringArrayListExtra(EXTRA_ARGUMENTS)));
        } else if (intent.hasExtra(EXTRA_CONTENT)) {
            onNotificationMessageClicked(context, new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
        }
    }

    public abstract void onReceiveRegisterResult(Context context, MiPushCommandMessage message);

    public abstract void onNotificationMessageClicked(Context context, MiPushMessage message);
}
