package com.pelrarel.xingguo.start

import android.app.Activity
import android.content.Intent

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.tauth.Tencent

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

import java.io.File
import java.time.Duration

/**
 * The start: the backend stand-in on 127.0.0.1, MainActivity launched as Android launches it, and
 * the Flutter side played from script lines (standard input, or the file named by -Dscript):
 *   call <channel> <method> [json args]   tap <view id, text or link text>   type <view id> <text>|sms:<phone>
 *   back   screen   wait <ms> (device time)   # comment
 * and the device and the other apps around it:
 *   device maker <name> | device wifi | device mobile | device phone <number>   (before launch)
 *   install <package> [wechat sdk level]   permit yes|no
 *   qq <reply json> | qq cancel   wechat auth <errCode> [code] | wechat pay <errCode>
 *   push xiaomi|vivo <payload>   launch (MainActivity; otherwise at the first other line)
 * Each channel reply and each call the app makes to the Dart side is printed, and after each line
 * the top screen's class and visible texts ([x] / [ ] before check boxes, a web view's URL).
 */
@RunWith(RobolectricTestRunner::class)
class StartHost {

    /** Calls whose reply came after their line: printed when it arrives. */
    private val pending = mutableListOf<Pair<String, Host.Reply>>()
    /** How many of the app's calls to the Dart side are printed already. */
    private var shown = 0

    @Test
    fun run() {
        val host = Host()
        // The device has been on for a while before the app launches.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        val script = System.getProperty("script")?.takeIf { it.isNotEmpty() }
        val lines = if (script != null) File(script).readLines() else generateSequence(::readLine).toList()
        for (line in lines.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            try {
                val word = line.substringBefore(' ')
                if (host.screens.isEmpty() && word != "device" && word != "install") host.launch()
                run(host, line)
            } catch (e: Exception) {
                println("  failed: ${e.message}")
            }
        }
        println("external apps asked: " + host.external.joinToString { it.toString() })
    }

    private fun run(host: Host, line: String) {
        val parts = line.split(Regex("\\s+"), limit = 4)
        val rest = line.substringAfter(' ').trim()
        when (parts[0]) {
            "launch" -> Unit
            "device" -> when (parts[1]) {
                "maker" -> host.device(maker = parts[2])
                "phone" -> host.device(phone = parts[2])
                else -> host.device(wifi = parts[1] == "wifi")
            }
            "install" -> parts.getOrNull(2)?.let { host.installApp(parts[1], it.toInt()) } ?: host.installApp(parts[1])
            "permit" -> host.answerPermissions(parts[1] == "yes")
            "qq" -> if (rest == "cancel") host.replyFromApp(Tencent.QQ_PACKAGE, Activity.RESULT_CANCELED, null)
                else host.replyFromApp(Tencent.QQ_PACKAGE, Activity.RESULT_OK, Intent().putExtra(Tencent.KEY_RESPONSE, rest))
            "wechat" -> host.replyFromWechat(
                if (parts[1] == "pay") PayResp().apply { errCode = parts[2].toInt(); returnKey = "T" + System.nanoTime() }
                else SendAuth.Resp().apply { errCode = parts[2].toInt(); code = parts.getOrNull(3) })
            "push" -> host.pushClick(parts[1], parts.getOrElse(2) { "" })
            "call" -> {
                val args = parts.getOrNull(3)?.let { toMap(JSONObject(it)) }
                val reply = host.call(parts[1], parts[2], args)
                println("  $reply")
                if (!reply.done) pending += "${parts[1]} ${parts[2]}" to reply
            }
            "tap" -> host.tap(rest)
            "type" -> {
                // "sms:<phone>" reads the code the backend's SMS gateway stand-in sent to that phone.
                val text = line.split(Regex("\\s+"), limit = 3).getOrElse(2) { "" }
                host.type(parts[1], if (text.startsWith("sms:")) Host.backend.smsCode(text.removePrefix("sms:")) ?: "" else text)
            }
            "back" -> host.back()
            "wait" -> host.passTime(parts[1].toLong())
            "screen" -> Unit
            else -> println("  unknown command")
        }
        if (host.screens.isNotEmpty()) {
            val sent = host.messenger.sentToDart
            sent.drop(shown).forEach { println("  to Flutter: ${it.channel.substringAfterLast('/')} ${it.call.method} ${it.call.arguments}") }
            shown = sent.size
        }
        pending.filter { it.second.done }.forEach {
            println("  reply to ${it.first}: ${it.second}")
            pending.remove(it)
        }
        if (host.screens.isNotEmpty()) println("  " + host.screen())
    }

    private fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { plain(json.get(it)) }

    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> toMap(v)
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }
}
