/*
 * Robolectric tests for push registration and notification clicks. They check what reaches
 * preferences and the Dart side. Each test sets the device maker, launches and answers the
 * permission prompt, then reads the token saved in push_prefs and the onToken messages sent on the
 * push channel. Xiaomi and vivo register, and other makers register nothing. The vivo stub's
 * PushClient.nextTurnOnPushFailure switch is reset after each test.
 */
package com.pelrarel.xingguo.push

import android.content.Intent
import com.pelrarel.xingguo.MainActivity
import com.pelrarel.xingguo.start.Host
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.PushMessageReceiver
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val host = Host()

    @After
    fun tearDown() {
        PushClient.nextTurnOnPushFailure = 0
    }

    private fun token() = host.app.getSharedPreferences("push_prefs", 0).getString("token", null)
    /**
     * The messenger can be swapped, as in the click test, which reads the engine of the
     * MainActivity it builds.
     */
    private fun sent(method: String, messenger: BinaryMessenger = host.messenger) = messenger.sentToDart
        .filter { it.channel == "com.pelrarel.galgame/push" && it.call.method == method }
        .map { it.call.arguments as Map<*, *> }

    private fun register(maker: String) {
        host.device(maker = maker)
        host.launch()
        host.answerPermissions(true)
    }

    /**
     * Requires both no stored token and no onToken message at all.
     */
    private fun assertNoToken() {
        assertNull(token())
        assertEquals(emptyList<Any>(), sent("onToken"))
    }

    @Test
    fun xiaomiRegistersOnPermissionAnswerAndIgnoresFailedResult() {
        host.device(maker = "Xiaomi")
        host.launch()
        // This register result has a non-zero result code, and before the permission answer it
        // must store and send nothing.
        host.app.sendBroadcast(Intent(host.app, XiaomiPushReceiver::class.java)
            .putExtra(PushMessageReceiver.EXTRA_COMMAND, "register")
            .putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 70000004L)
            .putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, arrayListOf("bad")))
        host.pump()
        assertNoToken()
        host.answerPermissions(true)
        // Registration follows the permission answer, and the stored token must equal
        // MiPushClient's regId.
        val regId = MiPushClient.getRegId(host.app)
        assertEquals(regId, token())
        assertEquals(mapOf("vendor" to "xiaomi", "token" to regId), sent("onToken").last())
    }

    @Test
    fun vivoRegisters() {
        register("vivo")
        assertNotNull(token())
        assertEquals(mapOf("vendor" to "vivo", "token" to token()), sent("onToken").last())
    }

    @Test
    fun vivoTurnOnFailureLeavesNoToken() {
        // STATE_NOT_SUPPORTED makes the next turn-on fail, so registration must leave no token.
        PushClient.nextTurnOnPushFailure = PushClient.STATE_NOT_SUPPORTED
        register("vivo")
        assertNoToken()
    }

    @Test
    fun otherMakersRegisterNothing() {
        register("samsung")
        assertNoToken()
    }

    @Test
    fun clicksReachFlutterAlsoBeforeLaunch() {
        // The p1 click arrives before any MainActivity exists. It must still reach Flutter first,
        // ahead of p2 from the launch intent, p3 and p4 from newIntent.
        host.pushClick("xiaomi", "p1")
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(host.app, MainActivity::class.java).putExtra("xg", "p2")).setup()
        host.pushClick("vivo", "p3")
        main.newIntent(Intent(host.app, MainActivity::class.java).putExtra("xg", "p4"))
        assertEquals(listOf("p1", "p2", "p3", "p4"),
            sent("onNotificationClick", main.get().flutterEngine.dartExecutor.binaryMessenger).map { it["payload"] })
    }
}
