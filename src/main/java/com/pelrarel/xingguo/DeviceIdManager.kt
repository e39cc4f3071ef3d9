/*
 * Creates a random UUID device id once, at init, and keeps it in device_prefs; until then
 * getDeviceId returns "". init also stores the application context and starts the experiments
 * load.
 */
package com.pelrarel.xingguo

import android.content.Context

import java.util.UUID

/**
 * 设备唯一标识：用户同意隐私协议后（init）随机生成一次并保存，之后一直沿用；同意前为空。
 */
object DeviceIdManager {

    private const val KEY_DEVICE_ID = "device_id"

    /** attach 时保存的 Application Context，供没有 Context 的调用方使用。 */
    @Volatile var appContext: Context? = null
        private set

    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    /** 同意隐私协议后调用：生成（若尚无）设备标识，然后加载设备的实验分组。 */
    fun init(context: Context) {
        // attach comes first because DeviceExperiments reads its stored groups through appContext.
        attach(context)
        val prefs = prefs(context)
        // An empty stored id counts as missing, so a new one is made.
        if (prefs.getString(KEY_DEVICE_ID, null).isNullOrEmpty()) {
            prefs.edit().putString(KEY_DEVICE_ID, UUID.randomUUID().toString()).apply()
        }
        DeviceExperiments.load(context.applicationContext)
    }

    fun getDeviceId(context: Context): String = prefs(context).getString(KEY_DEVICE_ID, null) ?: ""

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(ServerApi.preferencesName("device_prefs"), Context.MODE_PRIVATE)
}
