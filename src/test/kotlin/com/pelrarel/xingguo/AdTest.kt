/*
 * Drives the app's "ad" method channel through Host.call and checks the replies against TTAdSdk,
 * whose static fields inject a start error, a load error or an ad lifetime. Each test launches the
 * app, usually runs initAdSDK through started(), then loads and shows rewarded ads per scene,
 * where the empty scene is the default slot. The host is pumped after a show so the reload it
 * triggers can finish. The watchdog test builds RewardShowWatchdog directly against the live
 * RewardVideoManager instance.
 */
package com.pelrarel.xingguo

import com.bytedance.sdk.openadsdk.TTAdSdk
import com.pelrarel.xingguo.start.Host
import kotlin.jvm.internal.Ref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdTest {
    private val host = Host()

    /**
     * TTAdSdk's fields and the xingguo.env property are process-wide, so without this reset one
     * test's injected errors, short lifetime or test environment would carry into the next test.
     */
    @After
    fun tearDown() {
        TTAdSdk.nextStartError = 0
        TTAdSdk.nextLoadError = 0
        TTAdSdk.adLifetimeMillis = LIFETIME
        System.clearProperty("xingguo.env")
    }

    /**
     * The varargs become the call's argument map, so ad("loadRewardAd") sends an empty map. The
     * Reply carries value, errorCode and done.
     */
    private fun ad(method: String, vararg args: Pair<String, Any>) = host.call("ad", method, mapOf(*args))
    private fun map(method: String, vararg args: Pair<String, Any>) = ad(method, *args).value as Map<*, *>
    /**
     * An empty scene asks about the default slot, the one loaded with slot_id only.
     */
    private fun has(scene: String = "") = ad("hasRewardAd", "scene" to scene).value

    private fun started() {
        host.launch()
        assertEquals(true, map("initAdSDK")["success"])
    }

    @Test
    fun initReportsStartFailureThenStarts() {
        host.launch()
        // Before initAdSDK has succeeded, a load fails with LOAD_FAILED.
        assertEquals("LOAD_FAILED", ad("loadRewardAd", "slot_id" to "s1").errorCode)
        TTAdSdk.nextStartError = 4321
        val failed = ad("initAdSDK")
        // The injected code comes back as the reply's value beside INIT_FAILED. The next init
        // succeeds without resetting nextStartError, so the injected error is expected to hit one
        // start only.
        assertEquals("INIT_FAILED" to 4321, failed.errorCode to failed.value)
        assertEquals(true, map("initAdSDK")["success"])
    }

    @Test
    fun loadsDefaultAndSceneAdsApartAndReportsLoadError() {
        started()
        assertEquals(true, ad("setUserId", "user_id" to "u1").value)
        assertEquals(true, map("loadRewardAd", "slot_id" to "s1")["success"])
        assertEquals(true, map("loadRewardAd", "scene" to "daily")["success"])
        assertEquals(listOf(true, true), listOf(has(), has("daily")))
        TTAdSdk.nextLoadError = 4200
        // A failed load in one scene leaves the ad already held for another scene in place.
        val failed = ad("loadRewardAd", "scene" to "weekly")
        assertEquals("LOAD_FAILED" to 4200, failed.errorCode to failed.value)
        assertEquals(true, has("daily"))
    }

    @Test
    fun showAnswersRewardAfterCloseAndReloadsDefault() {
        started()
        ad("loadRewardAd", "slot_id" to "s1")
        val r = map("showRewardAd", "user_id" to "u1")
        assertEquals(listOf(true, 1000, "pangle", 1000.0, "s1", "complete"),
            listOf(r["success"], r["reward"], r["adn"], r["ecpm"], r["slot_id"], r["view_result"]))
        assertNotEquals("", r["trans_id"])
        // After the show the default slot reloads. Pumping lets that load finish before has() and
        // the second show, whose trans_id must differ.
        host.pump()
        assertEquals(true, has())
        assertNotEquals(r["trans_id"], map("showRewardAd")["trans_id"])
    }

    @Test
    fun showWithoutMatchingOrValidAdAnswersMinus103() {
        started()
        assertEquals(-103, map("showRewardAd")["code"])
        ad("loadRewardAd", "slot_id" to "s1", "scene" to "daily")
        assertEquals(-103, map("showRewardAd", "scene" to "weekly")["code"])
        assertEquals(true, map("showRewardAd", "scene" to "daily")["success"])
        host.pump()
        // With a zero lifetime both loads give ads that are already expired, so both shows below
        // answer -103. Once pumped, only the default slot holds an ad again; the daily one does
        // not.
        TTAdSdk.adLifetimeMillis = 0
        ad("loadRewardAd", "scene" to "daily")
        ad("loadRewardAd")
        TTAdSdk.adLifetimeMillis = LIFETIME
        assertEquals(-103, map("showRewardAd", "scene" to "daily")["code"])
        assertEquals(-103, map("showRewardAd")["code"])
        host.pump()
        assertEquals(listOf(true, false), listOf(has(), has("daily")))
    }

    @Test
    fun hasRewardAdIsPerSceneAndClearsMismatchedOrExpiredAds() {
        started()
        assertEquals(false, has())
        ad("loadRewardAd", "slot_id" to "s1", "scene" to "daily")
        // Order matters here: asking about the default scene clears the daily ad as a mismatch, so
        // the later has("daily") is false too.
        assertEquals(listOf(false, false, false), listOf(has(), has("weekly"), has("daily")))
        TTAdSdk.adLifetimeMillis = 0
        ad("loadRewardAd")
        assertEquals(false, has())
    }

    @Test
    fun watchdogFailsAShowThatNeverAppearedOnce() {
        started()
        ad("loadRewardAd", "slot_id" to "s1")
        val manager = RewardVideoManager.instance!!
        val codes = mutableListOf<Int>()
        manager.showCallback = { _, _, code -> codes += code }
        // With its first flag set the watchdog reports nothing. With both flags clear, the first
        // run reports -102 and clears showCallback, so the second run has no callback left to
        // call.
        RewardShowWatchdog(Ref.BooleanRef().apply { element = true }, Ref.BooleanRef(), manager, false, host.top).run()
        val dog = RewardShowWatchdog(Ref.BooleanRef(), Ref.BooleanRef(), manager, false, host.top)
        dog.run()
        dog.run()
        assertEquals(listOf(-102), codes)
        assertEquals(null, manager.showCallback)
    }

    @Test
    fun testEnvironmentAnswersOnlyHasAdAndUserId() {
        System.setProperty("xingguo.env", "test")
        host.launch()
        assertEquals(false, has())
        assertEquals(true, ad("setUserId", "user_id" to "u1").value)
        // In the test environment only hasRewardAd (false) and setUserId answer; the other three
        // methods error with UNAVAILABLE_IN_TEST.
        for (m in listOf("initAdSDK", "loadRewardAd", "showRewardAd")) assertEquals("UNAVAILABLE_IN_TEST", ad(m).errorCode)
    }

    private companion object {
        /**
         * 30 * 60 * 1000 = 1,800,000 ms, the lifetime tearDown restores.
         */
        const val LIFETIME = 30 * 60 * 1000L
    }
}
