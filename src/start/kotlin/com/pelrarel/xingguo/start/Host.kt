package com.pelrarel.xingguo.start

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import backend.BackendServer

import com.bytedance.sdk.openadsdk.TTAdSdk
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.pelrarel.xingguo.MainActivity
import com.pelrarel.xingguo.OaidHelper
import com.pelrarel.xingguo.PhoneAuthManager
import com.pelrarel.xingguo.QQLoginManager
import com.pelrarel.xingguo.RewardVideoManager
import com.pelrarel.xingguo.WechatLoginManager
import com.pelrarel.xingguo.push.PushRuntime
import com.pelrarel.xingguo.push.VivoPushReceiver
import com.pelrarel.xingguo.push.XiaomiPushReceiver
import com.pelrarel.xingguo.wxapi.WXEntryActivity
import com.pelrarel.xingguo.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.a.b as WechatChecksum
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.tauth.Tencent
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import com.xiaomi.mipush.sdk.PushMessageReceiver

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

import java.time.Duration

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

    /** A request the app sent to another app (QQ, WeChat, a browser…), and who waits for its reply. */
    class Outside(val intent: Intent, val requestCode: Int, val caller: Screen?) {
        override fun toString() = intent.toString()
    }

    val app = RuntimeEnvironment.getApplication()
    val screens = mutableListOf<Screen>()
    val external = mutableListOf<Outside>()
    val top: Activity get() = screens.last().activity

    init {
        System.setProperty("xingguo.base_url", backend.baseUrl())
        // Work an earlier run left in flight (a request's reply) ends here, before the reset,
        // rather than inside this run.
        repeat(10) {
            Thread.sleep(20)
            runCatching { shadowOf(Looper.getMainLooper()).idle() }
        }
        freshProcess()
        // As on Android, starting an activity that no installed app takes fails; the system's
        // permission controller takes the permission requests.
        shadowOf(app).checkActivities(true)
        handler(app.packageManager.permissionControllerPackageName, "android.content.pm.action.REQUEST_PERMISSIONS")
    }

    /** A new app process: the app's singletons (and the SDKs') start over, as after a restart. */
    fun freshProcess() {
        PhoneAuthManager.envState = PhoneAuthManager.EnvState.UNKNOWN
        PhoneAuthManager.flowOwner = null
        PhoneAuthManager.cachedSecret = null
        PhoneAuthManager.helper = null
        PhoneAuthManager.sdkInited = false
        PhoneAuthManager.prefetchStarted = false
        ReflectionHelpers.setStaticField(PhoneNumberAuthHelper::class.java, "instance", null)
        OaidHelper.reset()
        WechatLoginManager.api = null
        WechatLoginManager.isBinding = false
        WechatLoginManager.bindCallback = null
        WechatLoginManager.loginCallback = null
        QQLoginManager.tencent = null
        QQLoginManager.uiListener = null
        RewardVideoManager.instance = null
        ReflectionHelpers.setStaticField(TTAdSdk::class.java, "config", null)
        ReflectionHelpers.setStaticField(TTAdSdk::class.java, "started", false)
        PushRuntime.detach()
    }

    /** The device: its maker, whether it is on Wi-Fi or mobile data, its SIM's number. */
    fun device(maker: String? = null, wifi: Boolean? = null, phone: String? = null) {
        maker?.let { ShadowBuild.setManufacturer(it) }
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (wifi != null) {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            shadowOf(tm).setDataEnabled(!wifi)
        }
        if (phone != null) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
            shadowOf(tm).setLine1Number(phone)
            shadowOf(tm).setSimOperator("46000")
        }
    }

    /**
     * Installs another app (QQ, WeChat, Alipay) in the package manager. WeChat gets the signature
     * its SDK checks and the SDK level it reads (a low level plays an old WeChat).
     */
    fun installApp(pkg: String, wechatSdk: Int = com.tencent.mm.opensdk.constants.Build.SDK_INT) {
        val info = PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        if (pkg == WECHAT) {
            // The entry activities that WeChat's SDK starts by name.
            info.activities = arrayOf("WXEntryActivity", "WXPayEntryActivity").map {
                ActivityInfo().apply { packageName = pkg; name = "com.tencent.mm.plugin.base.stub.$it"; applicationInfo = info.applicationInfo }
            }.toTypedArray()
            val signature = ReflectionHelpers.getStaticField<String>(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE")
            info.signatures = arrayOf(Signature(signature))
            info.applicationInfo!!.metaData = Bundle().apply {
                putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", wechatSdk)
                putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity")
            }
        }
        shadowOf(app.packageManager).installPackage(info)
        if (pkg == Tencent.QQ_PACKAGE) {
            handler(pkg, Tencent.ACTION_LOGIN)
            handler(pkg, null, "mqqapi", "mqqopensdkapi")
        }
    }

    /** Makes an activity of pkg take the intents with this action, or the links with these schemes. */
    private fun handler(pkg: String, action: String?, vararg schemes: String) {
        val name = ComponentName(pkg, "$pkg.${action ?: schemes.first()}")
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply { packageName = pkg; this.name = name.className })
        shadowOf(app.packageManager).addIntentFilterForActivity(name, IntentFilter(action ?: Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            schemes.forEach(::addDataScheme)
        })
    }

    /** Answers the newest request sent to another app (QQ's auth) with that app's result. */
    fun replyFromApp(pkg: String, resultCode: Int, data: Intent?) {
        val request = external.last { (it.intent.`package` ?: it.intent.component?.packageName) == pkg }
        external.remove(request)
        val caller = checkNotNull(request.caller) { "nobody waits for $pkg" }
        shadowOf(caller.activity).receiveResult(request.intent, resultCode, data)
        pump()
    }

    /** Hands WeChat's reply (auth or pay) to the app's entry activity as WeChat sends it. */
    fun replyFromWechat(resp: BaseResp) {
        val extras = Bundle().also { resp.toBundle(it) }
        val content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
        val sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT
        val cls = if (resp is PayResp) WXPayEntryActivity::class.java else WXEntryActivity::class.java
        start(Intent(app, cls).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", sdk)
            .putExtra("_mmessage_appPackage", WECHAT)
            .putExtra("_mmessage_checksum", WechatChecksum.a(content, sdk, WECHAT)), -1)
        pump()
    }

    /** Answers the app's last permission request as the user would. */
    fun answerPermissions(grant: Boolean) {
        val screen = screens.last { shadowOf(it.activity).lastRequestedPermission != null }
        val request = shadowOf(screen.activity).lastRequestedPermission
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        external.removeAll { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        val result = if (grant) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        pump()
    }

    /** A click on a push notification, as the vendor's push service delivers it. */
    fun pushClick(vendor: String, payload: String) {
        val intent = if (vendor == "vivo") {
            Intent(app, VivoPushReceiver::class.java).putExtra(OpenClientPushMessageReceiver.EXTRA_PARAMS, hashMapOf("xg" to payload))
        } else {
            Intent(app, XiaomiPushReceiver::class.java).putExtra(PushMessageReceiver.EXTRA_CONTENT, payload)
        }
        app.sendBroadcast(intent)
        pump()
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

    /** Lets ms of device time pass (SystemClock, the main looper's delayed work), and as much time for other threads. */
    fun passTime(ms: Long) {
        for (passed in 0 until ms step 100) {
            val step = minOf(100, ms - passed)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            pump(step)
        }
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
        // Robolectric hands the newest start first: they are started in the order the app asked.
        generateSequence { shadowOf(anyActivity).nextStartedActivityForResult }.toList().asReversed()
            .forEach { start(it.intent, it.requestCode) }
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
            external += Outside(intent, requestCode, asker())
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
        val caller = asker()
        caller?.takeIf { it.resumed }?.let { it.controller.pause().stop(); it.resumed = false }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(cls as Class<Activity>, intent)
        if (requestCode >= 0 && caller != null) shadowOf(controller.get()).setCallingActivity(caller.activity.componentName)
        screens += Screen(controller.setup(), intent, requestCode, caller)
    }

    /** The screen that asks for a start: the newest one that is not closing (a closing page asks nothing). */
    private fun asker(): Screen? = screens.lastOrNull { !it.activity.isFinishing }

    /** The newest dialog when it is showing over the top screen. */
    private fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && activityOf(it.context) === top }

    private fun activityOf(context: Context): Activity? =
        context as? Activity ?: (context as? ContextWrapper)?.baseContext?.let(::activityOf)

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

    /** Clicks a view (by id or text), else a link in a text (with or without 《》) as a finger would. */
    fun tap(idOrText: String) {
        val view = runCatching { view(idOrText) }
        val link = if (view.isFailure) link(idOrText.trim('《', '》')) else null
        if (link != null) link.first.onClick(link.second) else view.getOrThrow().performClick()
        pump()
    }

    private fun link(text: String): Pair<ClickableSpan, TextView>? {
        for (root in roots()) {
            var link: Pair<ClickableSpan, TextView>? = null
            find(root) { v ->
                val spanned = (v as? TextView)?.takeIf { it.isShown }?.text as? Spanned ?: return@find false
                link = spanned.getSpans(0, spanned.length, ClickableSpan::class.java).firstOrNull {
                    spanned.substring(spanned.getSpanStart(it), spanned.getSpanEnd(it)).trim('《', '》') == text
                }?.let { it to v as TextView }
                link != null
            }
            link?.let { return it }
        }
        return null
    }

    fun type(id: String, text: String) {
        (view(id) as EditText).setText(text)
    }

    fun back() {
        val dialog = openDialog()
        if (dialog != null) dialog.onBackPressed() else top.onBackPressed()
        pump()
    }

    /** The top screen's class and visible texts (`#id` before views that have one), and a web view's URL. */
    fun screen(): String {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            val idName = if (v.id > 0) runCatching { "#" + v.resources.getResourceEntryName(v.id) + " " }.getOrDefault("") else ""
            if (v is WebView) texts += idName + v.url
            if (v is TextView) {
                val text = v.text?.toString().orEmpty()
                val mark = if (v is CompoundButton) (if (v.isChecked) "[x] " else "[ ] ") else ""
                if (text.isNotEmpty() || idName.isNotEmpty()) texts += idName + mark + (if (v is EditText) "[$text]" else text)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots().forEach(::walk)
        val toast = ShadowToast.getTextOfLatestToast()?.let { "\n  toast: $it" } ?: ""
        return "${top.javaClass.simpleName}: " + texts.joinToString(" | ") + toast
    }

    companion object {
        const val WECHAT = "com.tencent.mm"

        /** One backend stand-in for the whole run. */
        val backend: BackendServer by lazy { BackendServer.start() }
    }
}
