/*
 * Keeps one pending phone-binding ticket in its own preferences file. save overwrites it, load
 * returns it only while expires_at is in the future, and clear wipes the whole file.
 */
package com.pelrarel.xingguo

import android.content.Context

/**
 * 未完成的手机绑定：保存绑定票据，下次打开登录页时继续；过期的票据视为不存在。
 */
object PendingSessionStore {

    data class PendingSession(val ticket: String, val platform: String, val expiresAt: Long)

    fun save(context: Context, ticket: String, platform: String, expiresAt: Long) {
        prefs(context).edit()
            .putString("ticket", ticket)
            .putString("platform", platform)
            .putLong("expires_at", expiresAt)
            .apply()
    }

    /** expiresAt 为毫秒时间戳；已过期时清除并返回 null。 */
    fun load(context: Context): PendingSession? {
        val prefs = prefs(context)
        val ticket = prefs.getString("ticket", null) ?: return null
        // A ticket saved without expires_at reads as 0 and so counts as expired.
        val expiresAt = prefs.getLong("expires_at", 0L)
        // Example: expiresAt 5000 with the clock at 5000 is already expired, so it is removed.
        if (expiresAt <= System.currentTimeMillis()) {
            clear(context)
            return null
        }
        return PendingSession(ticket, prefs.getString("platform", "") ?: "", expiresAt)
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(ServerApi.preferencesName("pending_session"), Context.MODE_PRIVATE)
}
