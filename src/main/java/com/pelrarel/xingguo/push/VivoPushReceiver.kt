/*
 * Receives vivo push callbacks: a clicked notification passes its "xg" param, null when absent, to
 * PushRuntime.capturePayload, and each delivered regId is saved under "vivo".
 */
package com.pelrarel.xingguo.push

import android.content.Context
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushReceiver : OpenClientPushMessageReceiver() {
    override fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) {
        PushRuntime.capturePayload(context, message.params?.get("xg"))
    }

    override fun onReceiveRegId(context: Context, regId: String) {
        PushRuntime.saveToken(context, "vivo", regId)
    }
}
