/*
 * Runs carrier one-tap phone verification on top of PhoneNumberAuthHelper, either to log in or to
 * bind a phone number. All coroutines share one main-thread supervisor scope, so a failing
 * coroutine does not cancel the others. The object's fields hold state shared across flows: the
 * cached SDK secret, one shared helper, the init and prefetch flags, the environment state, and a
 * generation counter with the activity that owns the flow. The auth step reuses or fetches the
 * secret, initializes the SDK once, installs a token listener, builds the page and requests a
 * token. The token then goes to the handler passed in by login or bindPhone, and cancel, secret
 * expiry and other failures map to callbacks.
 */
package com.pelrarel.xingguo

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 阿里云号码认证（一键登录 + 一键绑定手机）。
 */
object PhoneAuthManager {

    private const val TAG = "PhoneAuthManager"
    /**
     * String result codes matched against TokenRet.code in the listeners set by startAuth; the
     * page-opened code is ignored and only the token code carries a token.
     */
    internal const val CODE_GET_TOKEN_SUCCESS = "600000"
    internal const val CODE_START_AUTHPAGE_SUCCESS = "600001"
    internal const val CODE_SECRET_INVALID = "600017"
    internal const val CODE_USER_CANCEL = "700000"

    /**
     * The Main dispatcher keeps SDK callbacks re-posted here, view building and user callbacks on
     * the main thread. SupervisorJob keeps one failed launch from cancelling the scope, which
     * lives as long as this object.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * WIFI is set directly by prefetch without starting any work; UNKNOWN remains until a result
     * is recorded.
     */
    enum class EnvState { UNKNOWN, READY, UNAVAILABLE, WIFI }

    @Volatile var envState: EnvState = EnvState.UNKNOWN
        internal set
    @Volatile internal var flowOwner: WeakReference<Activity>? = null      // flow 拥有者宿主 Activity（防生命周期泄漏）
    /**
     * Example: flow A takes 1 and flow B takes 2; a late token for A compares 1 with 2 and is
     * dropped.
     */
    @Volatile internal var authGeneration = 0                              // 流程代数计数（竞态守卫）
    /**
     * Reused by every later flow until a listener sees CODE_SECRET_INVALID and clears it.
     */
    internal var cachedSecret: String? = null
    /**
     * Created lazily from the application context on the first flow and reused; destroy clears it,
     * so the next flow calls getInstance again.
     */
    internal var helper: PhoneNumberAuthHelper? = null
    /**
     * Guards setAuthSDKInfo so it runs once per secret; cleared together with cachedSecret when
     * the SDK rejects the secret.
     */
    @Volatile internal var sdkInited = false
    @Volatile internal var prefetchStarted = false                         // 预取进行中不重复启动

    // ========== 对外结果接口 ==========
    interface Callback {
        fun onSuccess(info: PhoneUserInfo)
        fun onCancel()                   // 一键登录窗：用户点返回等（非异常）
        fun onSwitchToSms()              // 切换短信验证码
        fun onSwitchToWechat()           // 切换微信登录
        fun onSwitchToQQ()               // 切换 QQ 登录
        fun onError(msg: String)
    }

    /**
     * User data returned by phoneLogin and passed to Callback.onSuccess.
     */
    data class PhoneUserInfo(
        val userId: Long,
        val username: String,
        val avatar: String,
        val phone: String,
        val token: String,
    )

    interface BindCallback {
        fun onSuccess()
        fun onConflict(msg: String)                      // 该手机号已被其它账号绑定
        fun onNeedsConfirm(msg: String)                  // 需二次确认后重新绑定
        fun onSwitchToSms()
        fun onCancel()
        fun onError(msg: String)
    }

    /**
     * Returned by bindPhoneApi; Confirm carries a confirmToken along with the message for a second
     * confirmation step.
     */
    sealed class BindResult {
        object Success : BindResult()
        data class Confirm(val confirmToken: String, val message: String) : BindResult()
        data class Conflict(val message: String) : BindResult()
        data class Error(val message: String) : BindResult()
    }

    // ========== 对外入口 ==========

    /** 异步预取：Secret → 初始化 SDK → 预取号；envState=READY，失败→UNAVAILABLE，Wi-Fi 下→WIFI。 */
    fun prefetch(context: Context) {
        // The flag stays set while a prefetch runs, so overlapping calls return at once.
        // prefetchFlow and its listener clear it when the prefetch ends, so a later call retries.
        if (prefetchStarted) return
        // The Wi-Fi check comes before the flag is set, so a call on Wi-Fi leaves prefetchStarted
        // false and a later call on mobile data can still start a prefetch.
        if (isOnWifi(context)) {
            // Carrier one-tap needs mobile data, so there is nothing to prefetch on Wi-Fi.
            envState = EnvState.WIFI
            return
        }
        prefetchStarted = true
        // Only the application context goes into the coroutine, so the caller's activity is not
        // held while it runs.
        scope.launch { prefetchFlow(context.applicationContext) }
    }

    /**
     * Reads only the active network; if there is none or it has no capabilities, the ?. chain
     * yields null, the result is false and prefetch goes ahead.
     */
    private fun isOnWifi(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /** 等待（≤timeoutMs）环境结果后回调。 */
    fun awaitEnvState(timeoutMs: Long, cb: (EnvState) -> Unit) {
        // The callback is still posted through launch, so it always runs after this method
        // returns, never inline. While the state is UNKNOWN it is polled until the timeout, so
        // cb may still receive UNKNOWN and callers must handle every state.
        scope.launch {
            if (envState != EnvState.UNKNOWN) notifyEnvState(cb) else awaitEnvStateWithTimeout(timeoutMs, cb)
        }
    }

    /** 一键登录：取得运营商 token 后换取用户信息。 */
    fun login(activity: Activity, cb: Callback) {
        // Login shows the third-party bar. Server failures reach onError through loginWithPhone.
        scope.launch {
            // Arguments are positional: error handler, isBind=false, the SMS, WeChat and QQ
            // switches, the token handler, then cancel. The token handler starts a new coroutine
            // for the server login.
            startAuthFlow(
                activity,
                { cb.onError(it) },
                false,
                { cb.onSwitchToSms() },
                { cb.onSwitchToWechat() },
                { cb.onSwitchToQQ() },
                { accessToken -> scope.launch { loginWithPhone(activity, accessToken, cb) } },
                { cb.onCancel() },
            )
        }
    }

    /** 一键绑定手机号：ticket 非空时绑定到票据对应账号，否则绑定到当前登录账号。 */
    fun bindPhone(activity: Activity, cb: BindCallback, ticket: String? = null) {
        // The third-party callbacks are unused here: the bind page has no third-party bar.
        scope.launch {
            // Same positional order as login, but with isBind=true and no-op lambdas in the WeChat
            // and QQ slots; ticket is passed on to handleBindPhone.
            startAuthFlow(
                activity,
                { cb.onError(it) },
                true,
                { cb.onSwitchToSms() },
                {},
                {},
                { accessToken -> scope.launch { handleBindPhone(activity, accessToken, ticket, cb) } },
                { cb.onCancel() },
            )
        }
    }

    /** 仅当调用方是当前流程的拥有者（或拥有者已回收）时才退出授权页并释放。 */
    fun destroy(caller: Activity) {
        // A cleared WeakReference yields null, so once the owner is collected any caller may
        // release. Example: A starts a flow and B then becomes owner; when A's teardown calls
        // this, it returns here and B's page stays open.
        val owner = flowOwner?.get()
        if (owner != null && owner !== caller) return
        // quitLoginPage errors are swallowed, so the helper and owner below are cleared in every
        // case.
        try {
            helper?.quitLoginPage()
        } catch (e: Throwable) {
        }
        helper = null
        flowOwner = null
    }

    // ========== IO RPC ==========

    suspend fun fetchAuthSdkSecret(context: Context): String = withContext(Dispatchers.IO) {
        // Runs the request on the IO dispatcher; its exceptions reach the caller, and startAuth
        // turns them into an empty secret.
        fetchAuthSdkSecretRequest(context)
    }

    /**
     * Unlike the other two RPCs, this wrapper does not switch dispatchers itself.
     */
    suspend fun phoneLogin(context: Context, accessToken: String): PhoneUserInfo = phoneLoginFlow(context, accessToken)

    suspend fun bindPhoneApi(context: Context, accessToken: String, ticket: String? = null): BindResult =
        withContext(Dispatchers.IO) {
            bindPhoneRequest(context, accessToken, ticket)
        }

    // ========== 私有：流程 ==========

    internal fun deviceIdOf(context: Context): String {
        try {
            // Any failure or a null id falls back to "", so callers can test isNotEmpty.
            val id = DeviceIdManager.getDeviceId(context)
            if (id != null) return id
        } catch (e: Throwable) {
        }
        return ""
    }

    /**
     * Precondition: a non-empty secret, which startAuth checks first. The flag is set only after
     * setAuthSDKInfo returns, so if that call throws, the next flow tries again.
     */
    internal fun ensureSdkInited(h: PhoneNumberAuthHelper, secret: String) {
        if (sdkInited) return
        h.setAuthSDKInfo(secret)
        sdkInited = true
    }

    /** 拉起授权页并取 token。isBind：绑定 true（不显示第三方登录栏）/ 登录 false。 */
    private fun startAuth(
        activity: Activity,
        onToken: (String) -> Unit,
        onSwitchToSms: () -> Unit,
        onCancel: () -> Unit,
        onError: (String) -> Unit,
        isBind: Boolean,
        onSwitchToWechat: (() -> Unit)? = null,
        onSwitchToQQ: (() -> Unit)? = null,
    ) {
        // The whole flow runs on the main dispatcher; the secret fetch is its only suspension
        // point.
        scope.launch {
            // 新一轮流程开始后，旧流程的迟到回调一律丢弃
            val generation = ++authGeneration
            // The owner is recorded before the fetch, so destroy from this activity can release
            // the helper even while the fetch is pending.
            flowOwner = WeakReference(activity)
            // A fetch failure becomes an empty string, reported through onError below; a
            // successful fetch is cached for later flows.
            val secret = try {
                cachedSecret ?: fetchAuthSdkSecret(activity.applicationContext).also { cachedSecret = it }
            } catch (e: Exception) {
                ""
            }
            // The fetch suspends, so a newer flow may have started in the meantime; this flow then
            // exits without reporting anything.
            if (generation != authGeneration) return@launch
            if (secret.isEmpty()) {
                onError("号码认证鉴权失败，请稍后再试")
                return@launch
            }
            // getInstance gets the application context, so the shared helper does not keep this
            // activity alive.
            val h = helper ?: PhoneNumberAuthHelper.getInstance(activity.applicationContext, null)
                .also { helper = it }
            // Setting the listener replaces any earlier flow's listener on the shared helper, and
            // each listener also checks its captured generation.
            h.setAuthListener(object : TokenResultListener {
                override fun onTokenSuccess(ret: String?) {
                    // SDK callbacks are re-posted to the main scope before any state or UI is
                    // touched.
                    scope.launch {
                        if (generation != authGeneration) return@launch
                        val tokenRet = TokenRet.fromJson(ret)
                        // Only the page-opened and token codes are handled; any other code, or a
                        // JSON string that parses to null, is ignored.
                        when (tokenRet?.code) {
                            CODE_START_AUTHPAGE_SUCCESS -> Unit
                            CODE_GET_TOKEN_SUCCESS -> {
                                // The page is closed before the token is handed on, so the token
                                // handler runs with the auth page already gone.
                                h.quitLoginPage()
                                onToken(tokenRet.token)
                            }
                        }
                    }
                }

                override fun onTokenFailed(ret: String?) {
                    scope.launch {
                        if (generation != authGeneration) return@launch
                        val tokenRet = TokenRet.fromJson(ret)
                        // Each failure closes the page first, whatever its code.
                        h.quitLoginPage()
                        when (tokenRet?.code) {
                            CODE_USER_CANCEL -> onCancel()
                            CODE_SECRET_INVALID -> {
                                // Secret 失效：清缓存，下次流程重新拉取并初始化
                                cachedSecret = null
                                sdkInited = false
                                onError("号码认证鉴权失败，请稍后再试")
                            }
                            else -> onError(tokenRet?.msg ?: "认证失败，请稍后再试")
                        }
                    }
                }
            })
            // The listener is set before init, and the page is configured before getLoginToken, so
            // the token request uses this flow's views and listener.
            ensureSdkInited(h, secret)
            configureAuthPage(activity, h, isBind, onSwitchToSms, onSwitchToWechat, onSwitchToQQ)
            // 5000 is the timeout argument passed to the SDK.
            h.getLoginToken(activity, 5000)
        }
    }

    internal fun configureAuthPage(
        activity: Activity,
        helper: PhoneNumberAuthHelper,
        isBind: Boolean,
        onSwitchToSms: () -> Unit,
        onSwitchToWechat: (() -> Unit)?,
        onSwitchToQQ: (() -> Unit)?,
    ) {
        // The helper is shared, so the views of an earlier flow (a login page's third-party bar)
        // are removed before this page's views are added.
        helper.removeAuthRegisterViewConfig()
        val otherPhone = TextView(activity)
        // The labels here and the main button text depend on isBind, so the same page serves both
        // login and bind.
        otherPhone.text = if (isBind) "其他手机号码绑定" else "其他手机号码登录"
        otherPhone.setTextColor(Color.parseColor("#333333"))
        otherPhone.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        otherPhone.gravity = Gravity.CENTER
        val otherPhoneBg = GradientDrawable()
        // A 25dp radius on a 50dp-high row gives fully rounded ends.
        otherPhoneBg.cornerRadius = dp(activity, 25f).toFloat()
        otherPhoneBg.setColor(Color.parseColor("#F2F3F5"))
        otherPhone.background = otherPhoneBg
        val otherPhoneParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 50f))
        // Margins go through the dp helper: the row is inset 28dp on each side and placed 420dp
        // from the top.
        otherPhoneParams.setMargins(dp(activity, 28f), dp(activity, 420f), dp(activity, 28f), 0)
        otherPhone.layoutParams = otherPhoneParams
        helper.addAuthRegistViewConfig(
            "other_phone_login",
            AuthRegisterViewConfig.Builder()
                .setView(otherPhone)
                .setRootViewId(0)
                .setCustomInterface {
                    // Uses the object field rather than the helper parameter; if destroy has
                    // cleared it, the quit is skipped and onSwitchToSms still runs.
                    PhoneAuthManager.helper?.quitLoginPage()
                    onSwitchToSms()
                }
                .build()
        )

        // 第三方登录栏：仅登录且至少有一种第三方方式时显示
        if (!isBind && (onSwitchToWechat != null || onSwitchToQQ != null)) {
            val bar = LinearLayout(activity)
            bar.orientation = LinearLayout.VERTICAL
            bar.gravity = Gravity.CENTER_HORIZONTAL
            val barParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Anchored to the bottom of the page and raised 48dp from it.
            barParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            barParams.bottomMargin = dp(activity, 48f)
            bar.layoutParams = barParams

            val title = TextView(activity)
            title.text = "——  其他登录方式  ——"
            title.setTextColor(Color.parseColor("#999999"))
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            title.gravity = Gravity.CENTER
            bar.addView(title)

            val icons = LinearLayout(activity)
            icons.orientation = LinearLayout.HORIZONTAL
            icons.gravity = Gravity.CENTER
            val iconsParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            iconsParams.topMargin = dp(activity, 20f)
            icons.layoutParams = iconsParams
            // QQ is added first; the gap between the icons comes only from WeChat's 44dp start
            // margin, which applies even when WeChat is shown alone.
            if (onSwitchToQQ != null) {
                icons.addView(thirdPartyIcon(activity, R.drawable.ic_qq, R.drawable.bg_circle_qq, "QQ登录") {
                    thirdPartyClick(activity, onSwitchToQQ)
                })
            }
            if (onSwitchToWechat != null) {
                val wechat = thirdPartyIcon(activity, R.drawable.ic_wechat, R.drawable.bg_circle_wechat, "微信登录") {
                    thirdPartyClick(activity, onSwitchToWechat)
                }
                (wechat.layoutParams as LinearLayout.LayoutParams).marginStart = dp(activity, 44f)
                icons.addView(wechat)
            }
            bar.addView(icons)
            helper.addAuthRegistViewConfig(
                "third_party_bar",
                AuthRegisterViewConfig.Builder()
                    .setView(bar)
                    .setRootViewId(0)
                    .setCustomInterface { }
                    .build()
            )
        }

        // setPrivacyState(false) makes the agreement checkbox start unchecked, and thirdPartyClick
        // checks that state before any third-party switch; the privacy alert settings apply to the
        // page's own login button.
        helper.setAuthUIConfig(
            AuthUIConfig.Builder()
                .setNavHidden(true)
                .setStatusBarColor(Color.parseColor("#FDF0F0"))
                .setLightColor(true)
                .setAuthPageActIn("auth_no_anim", "auth_no_anim")
                .setAuthPageActOut("auth_no_anim", "auth_no_anim")
                .setPageBackgroundPath("bg_auth_page")
                .setLogoImgPath("auth_logo")
                .setLogoOffsetY(110)
                .setLogoWidth(88)
                .setLogoHeight(88)
                .setSloganTextSizeDp(13)
                .setSloganTextColor(Color.parseColor("#999999"))
                .setSloganOffsetY(250)
                .setNumberColor(Color.BLACK)
                .setNumberSizeDp(28)
                .setNumFieldOffsetY(280)
                .setLogBtnText(if (isBind) "本机号码一键绑定" else "本机号码一键登录")
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnBackgroundPath("btn_onetap_login")
                .setLogBtnOffsetY(350)
                .setSwitchAccHidden(true)
                .setAppPrivacyOne("《用户协议》", "https://api.app.example/user-agreement")
                .setAppPrivacyTwo("《隐私政策》", "https://api.app.example/privacy")
                .setAppPrivacyColor(Color.GRAY, Color.parseColor("#D4767E"))
                .setPrivacyState(false)
                .setCheckedImgPath("ic_auth_cb_checked")
                .setUncheckedImgPath("ic_auth_cb_unchecked")
                .setCheckBoxWidth(20)
                .setCheckBoxHeight(20)
                .setPrivacyOffsetY(495)
                .setPrivacyAlertIsNeedShow(true)
                .setPrivacyAlertIsNeedAutoLogin(true)
                .setPrivacyAlertMaskIsNeedShow(true)
                .setPrivacyAlertAlignment(Gravity.CENTER)
                .setPrivacyAlertWidth(300)
                .setPrivacyAlertHeight(220)
                .setPrivacyAlertBackgroundColor(Color.WHITE)
                .setPrivacyAlertCornerRadiusArray(intArrayOf(16, 16, 16, 16))
                .setPrivacyAlertTitleTextSize(16)
                .setPrivacyAlertTitleOffsetY(18)
                .setPrivacyAlertTitleColor(Color.parseColor("#333333"))
                .setPrivacyAlertContentTextSize(13)
                .setPrivacyAlertContentHorizontalMargin(20)
                .setPrivacyAlertContentVerticalMargin(10)
                .setPrivacyAlertContentColor(Color.parseColor("#D4767E"))
                .setPrivacyAlertContentBaseColor(Color.parseColor("#666666"))
                .setPrivacyAlertBtnContent("同意并登录")
                .setPrivacyAlertBtnWidth(252)
                .setPrivacyAlertBtnHeigth(44)
                .setPrivacyAlertBtnTextSize(15)
                .setPrivacyAlertBtnBackgroundImgPath("btn_onetap_login")
                .setPrivacyAlertBtnTextColor(Color.WHITE)
                .setPrivacyAlertCloseBtnShow(true)
                .create()
        )
    }

    /** 第三方登录点击：须先勾选协议。 */
    private fun thirdPartyClick(activity: Activity, action: () -> Unit) {
        // The third-party views are custom, so the agreement check is done here by asking the
        // helper; a null helper counts as unchecked and shows the toast.
        if (helper?.queryCheckBoxIsChecked() == true) {
            helper?.quitLoginPage()
            action()
            return
        }
        Toast.makeText(activity, "请先同意相关协议", Toast.LENGTH_SHORT).show()
    }

    private fun thirdPartyIcon(
        activity: Activity,
        iconRes: Int,
        bgRes: Int,
        label: String,
        onClick: () -> Unit,
    ): LinearLayout {
        // Builds a vertical item: a 44dp icon with 10dp padding on every side, which leaves a 24dp
        // image area, above a 12sp label 6dp below it. The whole item is the click target.
        val item = LinearLayout(activity)
        item.orientation = LinearLayout.VERTICAL
        item.gravity = Gravity.CENTER_HORIZONTAL
        item.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val icon = ImageView(activity)
        icon.setBackgroundResource(bgRes)
        val pad = dp(activity, 10f)
        icon.setPadding(pad, pad, pad, pad)
        icon.setImageDrawable(AppCompatResources.getDrawable(activity, iconRes))
        icon.layoutParams = LinearLayout.LayoutParams(dp(activity, 44f), dp(activity, 44f))
        item.addView(icon)
        val text = TextView(activity)
        text.text = label
        text.setTextColor(Color.parseColor("#666666"))
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        text.gravity = Gravity.CENTER
        val textParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textParams.topMargin = dp(activity, 6f)
        text.layoutParams = textParams
        item.addView(text)
        item.setOnClickListener { onClick() }
        return item
    }

    // ========== 工具 ==========

    private fun dp(context: Context, value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).toInt()
}
