/*
 * Checks behaviour shared by the whole app: how the xingguo.base_url and xingguo.env system
 * properties pick the server URL, production mode and preference file names; how a device id is
 * made once and sent with experiment, launch and analytics requests; and that analytics failures
 * only log. Requests are read from Host.backend's log, which every test shares, so since() looks
 * only at entries after a mark taken at the test's start. tearDown puts the properties and the
 * backend's injected failures back for the next test.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.util.Log
import com.pelrarel.xingguo.start.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppWideTest {

    private val host = Host()

    @After
    fun tearDown() {
        System.clearProperty("xingguo.env")
        // Tests clear or repoint the base URL, so it is set back to the backend's address rather
        // than just cleared.
        System.setProperty("xingguo.base_url", Host.backend.baseUrl())
        Host.backend.clearFailures()
    }

    private fun since(mark: Int, path: String) = Host.backend.requests().drop(mark).filter { it.path == path }

    @Test fun settingsChooseTheBaseUrlAndTheEnvironmentsPrefs() {
        assertEquals(Host.backend.baseUrl(), ServerApi.AUTH_BASE_URL)
        System.clearProperty("xingguo.base_url")
        // AUTH_BASE_URL is read again on each access: once the property is gone it falls back to
        // the production URL.
        assertEquals("https://api.app.example", ServerApi.AUTH_BASE_URL)
        DeviceIdManager.init(host.app)
        assertTrue(ServerApi.isProduction())
        assertEquals("user_prefs", ServerApi.preferencesName("user_prefs"))
        assertNotEquals("", DeviceIdManager.getDeviceId(host.app))
        System.setProperty("xingguo.env", "test")
        assertFalse(ServerApi.isProduction())
        assertEquals("user_prefs_test", ServerApi.preferencesName("user_prefs"))
        // In the test environment the prefs name gains a _test suffix and no device id is
        // returned.
        assertEquals("", DeviceIdManager.getDeviceId(host.app))
    }

    @Test fun deviceIdIsMadeOnceAndCarriedWithExperimentsLaunchesAndEvents() {
        val mark = Host.backend.requests().size
        // Consent is stored before launch so the app skips the consent dialog and goes on to its
        // network calls.
        host.app.getSharedPreferences(ServerApi.preferencesName("app_prefs"), Context.MODE_PRIVATE).edit()
            .putBoolean("agreement_accepted", true).commit()
        host.launch()
        val id = DeviceIdManager.getDeviceId(host.app)
        assertNotEquals("", id)
        assertTrue(host.pumpUntil(5000) { DeviceExperiments.experiments.isNotEmpty() })
        val group = DeviceExperiments.experiments["aa.login_page"]
        assertEquals(1, since(mark, "/api_v2/experiments").count { it.deviceId == id })

        host.top.finish()
        host.pump()
        // freshProcess restarts the app after its activity has finished. The experiment group must
        // be the same afterwards, and both launch requests must carry the same device id.
        host.freshProcess()
        assertEquals(group, DeviceExperiments.experiments["aa.login_page"])
        host.launch()
        assertTrue(host.pumpUntil(5000) { since(mark, "/api_v2/app/launch").size == 2 })
        assertEquals(id, DeviceIdManager.getDeviceId(host.app))
        assertEquals(listOf(id, id), since(mark, "/api_v2/app/launch").map { it.deviceId })

        DeviceExperiments.recordExposure(host.app)
        assertTrue(host.pumpUntil(5000) { since(mark, "/api_v2/analytics/event").isNotEmpty() })
        // single() also asserts that exactly one event was sent after the mark.
        val event = since(mark, "/api_v2/analytics/event").single()
        assertEquals(id, event.deviceId)
        assertEquals("experiment_exposure", event.body.getString("event"))
        assertEquals(group, event.body.getJSONObject("params").getJSONObject("experiments").getString("aa.login_page"))
    }

    @Test fun failingOrUnreachableServerLeavesAnalyticsQuiet() {
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions thrown on background threads land in this handler, so an analytics failure
        // that escaped as an exception would fail the final assertion.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        fun warnings() = ShadowLog.getLogsForTag("Analytics").count { it.type == Log.WARN }
        try {
            Host.backend.fail("/api_v2/analytics/event", 500, "down")
            Analytics.track(JSONObject(), host.app, "failing")
            assertTrue(host.pumpUntil(5000) { warnings() == 1 })
            // Repointing the base URL makes the second event fail to connect; the longer 15 s wait
            // leaves time for the connection attempt to fail.
            System.setProperty("xingguo.base_url", "http://127.0.0.1:9")
            Analytics.track(JSONObject(), host.app, "unreachable")
            assertTrue(host.pumpUntil(15000) { warnings() == 2 })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }
}
