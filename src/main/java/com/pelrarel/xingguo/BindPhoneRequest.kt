/*
 * Posts the access token to one of two bind endpoints and maps the server's JSON code to a
 * BindResult. A non-null ticket selects the auth endpoint and goes in the body, while a null
 * ticket selects the user endpoint and sends the saved JWT as a bearer header instead. Any thrown
 * error becomes an Error result, and the connection is disconnected in every case.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// 绑定手机号。ticket 非空时放进请求体；为空时用本地保存的 JWT 鉴权
internal suspend fun bindPhoneRequest(context: Context, accessToken: String, ticket: String?): PhoneAuthManager.BindResult {
    val path = if (ticket != null) "/api_v2/auth/phone/bind" else "/api_v2/user/bind/phone"
    val conn = URL(ServerApi.AUTH_BASE_URL + path).openConnection() as HttpURLConnection
    return try {
        conn.apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 10000; readTimeout = 10000
            setRequestProperty("Content-Type", "application/json")
            val deviceId = PhoneAuthManager.deviceIdOf(context)
            if (deviceId.isNotEmpty()) setRequestProperty("X-Device-ID", deviceId)
            setRequestProperty("X-App-Version", "1.0.41")
            setRequestProperty("X-App-Build", "124")
        }
        val body = JSONObject().put("access_token", accessToken)
        if (ticket == null) {
            val jwt = context.getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
                .getString("jwt_token", "") ?: ""
            // With no stored JWT the request goes out without an Authorization header.
            if (jwt.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $jwt")
        } else {
            body.put("ticket", ticket)
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }

        val code = conn.responseCode
        // Non-200 responses are read from the error stream so the server's JSON message can still
        // be parsed.
        val stream = if (code == 200) conn.inputStream else conn.errorStream
        val text = stream.bufferedReader().use { it.readText() }
        Log.d("PhoneAuthManager", "bind phone resp: $code $text")
        val json = JSONObject(text)
        // A body without a numeric code maps to -1 and falls to the generic failure branch.
        when (json.optInt("code", -1)) {
            0 -> PhoneAuthManager.BindResult.Success
            1004 -> PhoneAuthManager.BindResult.Conflict(
                json.optString("message", "该手机号已注册"))
            8001 -> PhoneAuthManager.BindResult.Confirm(
                confirmToken = json.optJSONObject("data")?.optString("confirm_token") ?: "",
                message = json.optString("message", "该手机号已注册"))
            8002 -> PhoneAuthManager.BindResult.Error(
                json.optString("message", "登录凭证已失效，请重新登录"))
            else -> PhoneAuthManager.BindResult.Error(json.optString("message", "绑定失败"))
        }
    } catch (e: Throwable) {
        // Covers network failures and unparsable bodies, turning the exception message into an
        // Error.
        PhoneAuthManager.BindResult.Error(e.message ?: "网络异常")
    } finally {
        conn.disconnect()
    }
}
