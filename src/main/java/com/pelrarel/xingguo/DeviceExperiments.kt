/*
 * Keeps the device's experiment groups. load fetches them in the background and stores the whole
 * response as JSON text in device_prefs, and the experiments and params getters parse that text
 * again on every read. Reads need DeviceIdManager.attach to have run first, since they reach the
 * preferences through its saved context.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * 设备的实验分组：设备标识生成后从后端加载（GET /api_v2/experiments），保存在本地供下次启动使用。
 */
object DeviceExperiments {

    private const val TAG = "Experiments"
    private const val KEY_EXPERIMENTS = "experiments"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 实验名 → 分组，交给 Flutter。 */
    val experiments: Map<String, Any?>
        get() {
            // A missing or non-object "experiments" entry gives an empty map.
            val groups = stored().optJSONObject("experiments") ?: return emptyMap()
            return groups.keys().asSequence().associateWith { groups.opt(it) }
        }

    /** 实验参数。 */
    val params: JSONObject
        get() = stored().optJSONObject("params") ?: JSONObject()

    fun load(context: Context) {
        scope.launch {
            try {
                val data = ServerApi.call(context, "/api_v2/experiments", null)
                // Only a successful fetch overwrites the stored copy; a failure leaves the
                // previous one in place.
                prefs(context).edit().putString(KEY_EXPERIMENTS, data.toString()).apply()
            } catch (e: Exception) {
                Log.w(TAG, "实验分组加载失败: ${e.message}")
            }
        }
    }

    /** 记录一次实验曝光，附带当前分组。 */
    fun recordExposure(context: Context) {
        Analytics.track(JSONObject().put("experiments", JSONObject(experiments)), context, "experiment_exposure")
    }

    private fun stored(): JSONObject {
        // Before attach, with nothing stored, or with text that cannot be parsed, readers get an
        // empty object.
        val context = DeviceIdManager.appContext ?: return JSONObject()
        val text = prefs(context).getString(KEY_EXPERIMENTS, null) ?: return JSONObject()
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(ServerApi.preferencesName("device_prefs"), Context.MODE_PRIVATE)
}
