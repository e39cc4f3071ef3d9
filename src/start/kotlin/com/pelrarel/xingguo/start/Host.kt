package com.pelrarel.xingguo.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import backend.BackendServer

import com.pelrarel.xingguo.MainActivity

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start's host, run under Robolectric: it plays Android (starts the activities the app asks
 * for, hands results back, keeps their life cycle) and the Flutter side (calls the channels).
 * Tests drive the app through it too.
 */
class Host {

    class Screen(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int, val caller: Screen?) {
        val activity: Activity get() = controller.get()
        var resumed = true
    }

    /** A channel reply as Flutter would receive it. */
    class Reply : MethodChannel.Result {
        @Volatile var done = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null

        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode; this.errorMessage = errorMessage; value = errorDetails; done = true
        }
        override fun notImplemented() { errorCode = "notImplemented"; done = true }
        override fun toString() = when {
            !done -> "(no reply yet)"
            errorCode != null -> "error $errorCode: $errorMessage" + (value?.let { " ($it)" } ?: "")
            else -> "success $value"
        }
    }

    val app = RuntimeEnvironment.getApplication()
    val screens = mutableListOf<Screen>()
    /** Intents for other apps (QQ, WeChat, a browser…), as the app sent them. */
    val external = mutableListOf<Intent>()
    val top: Activity get() = screens.last().activity

    init {
        System.setProperty("xingguo.base_url", backend.baseUrl())
    }

    /** Launches MainActivity as Android's launcher does. */
    fun launch(): MainActivity {
        start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name), -1)
        pump()
        return screens.first().activity as MainActivity
    }

    val messenger: BinaryMessenger
        get() = (screens.first { it.activity is FlutterActivity }.activity as FlutterActivity).flutterEngine.dartExecutor.binaryMessenger

    /** Calls a channel method as the Dart side does and waits up to waitMs for the reply. */
    fun call(channel: String, method: String, args: Any? = null, waitMs: Long = 3000): Reply {
        val name = if ('/' in channel) channel else "com.pelrarel.galgame/$channel"
        val reply = Reply()
        check(messenger.callFromDart(name, method, args, reply)) { "no handler on $name" }
        pumpUntil(waitMs) { reply.done }
        return reply
    }

    fun pump(ms: Long = 300) {
        pumpUntil(ms) { false }
    }

    /** Runs the main looper, other threads' work and the activity stack until cond holds or ms pass. */
    fun pumpUntil(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (true) {
            step()
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        val anyActivity = screens.lastOrNull()?.activity ?: return
        while (true) {
            val started = shadowOf(anyActivity).nextStartedActivityForResult ?: break
            start(started.intent, started.requestCode)
        }
        var changed = false
        for (screen in screens.toList().asReversed()) {
            if (!screen.activity.isFinishing) continue
            screens.remove(screen)
            val caller = screen.caller
            if (caller != null && screen.requestCode >= 0 && caller in screens) {
                shadowOf(caller.activity).receiveResult(
                    screen.intent, shadowOf(screen.activity).resultCode, shadowOf(screen.activity).resultIntent)
            }
            if (screen.resumed) screen.controller.pause()
            screen.controller.stop().destroy()
            changed = true
        }
        val last = screens.lastOrNull()
        if (changed && last != null && !last.resumed) {
            last.controller.restart().resume()
            last.resumed = true
        }
    }

    private fun start(intent: Intent, requestCode: Int) {
        val info = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.takeIf { it.packageName == app.packageName }?.name
        val cls = info?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (cls == null || !Activity::class.java.isAssignableFrom(cls)) {
            external += intent
            return
        }
        val existing = screens.lastOrNull { it.activity.javaClass == cls }
        val clearTop = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0
        if (existing != null && (clearTop || existing === screens.last() && intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)) {
            while (screens.last() !== existing) {
                screens.last().activity.finish()
                step()
            }
            if (!existing.resumed) { existing.controller.restart(); existing.resumed = true } else existing.controller.pause()
            existing.controller.newIntent(intent).resume()
            return
        }
        val caller = screens.lastOrNull()
        caller?.takeIf { it.resumed }?.let { it.controller.pause().stop(); it.resumed = false }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
        screens += Screen(controller, intent, requestCode, caller)
    }

    private fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun roots(): List<View> = listOfNotNull(openDialog()?.window?.decorView, top.window.decorView)

    /** Finds a view by its id name, else by its visible text. */
    fun view(idOrText: String): View {
        val id = app.resources.getIdentifier(idOrText, "id", app.packageName)
        for (root in roots()) {
            if (id != 0) root.findViewById<View>(id)?.let { return it }
            find(root) { it is TextView && it.isShown && it.text.toString() == idOrText }?.let { return clickableAncestor(it) }
        }
        error("no view '$idOrText' on ${top.javaClass.simpleName}")
    }

    private fun clickableAncestor(v: View): View {
        var cur: View? = v
        while (cur != null && !cur.hasOnClickListeners()) cur = cur.parent as? View
        return cur ?: v
    }

    private fun find(v: View, pred: (View) -> Boolean): View? {
        if (pred(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), pred)?.let { return it }
        return null
    }

    fun tap(idOrText: String) {
        view(idOrText).performClick()
        pump()
    }

    fun type(id: String, text: String) {
        (view(id) as EditText).setText(text)
    }

    fun back() {
        val dialog = openDialog()
        if (dialog != null) dialog.onBackPressed() else top.onBackPressed()
        pump()
    }

    /** The top screen's class and visible texts (`#id` before views that have one). */
    fun screen(): String {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) {
                val idName = if (v.id != View.NO_ID) runCatching { "#" + v.resources.getResourceEntryName(v.id) + " " }.getOrDefault("") else ""
                val text = v.text?.toString().orEmpty()
                if (text.isNotEmpty() || idName.isNotEmpty()) texts += idName + (if (v is EditText) "[$text]" else text)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots().forEach(::walk)
        val toast = ShadowToast.getTextOfLatestToast()?.let { "\n  toast: $it" } ?: ""
        return "${top.javaClass.simpleName}: " + texts.joinToString(" | ") + toast
    }

    companion object {
        /** One backend stand-in for the whole run. */
        val backend: BackendServer by lazy { BackendServer.start() }
    }
}
