/*
 * Sends analytics events to the backend without blocking the caller. Each track call launches its
 * own coroutine on the IO pool under a supervisor job, so one failed upload never cancels others
 * or reaches the caller.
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
 * 埋点上报：事件在 IO 线程发往后端，失败只记日志，不影响调用方。
 */
object Analytics {

    private const val TAG = "Analytics"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun track(json: JSONObject, context: Context, event: String) {
        // The coroutine keeps only the application context, never the caller's.
        val appContext = context.applicationContext
        scope.launch {
            try {
                ServerApi.call(appContext, "/api_v2/analytics/event", JSONObject().put("event", event).put("params", json))
            } catch (e: Exception) {
                Log.w(TAG, "上报失败 $event: ${e.message}")
            }
        }
    }
}
