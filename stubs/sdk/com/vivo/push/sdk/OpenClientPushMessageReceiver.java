// Stand-in for the vivo push SDK's OpenClientPushMessageReceiver: the app's receiver (action
// com.vivo.pushclient.action.RECEIVE) gets the SDK's answers as broadcasts with the extras below,
// and onReceive turns them into the callbacks. A regId carries EXTRA_REG_ID; a notification click
// carries EXTRA_PARAMS (a HashMap<String, String>). Tests and the start send a click the same way.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

import java.io.Serializable;
import java.util.Map;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_REG_ID = "vivo_reg_id";
    public static final String EXTRA_PARAMS = "vivo_params";

    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    public void onReceive(Context context, Intent intent) {
        String regId = intent.getStringExtra(EXTRA_REG_ID);
        if (regId != null) {
            onReceiveRegId(context, regId);
            return;
        }
        Serializable params = intent.getSerializableExtra(EXTRA_PARAMS);
        if (params instanceof Map) {
            onNotificationMessageClicked(context, new UPSNotificationMessage((Map<String, String>) params));
        }
    }

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage message);

    public abstract void onReceiveRegId(Context context, String regId);
}
