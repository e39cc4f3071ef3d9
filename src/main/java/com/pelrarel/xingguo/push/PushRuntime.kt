/*
 * Connects vendor push SDKs to Flutter through one MethodChannel: attach opens it and detach drops
 * it. Click payloads reach capturePayload from an intent extra or from a direct call. With no
 * channel, a payload waits in push_prefs and the next attach sends it. Registration picks a
 * provider by Build.MANUFACTURER and saves each token before sending it to Flutter. On Android 13
 * and later, attach waits for the notification permission answer, which the activity must pass to
 * permissionsChanged.
 */
package com.pelrarel.xingguo.push

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.pelrarel.xingguo.ServerApi
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * 推送运行时：连接厂商推送与 Flutter。
 *
 * 通道 `com.pelrarel.galgame/push`，向 Flutter 发送：
 * - `onToken`，参数 `{"vendor": 厂商名, "token": token}`：取得（或接收器收到）推送 token 时；
 * - `onNotificationClick`，参数 `{"payload": 载荷}`：点击通知时。Flutter 未连接时载荷先存入
 *   偏好（只留最后一条），attach 时补发。
 *
 * 通知点击进入应用的 Intent 以 extra `xg` 携带载荷（启动 Intent 在 attach 时读取，新 Intent 由 capture 读取）。
 * token 保存在偏好 `push_prefs`（vendor、token）。
 */
object PushRuntime {
    private const val TAG = "PushRuntime"
    private const val CHANNEL = "com.pelrarel.galgame/push"
    /**
     * Request code of the notification permission request made in attach.
     */
    internal const val REQUEST_NOTIFICATIONS = 7812
    private const val EXTRA_PAYLOAD = "xg"
    private const val KEY_VENDOR = "vendor"
    private const val KEY_TOKEN = "token"
    private const val KEY_PENDING_PAYLOAD = "pending_payload"

    @Volatile
    private var channel: MethodChannel? = null

    /** 建立通道，补发未送达的点击，然后申请通知权限（需要时）或直接注册厂商推送。 */
    fun attach(activity: Activity, messenger: BinaryMessenger) {
        // The channel must exist before the stored payload is replayed, or capturePayload would
        // store it again.
        channel = MethodChannel(messenger, CHANNEL)
        val prefs = prefs(activity)
        prefs.getString(KEY_PENDING_PAYLOAD, null)?.let { pending ->
            prefs.edit().remove(KEY_PENDING_PAYLOAD).apply()
            capturePayload(activity, pending)
        }
        // The stored payload goes first, so an earlier click reaches Flutter before the one in the
        // launching intent.
        capture(activity, activity.intent)

        // POST_NOTIFICATIONS exists from API 33. On lower levels, or when it is already granted,
        // registration runs at once.
        if (Build.VERSION.SDK_INT >= 33 &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // 注册在 permissionsChanged 中进行
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        } else {
            register(activity)
        }
    }

    fun detach() {
        // After this, payloads are stored instead of sent, and tokens are saved but not sent.
        channel = null
    }

    /** 取出 Intent 中的通知载荷；取出后移除，重建页面时不会重复上报。 */
    fun capture(activity: Activity, intent: Intent) {
        // An intent without the xg extra is ignored.
        val payload = intent.getStringExtra(EXTRA_PAYLOAD) ?: return
        intent.removeExtra(EXTRA_PAYLOAD)
        capturePayload(activity, payload)
    }

    fun capturePayload(context: Context, payload: String?) {
        // Null and empty payloads are dropped, not stored.
        if (payload.isNullOrEmpty()) return
        // The field is read once, so a concurrent detach cannot null it between the check and the
        // call.
        val current = channel
        if (current == null) {
            Log.d(TAG, "Flutter 未连接，暂存通知载荷")
            // For example, clicks A and then B before Flutter connects leave only B to be
            // replayed.
            prefs(context).edit().putString(KEY_PENDING_PAYLOAD, payload).apply()
            return
        }
        current.invokeMethod("onNotificationClick", mapOf("payload" to payload))
    }

    fun saveToken(context: Context, vendor: String, token: String) {
        // The token is stored first. With no channel attached, it is only stored.
        prefs(context).edit().putString(KEY_VENDOR, vendor).putString(KEY_TOKEN, token).apply()
        Log.d(TAG, "推送 token 已保存: $vendor")
        channel?.invokeMethod("onToken", mapOf("vendor" to vendor, "token" to token))
    }

    /** 通知权限申请（7812）有了答复：无论是否授予都注册推送，token 不依赖通知权限。 */
    fun permissionsChanged(activity: Activity, granted: Boolean) {
        Log.d(TAG, "通知权限答复: $granted")
        register(activity)
    }

    private fun register(activity: Activity) {
        // lowercase() makes the match case-insensitive, so Xiaomi picks XiaomiProvider, while any
        // other maker returns without registering.
        val provider: PushProvider = when (Build.MANUFACTURER.lowercase()) {
            "xiaomi" -> XiaomiProvider()
            "vivo" -> VivoProvider()
            else -> {
                Log.d(TAG, "无厂商推送: ${Build.MANUFACTURER}")
                return
            }
        }
        // The application context is passed, so the token callback keeps no reference to the
        // activity.
        val context = activity.applicationContext
        provider.register(
            context,
            { token -> saveToken(context, provider.name, token) },
            { Log.w(TAG, "${provider.name} 推送注册失败") },
        )
    }

    /**
     * The name goes through preferencesName, so the test environment keeps its own token and
     * pending payload.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(ServerApi.preferencesName("push_prefs"), Context.MODE_PRIVATE)
}
