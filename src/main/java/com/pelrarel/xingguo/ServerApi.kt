/*
 * Wraps the backend's JSON API over HttpURLConnection. call builds each request, adding the device
 * ID header and an optional bearer token, and unwraps the code/message/data envelope. The order
 * and launch helpers therefore only build bodies and read fields from data. The base URL and the
 * production/test switch are read from system properties on every access, so a change takes effect
 * on the next call. preferencesName lets other stores keep test and production state apart.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * 后端接口。基础地址与环境（正式 / 测试）由设置决定：系统属性 `xingguo.base_url`、`xingguo.env`。
 */
object ServerApi {

    private const val TAG = "ServerApi"

    /** 正式环境的默认地址；设置 `xingguo.base_url` 可指向别处。 */
    val AUTH_BASE_URL: String
        get() = System.getProperty("xingguo.base_url") ?: "https://api.app.example"

    /** 环境设置 `xingguo.env`：缺省为正式环境，`test` 为测试环境。 */
    fun isProduction(): Boolean = System.getProperty("xingguo.env", "production") != "test"

    /** 测试环境使用自己的偏好文件，不与正式环境的登录态混用。 */
    fun preferencesName(name: String): String = if (isProduction()) name else "${name}_test"

    /** 服务端返回非零 code 时抛出，message 为服务端的说明。 */
    class ApiException(message: String) : RuntimeException(message)

    /**
     * 调用后端接口并返回 data；网络错误抛 IOException，业务失败抛 ApiException。
     * body 为 null 时发 GET，否则以 JSON 发 POST。
     */
    fun call(context: Context?, path: String, body: JSONObject?, token: String? = null): JSONObject {
        /**
         * The path is appended to the base URL unchanged, so it must begin with a slash.
         */
        val conn = URL(AUTH_BASE_URL + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.setRequestProperty("Content-Type", "application/json")
            // The device ID comes from the given context, or else from DeviceIdManager.appContext.
            // With neither context, or with an empty ID, no X-Device-ID header is sent.
            val deviceId = (context ?: DeviceIdManager.appContext)?.let { DeviceIdManager.getDeviceId(it) } ?: ""
            if (deviceId.isNotEmpty()) conn.setRequestProperty("X-Device-ID", deviceId)
            if (!token.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
            // A null body keeps the default GET. Otherwise the JSON is written as UTF-8 and the
            // request becomes a POST.
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request. Statuses of 400 and above are read from
            // errorStream, so the server's JSON error body is still parsed.
            val status = conn.responseCode
            val text = (if (status < 400) conn.inputStream else conn.errorStream)
                .bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            // A missing code counts as -1, so only an explicit 0 succeeds. For example,
            // {"code":1001} with status 200 and no message throws ApiException("请求失败 [200]").
            if (json.optInt("code", -1) != 0) {
                throw ApiException(json.optString("message", "请求失败 [$status]"))
            }
            // A success without a data object yields an empty JSONObject, so getString in the
            // order helpers throws JSONException on missing keys instead of failing on null.
            return json.optJSONObject("data") ?: JSONObject()
        } finally {
            // The connection is released whether call returns or throws.
            conn.disconnect()
        }
    }

    /** 微信预支付下单。 */
    fun createPrepayOrder(token: String, amount: Int, fruitAmount: Int, productId: String): MainActivity.PrepayOrderInfo {
        // A null context makes call take the device ID from DeviceIdManager.appContext. Each
        // prepay field is required, and a missing one throws JSONException.
        val d = call(null, "/api_v2/pay/wechat/prepay", orderBody(amount, fruitAmount, productId), token)
        return MainActivity.PrepayOrderInfo(
            orderNo = d.getString("order_no"),
            appId = d.getString("appid"),
            partnerId = d.getString("partnerid"),
            prepayId = d.getString("prepayid"),
            packageValue = d.getString("package"),
            nonceStr = d.getString("noncestr"),
            timestamp = d.getString("timestamp"),
            sign = d.getString("sign"),
        )
    }

    /** 支付宝下单。 */
    fun createAlipayOrder(token: String, amount: Int, fruitAmount: Int, productId: String): AlipayOrder {
        val d = call(null, "/api_v2/pay/alipay/order", orderBody(amount, fruitAmount, productId), token)
        return AlipayOrder(d.getString("order_no"), d.getString("order_info"))
    }

    /**
     * Shared body for both payment orders, using the backend's field names amount, fruit_amount
     * and product_id.
     */
    private fun orderBody(amount: Int, fruitAmount: Int, productId: String) =
        JSONObject().put("amount", amount).put("fruit_amount", fruitAmount).put("product_id", productId)

    /** 上报应用启动；失败只记日志。 */
    fun reportLaunch(token: String?) {
        // Network errors and ApiException alike are logged here, so a failed report does not reach
        // the caller.
        try {
            call(null, "/api_v2/app/launch", JSONObject().put("launch_time", System.currentTimeMillis()), token)
        } catch (e: Exception) {
            Log.w(TAG, "launch report failed: ${e.message}")
        }
    }
}
