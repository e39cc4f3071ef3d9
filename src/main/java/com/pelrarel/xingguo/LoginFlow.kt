/*
 * Saves login state in user_prefs and decides where to go after login. keepSession stores what the
 * backend's login reply holds, and afterLogin then marks the user logged in and checks whether a
 * phone number is known. afterLogin reads the phone that keepSession saved, so for third-party
 * logins the session must be kept first.
 */
package com.pelrarel.xingguo

import android.content.Context

import org.json.JSONObject

/**
 * 登录后的会话保存与去向判断。会话存于 user_prefs（MainActivity 读取的键）。
 */
object LoginFlow {

    enum class PostLoginDecision { GO_BIND_PHONE, FINISH_OK }

    /** 保存后端登录接口返回的会话（user_id、username、avatar、phone、token）。 */
    fun keepSession(context: Context, data: JSONObject) {
        // Missing fields are still written, as "" or 0, so a reply without a phone clears any
        // phone saved earlier.
        userPrefs(context).edit()
            .putString("jwt_token", data.optString("token"))
            .putLong("server_user_id", data.optLong("user_id"))
            .putString("phone", data.optString("phone"))
            .putString("nickname", data.optString("username"))
            .putString("avatar", data.optString("avatar"))
            .apply()
    }

    /**
     * 保存登录态；token 为 null 时沿用已保存的 token，numericUserId 为 0 时沿用已保存的服务端用户 ID。
     * 账号尚未绑定手机号时返回 GO_BIND_PHONE，否则 FINISH_OK。
     */
    fun afterLogin(
        context: Context,
        loginType: String,
        userId: String,
        username: String,
        numericUserId: Long,
        avatar: String,
        token: String?,
        sourceIsPhone: Boolean,
    ): PostLoginDecision {
        val prefs = userPrefs(context)
        val editor = prefs.edit()
            .putBoolean("is_logged_in", true)
            .putString("platform", loginType)
            .putString("user_id", userId)
            .putString("nickname", username)
            .putString("avatar", avatar)
        if (token != null) editor.putString("jwt_token", token)
        if (numericUserId != 0L) editor.putLong("server_user_id", numericUserId)
        // A phone login has the phone by definition; other logins rely on the phone the server
        // reported with the session.
        val hasPhone = (sourceIsPhone && loginType == "phone") || !prefs.getString("phone", null).isNullOrEmpty()
        editor.apply()
        // Example: a WeChat login whose saved phone is "" gives GO_BIND_PHONE; a phone login with
        // sourceIsPhone true gives FINISH_OK whatever is saved.
        return if (hasPhone) PostLoginDecision.FINISH_OK else PostLoginDecision.GO_BIND_PHONE
    }

    private fun userPrefs(context: Context) =
        context.getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
}
