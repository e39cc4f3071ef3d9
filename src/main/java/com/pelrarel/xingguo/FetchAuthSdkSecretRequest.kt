/*
 * Fetches the AuthSDK secret from the backend with a GET, adding the device id header when one is
 * known. It returns the secret only when the JSON code is 0 and otherwise throws with the server
 * message. Unlike the bind request, it lets network and parse errors propagate to the caller.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// 从后端获取 AuthSDK 密钥
internal suspend fun fetchAuthSdkSecretRequest(context: Context): String {
    val conn = URL(ServerApi.AUTH_BASE_URL + "/api_v2/phone/auth-token")
        .openConnection() as HttpURLConnection
    return try {
        conn.apply {
            requestMethod = "GET"
            connectTimeout = 10000; readTimeout = 10000
            val deviceId = PhoneAuthManager.deviceIdOf(context)
            if (deviceId.isNotEmpty()) setRequestProperty("X-Device-ID", deviceId)
        }
        val code = conn.responseCode
        val stream = if (code == 200) conn.inputStream else conn.errorStream
        val text = stream.bufferedReader().use { it.readText() }
        Log.d("PhoneAuthManager", "auth-token resp: $code")
        val json = JSONObject(text)
        if (json.optInt("code", -1) != 0)
            throw RuntimeException(json.optString("message", "获取登录配置失败"))
        json.getJSONObject("data").getString("auth_sdk_secret")
    } finally {
        conn.disconnect()
    }
}
