/*
 * Declares the result callback for WeChat and QQ sign-in, plus two helpers. signInWithPlatform
 * exchanges a platform's open_id and access_token for a backend session, and failureMessage turns
 * a thrown error into text for the user.
 */
package com.pelrarel.xingguo

import android.content.Context

import java.io.IOException

import org.json.JSONObject

/**
 * 第三方登录（微信、QQ）的结果回调。
 */
interface LoginCallback {
    fun onSuccess(userInfo: UserInfo)
    fun onFailed(error: String)
    fun onCancelled()
}

/**
 * 用第三方平台的 open_id / access_token 登录后端，并保存会话（之后 LoginFlow 沿用其中的 token）。
 * 阻塞调用，须在后台线程执行；网络错误抛 IOException，后端拒绝抛 ServerApi.ApiException。
 */
internal fun signInWithPlatform(context: Context, platform: String, openId: String, accessToken: String): UserInfo {
    val body = JSONObject()
        .put("platform", platform)
        .put("open_id", openId)
        .put("access_token", accessToken)
    val data = ServerApi.call(context, "/api_v2/auth/third/login", body)
    LoginFlow.keepSession(context, data)
    // UserInfo gets the platform open_id, not the backend user_id.
    return UserInfo(openId, data.optString("username"), data.optString("avatar"))
}

/** 后台调用失败时给用户看的说明：网络错误给统一提示，后端错误用后端的 message。 */
internal fun failureMessage(e: Throwable, fallback: String): String =
    if (e is IOException) "网络连接失败，请检查网络后重试" else e.message.takeUnless { it.isNullOrEmpty() } ?: fallback
