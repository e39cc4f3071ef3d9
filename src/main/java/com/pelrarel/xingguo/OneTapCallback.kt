/*
 * Routes one-tap phone login results back to LoginActivity. Success becomes a "phone" login whose
 * numeric user id also serves as the string id. The WeChat and QQ switches hide the one-tap
 * placeholder before starting that login. When the user started the flow, cancel or failure only
 * hides the placeholder, and errors are also shown as a toast.
 */
package com.pelrarel.xingguo

import android.widget.Toast

/**
 * 登录页的一键登录回调。passivePrefetch 为自动拉起（非用户点击）时，取消或失败直接进入验证码登录页。
 */
class OneTapCallback(
    private val activity: LoginActivity,
    private val passivePrefetch: Boolean,
) : PhoneAuthManager.Callback {

    override fun onSuccess(info: PhoneAuthManager.PhoneUserInfo) {
        activity.handleLoginSuccess("phone", info.userId.toString(), info.username, info.userId, info.avatar, info.token)
    }

    override fun onCancel() {
        if (passivePrefetch) activity.goAccountLogin() else activity.hideOneTapPlaceholder()
    }

    override fun onSwitchToSms() {
        activity.goAccountLogin()
    }

    override fun onSwitchToWechat() {
        activity.hideOneTapPlaceholder()
        activity.performWechatLogin()
    }

    override fun onSwitchToQQ() {
        activity.hideOneTapPlaceholder()
        activity.performQQLogin()
    }

    override fun onError(msg: String) {
        if (passivePrefetch) {
            activity.goAccountLogin()
            return
        }
        activity.hideOneTapPlaceholder()
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
