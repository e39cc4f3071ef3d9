package com.pelrarel.xingguo.start

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File

/**
 * The start: the backend stand-in on 127.0.0.1, MainActivity launched as Android launches it, and
 * the Flutter side played from script lines (standard input, or the file named by -Dscript):
 *   call <channel> <method> [json args]   tap <view id or text>   type <view id> <text>
 *   back   screen   wait <ms>   # comment
 * Each channel reply is printed, and after each line the top screen's class and visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartHost {

    @Test
    fun run() {
        val host = Host()
        host.launch()
        println(host.screen())
        val script = System.getProperty("script")?.takeIf { it.isNotEmpty() }
        val lines = if (script != null) File(script).readLines() else generateSequence(::readLine).toList()
        for (line in lines.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            try {
                run(host, line)
            } catch (e: Exception) {
                println("  failed: ${e.message}")
            }
        }
        println("external apps asked: " + host.external.joinToString { it.toString() })
    }

    private fun run(host: Host, line: String) {
        val parts = line.split(Regex("\\s+"), limit = 4)
        when (parts[0]) {
            "call" -> {
                val args = parts.getOrNull(3)?.let { toMap(JSONObject(it)) }
                println("  " + host.call(parts[1], parts[2], args))
            }
            "tap" -> host.tap(line.substringAfter(' ').trim())
            "type" -> host.type(parts[1], line.split(Regex("\\s+"), limit = 3).getOrElse(2) { "" })
            "back" -> host.back()
            "wait" -> host.pump(parts[1].toLong())
            "screen" -> Unit
            else -> println("  unknown command")
        }
        println("  " + host.screen())
    }

    private fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { plain(json.get(it)) }

    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> toMap(v)
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        else -> v
    }
}
