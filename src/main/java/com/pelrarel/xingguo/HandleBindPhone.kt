/*
 * Runs the bind request and routes its result to the callback. Success, conflict and confirm close
 * the login page before notifying, while an error only hides the loading indicator, leaving the
 * page open.
 */
package com.pelrarel.xingguo

import android.app.Activity

internal suspend fun handleBindPhone(
    activity: Activity,
    accessToken: String,
    ticket: String?,
    cb: PhoneAuthManager.BindCallback,
) {
    when (val body = PhoneAuthManager.bindPhoneApi(activity, accessToken, ticket)) {
        is PhoneAuthManager.BindResult.Success -> {
            PhoneAuthManager.helper?.quitLoginPage()
            cb.onSuccess()
        }
        is PhoneAuthManager.BindResult.Conflict -> {
            PhoneAuthManager.helper?.quitLoginPage()
            cb.onConflict(body.message)
        }
        is PhoneAuthManager.BindResult.Confirm -> {
            PhoneAuthManager.helper?.quitLoginPage()
            cb.onNeedsConfirm(body.confirmToken)
        }
        is PhoneAuthManager.BindResult.Error -> {
            PhoneAuthManager.helper?.hideLoginLoading()
            cb.onError(body.message)
        }
    }
}
