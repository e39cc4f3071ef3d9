/*
 * Forwards MiPush callbacks to PushRuntime: the regId from a successful register result is saved
 * as the "xiaomi" token, and a clicked message's content becomes the captured payload.
 */
package com.pelrarel.xingguo.push

import android.content.Context
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class XiaomiPushReceiver : PushMessageReceiver() {
    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        // Other commands, nonzero result codes, or a null or empty argument list save nothing.
        if (message.command == "register" && message.resultCode == 0L) {
            message.commandArguments?.firstOrNull()?.let { regId ->
                PushRuntime.saveToken(context, "xiaomi", regId)
            }
        }
    }

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        PushRuntime.capturePayload(context, message.content)
    }
}
