/*
 * Exchanges the access token for login info; success closes the login page before onSuccess, while
 * any thrown error hides the loading indicator and reports its message.
 */
package com.pelrarel.xingguo

import android.app.Activity

// 用 accessToken 换取用户信息，成功回调 onSuccess，失败回调 onError
internal suspend fun loginWithPhone(activity: Activity, accessToken: String, cb: PhoneAuthManager.Callback) {
    try {
        val loginInfo = PhoneAuthManager.phoneLogin(activity, accessToken)

        // 关闭授权页
        PhoneAuthManager.helper?.quitLoginPage()
        cb.onSuccess(loginInfo)
    } catch (e: Throwable) {
        // 失败时收起加载中
        PhoneAuthManager.helper?.hideLoginLoading()
        cb.onError(e.message ?: "登录失败")
    }
}
