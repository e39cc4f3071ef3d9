/*
 * Implements PushProvider on the vivo push SDK: register initializes the client, calls failure at
 * once on unsupported devices, then turns push on. The companion helper runs from the turn-on
 * callback and queries the regId only after state 0, so token receives a regId only once push is
 * on.
 */
package com.pelrarel.xingguo.push

import android.content.Context
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener

class VivoProvider : PushProvider {
    override val name: String = "vivo"
    override val appId: String = "YOUR_VIVO_APP_ID"

    override fun register(context: Context, token: (String) -> Unit, failure: () -> Unit) {
        val pushClient = PushClient.getInstance(context)
        pushClient.initialize(PushConfig.Builder().agreePrivacyStatement(true).build())
        if (!pushClient.isSupport) {
            failure()
            return
        }
        pushClient.turnOnPush { state -> onTurnOnPush(failure, pushClient, token, state) }
    }

    companion object {
        // 推送开启成功（state 为 0）后再查询 regId
        private fun onTurnOnPush(
            failure: () -> Unit,
            pushClient: PushClient,
            token: (String) -> Unit,
            state: Int
        ) {
            if (state != 0) {
                failure()
                return
            }
            pushClient.getRegId(object : IPushQueryActionListener {
                override fun onSuccess(regId: String?) {
                    // A null or empty regId is treated as failure, so token is only ever called
                    // with a non-empty string.
                    if (regId.isNullOrEmpty()) {
                        failure()
                        return
                    }
                    token(regId)
                }

                override fun onFail(state: Int?) {
                    failure()
                }
            })
        }
    }
}
