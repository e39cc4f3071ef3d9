/*
 * Swaps a one-tap access token for user info by POSTing it as JSON to the auth server's phone
 * login endpoint on the IO dispatcher. The reply body is read from the input stream on 200 and
 * from the error stream otherwise. It is then parsed as a JSON envelope whose code must be 0
 * before its data object maps to PhoneUserInfo, and the connection is disconnected on every path.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 拿到 token 后请求服务端 /api_v2/phone/login，换取用户信息 */
internal suspend fun phoneLoginFlow(context: Context, accessToken: String): PhoneAuthManager.PhoneUserInfo =
    withContext(Dispatchers.IO) {
    val url    = URL("${ServerApi.AUTH_BASE_URL}/api_v2/phone/login")
    val conn   = url.openConnection() as HttpURLConnection
    try {
        conn.requestMethod  = "POST"
        conn.doOutput       = true
        conn.connectTimeout = 10_000
        conn.readTimeout    = 10_000
        conn.setRequestProperty("Content-Type", "application/json")
        val deviceId = PhoneAuthManager.deviceIdOf(context)
        // An empty device id sends no header rather than a blank one.
        if (deviceId.isNotEmpty()) conn.setRequestProperty("X-Device-ID", deviceId)

        conn.outputStream.use {
            val body = JSONObject().put("access_token", accessToken).toString()
            it.write(body.toByteArray())
        }

        val code = conn.responseCode
        val resp = BufferedReader(
            InputStreamReader(
                if (code == 200) conn.inputStream else conn.errorStream,
                Charsets.UTF_8
            ),
            8192
        ).use { it.readText() }
        // 响应体含登录 token，只记录状态码
        Log.d("PhoneAuthManager", "phone/login resp: $code")

        val json = JSONObject(resp)
        // A missing code reads as -1, so an envelope without one fails too, with the message or a
        // default text.
        if (json.optInt("code", -1) != 0) {
            throw RuntimeException(json.optString("message", "登录失败"))
        }
        // getJSONObject throws when data is absent, while each field inside falls back to 0 or an
        // empty string.
        val d = json.getJSONObject("data")
        PhoneAuthManager.PhoneUserInfo(
            userId   = d.optLong("user_id", 0L),
            username = d.optString("username", ""),
            avatar   = d.optString("avatar", ""),
            phone    = d.optString("phone", ""),
            token    = d.optString("token", ""),
        )
    } finally {
        conn.disconnect()
    }
}
