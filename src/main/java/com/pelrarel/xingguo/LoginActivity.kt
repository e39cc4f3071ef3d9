/*
 * Runs the login screen: it requires agreement acceptance, then either starts a phone one-tap
 * login automatically or sends the user to the SMS account page. onCreate sets up SDKs, views,
 * agreement links and click listeners, records experiment exposure, then calls checkFirstLaunch,
 * which shows a blocking agreement dialog or continues straight to OAID/BDConvert setup and the
 * automatic launch. One-tap, SMS, WeChat and QQ logins all end in handleLoginSuccess, where
 * LoginFlow decides between opening phone binding and returning RESULT_OK. onActivityResult routes
 * child results by request code. The autoLaunchedOneTap flag and PendingSessionStore together keep
 * the automatic launch to one per instance and let a pending bind take priority over it.
 */
package com.pelrarel.xingguo

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import com.tencent.tauth.Tencent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Not private because OaidCallback logs through activity.TAG.
     */
    val TAG = "LoginActivity"
    private lateinit var onetapBtn: Button
    private lateinit var otherPhoneBtn: View
    private lateinit var wechatLoginBtn: View
    private lateinit var qqLoginBtn: View
    private lateinit var agreeCheckBox: CheckBox
    private lateinit var agreementText: TextView
    /** 发起一键登录时显示的占位视图。 */
    private lateinit var onetapPlaceholder: View
    /**
     * Held so onDestroy can dismiss the dialog if the activity goes away while it is still
     * showing.
     */
    private var agreementDialog: Dialog? = null
    /**
     * Set only by autoLaunchOneTap and never reset, so it limits the automatic launch to one per
     * activity instance; relaunchOneTapFromSubPage does not check it.
     */
    private var autoLaunchedOneTap = false

    /**
     * 根据环境状态自动拉起一键登录或进入账号登录页，只执行一次。
     */
    private fun autoLaunchOneTap() {
        // The flag is set before anything else so a second call never starts a second launch. Both
        // the agreement button and checkFirstLaunch reach this method.
        // A pending bind, resumed in onCreate, takes the place of the automatic launch.
        if (autoLaunchedOneTap || PendingSessionStore.load(this) != null) return
        autoLaunchedOneTap = true
        onetapPlaceholder.visibility = View.VISIBLE

        // Only the WIFI state skips one-tap; every other state, including any unknown one, still
        // goes through the mobile-data check.
        when (PhoneAuthManager.envState) {
            PhoneAuthManager.EnvState.WIFI -> goAccountLogin()   // WiFi 环境直接去账号页
            else -> launchOneTapOrAccount()
        }
    }

    /** 移动数据开启时发起一键登录，否则直接进入账号登录页。 */
    private fun launchOneTapOrAccount() {
        // The automatic and relaunch paths pass passivePrefetch = true, while the one-tap button
        // uses the default false.
        if (isCellularDataEnabled()) performOneTapLogin(passivePrefetch = true)
        else {
            Log.d(TAG, "预取号 READY 但移动数据关闭，跳过一键登录，直接进验证码页")
            goAccountLogin()
        }
    }

    /** 移动数据是否开启；低版本系统或检测失败时视为开启。 */
    private fun isCellularDataEnabled(): Boolean {
        // Below API 26 the check is skipped and the method returns true; any Throwable is logged
        // and also gives true, so a failed check never blocks one-tap.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return (getSystemService(TELEPHONY_SERVICE) as TelephonyManager).isDataEnabled
            }
        } catch (t: Throwable) {
            Log.w(TAG, "移动数据状态检测失败，放行一键登录", t)
        }
        return true
    }

    fun goAccountLogin() {
        // Started without a request code and followed by finish(), so no result comes back here,
        // unlike openSmsLogin, which waits on REQ_SMS_LOGIN.
        startActivity(Intent(this, SmsLoginActivity::class.java).putExtra("mode", "login"))
        finish()
    }

    fun hideOneTapPlaceholder() {
        onetapPlaceholder.visibility = View.GONE
    }

    /**
     * Used only by reportLaunch; the SupervisorJob keeps a failed child from cancelling the scope,
     * and Dispatchers.Main runs the block on the UI thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        window.statusBarColor =
            ContextCompat.getColor(this, R.color.rose_primary_light)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true

        // 初始化第三方 SDK
        SdkInitializer.init(this)
        // 注册微信 API
        WechatLoginManager.init(this)
        // 初始化 QQ SDK
        QQLoginManager.init(this)

        // initViews must run before checkFirstLaunch, because autoLaunchOneTap sets
        // onetapPlaceholder, a lateinit that would throw if still unset.
        initViews()
        setupAgreementText()
        setupClickListeners()

        // 读取实验参数 aa.login_page
        if (DeviceExperiments.params.has("aa.login_page")) {
            // A present key whose value is not a Boolean records no exposure; a missing key or a
            // Boolean value records it. The value itself is only logged.
            val loginPageParam = DeviceExperiments.params.opt("aa.login_page") as? Boolean
            if (loginPageParam == null) {
                Log.w("Experiments", "参数 aa.login_page 的值类型不对，当作没有实验: " + DeviceExperiments.params.opt("aa.login_page"))
            } else {
                DeviceExperiments.recordExposure(this)
                Log.d("Experiments", "读参数 aa.login_page = $loginPageParam")
            }
        } else {
            DeviceExperiments.recordExposure(this)
        }

        // Runs before the bind restore, but autoLaunchOneTap returns early whenever
        // PendingSessionStore holds a ticket, so the bind page wins.
        checkFirstLaunch()

        // 恢复未完成的绑定
        if (savedInstanceState == null) {
            restorePendingBindIfAny()
        }
    }

    /**
     * 若本地有未完成的绑定票据，直接跳 SmsLoginActivity(bind) 让用户继续。
     */
    private fun restorePendingBindIfAny() {
        val pending = PendingSessionStore.load(this) ?: return
        val intent = Intent(this, SmsLoginActivity::class.java)
            .putExtra("mode", "bind")
            .putExtra("ticket", pending.ticket)
        // The result arrives in onActivityResult under REQ_BIND_PHONE. A non-OK result clears the
        // stored ticket.
        startActivityForResult(intent, REQ_BIND_PHONE)
    }

    private fun initViews() {
        onetapBtn = findViewById(R.id.btn_onetap_login)
        otherPhoneBtn = findViewById(R.id.btn_other_phone_login)
        wechatLoginBtn = findViewById(R.id.btn_wechat_login)
        qqLoginBtn = findViewById(R.id.btn_qq_login)
        agreeCheckBox = findViewById(R.id.checkbox_agree)
        agreementText = findViewById(R.id.tv_agreement)
        onetapPlaceholder = findViewById(R.id.onetap_placeholder)
    }

    private fun setupAgreementText() {
        val originalText = "我已阅读并同意隐私政策、用户协议、未成年人信息保护规则"
        val agreementLabels = listOf("隐私政策", "用户协议", "未成年人信息保护规则")

        val spannableString = SpannableString(originalText)
        val roseColor = ContextCompat.getColor(this, R.color.rose_primary)

        // Each label must occur in originalText, or indexOf returns -1 and setSpan throws. For
        // example, "隐私政策" starts at index 7, so its span covers 7 to 11. Indexes 0 to 2 go to
        // AgreementSpan; the dialog uses 3 and 4.
        agreementLabels.forEachIndexed { index, label ->
            val start = originalText.indexOf(label)
            val end = start + label.length
            spannableString.setSpan(AgreementSpan(this, index), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(roseColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        agreementText.text = spannableString
        // Without LinkMovementMethod the TextView does not send taps to the clickable
        // AgreementSpans.
        agreementText.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun onAgreementAccepted() {
        // Uses the same preferences name and key that checkFirstLaunch reads, so acceptance
        // persists across starts.
        val prefs: SharedPreferences = getSharedPreferences(ServerApi.preferencesName(PREFS_NAME), MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_AGREEMENT_ACCEPTED, true).apply()
        initOaidThenBDConvert()
        // Only this first-acceptance path reports a launch; the already-accepted branch of
        // checkFirstLaunch does not.
        reportLaunch()
        autoLaunchOneTap()
    }

    private fun initOaidThenBDConvert() {
        Log.d(TAG, "开始初始化OAID...")
        SdkInitializer.initAfterAgreement(this)
        OaidHelper.init(this, OaidCallback(this))
    }

    /**
     * Both the success and the error callback end in initBDConvert, so BDConvert setup continues
     * whether or not an OAID is obtained. runOnUiThread moves the work onto the main thread
     * whatever thread calls back.
     */
    private class OaidCallback(private val activity: LoginActivity) : OaidHelper.OaidCallback {
        override fun onOaidResult(oaid: String?, vaid: String?, aaid: String?) {
            activity.runOnUiThread {
                Log.d(activity.TAG, "OAID获取成功: $oaid")
                activity.initBDConvert()
            }
        }

        override fun onError(errorCode: Int, errorMsg: String) {
            activity.runOnUiThread {
                Log.e(activity.TAG, "OAID获取失败: $errorMsg")
                activity.initBDConvert()
            }
        }
    }

    /**
     * 初始化巨量引擎 Convert SDK，仅正式环境。
     */
    fun initBDConvert() {
        // Outside production the method does nothing.
        if (!ServerApi.isProduction()) return
        Log.d(TAG, "LoginActivity: 开始初始化 BDConvert SDK...")
        // Initialisation runs on a new background thread, and exceptions are caught there, so a
        // failure is only logged.
        Thread {
            try {
                // 构建配置
                val config = BDConvertConfig().apply {
                    setAutoSendLaunchEvent(true) // 自动发送 APP_LAUNCH 事件
                    setEnableLog(true) // 调试日志
                    setPlaySessionEnable(true) // 播放会话
                    setEnableOAID(true) // 从 oneid 中获取 OAID 信息
                    // The lambda reads OaidHelper.oaid each time the SDK asks, so a value set
                    // after init is still seen.
                    setCustomOaidCallback { OaidHelper.oaid } // 自定义 OAID 回调
                    setLifecycleCallback { } // 生命周期回调
                }

                // 初始化 SDK
                BDConvert.init(this, config, this)
                Log.d(TAG, "LoginActivity: BDConvert SDK 初始化调用完成")
            } catch (e: Exception) {
                Log.e(TAG, "LoginActivity: BDConvert SDK 初始化失败: ${e.message}", e)
            }
        }.start()
    }

    private fun checkFirstLaunch() {
        val prefs: SharedPreferences = getSharedPreferences(ServerApi.preferencesName(PREFS_NAME), MODE_PRIVATE)
        val isAccepted = prefs.getBoolean(KEY_AGREEMENT_ACCEPTED, false)

        // The dialog path waits for the agree button to reach onAgreementAccepted; the accepted
        // path starts OAID setup and the automatic launch right away.
        if (!isAccepted) {
            showAgreementDialog()
        } else {
            initOaidThenBDConvert()
            autoLaunchOneTap()
        }
    }

    /** 登录成功：按结果拉起手机绑定页，或返回 RESULT_OK 并关闭。 */
    fun handleLoginSuccess(
        loginType: String,
        userId: String,
        username: String,
        numericUserId: Long,
        avatar: String,
        token: String? = null,
        sourceIsPhone: Boolean = true,
    ) {
        when (LoginFlow.afterLogin(this, loginType, userId, username, numericUserId, avatar, token, sourceIsPhone)) {
            LoginFlow.PostLoginDecision.GO_BIND_PHONE -> {
                val intent = Intent(this, SmsLoginActivity::class.java)
                    .putExtra("mode", "bind")
                // The binding page's result comes back through onActivityResult under
                // REQ_BIND_PHONE, like restorePendingBindIfAny.
                startActivityForResult(intent, REQ_BIND_PHONE)
            }
            LoginFlow.PostLoginDecision.FINISH_OK -> {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    /** 保存待绑定票据并拉起手机绑定页。 */
    fun openBindWithTicket(ticket: String, platform: String, expiresAt: Long) {
        // The ticket is saved before the bind page opens, so restorePendingBindIfAny can resume it
        // on a later fresh create if binding is left unfinished.
        PendingSessionStore.save(this, ticket, platform, expiresAt)
        val intent = Intent(this, SmsLoginActivity::class.java)
            .putExtra("mode", "bind")
            .putExtra("ticket", ticket)
        startActivityForResult(intent, REQ_BIND_PHONE)
    }

    fun openPrivacyPage(type: String) {
        val intent = Intent(this, PrivacyActivity::class.java)
        intent.putExtra("type", type)
        startActivity(intent)
    }

    /**
     * 子页面返回时：显示占位并重新发起一键登录。
     */
    private fun relaunchOneTapFromSubPage() {
        // Unlike autoLaunchOneTap, this skips the once-only flag and the WiFi and mobile-data
        // checks, and calls one-tap directly.
        onetapPlaceholder.visibility = View.VISIBLE
        performOneTapLogin(passivePrefetch = true)
    }

    /** 上报启动事件。 */
    fun reportLaunch() {
        coroutineScope.launch {
            try {
                val json = JSONObject()
                    .put("launch_time", System.currentTimeMillis())
                Analytics.track(json, applicationContext, "app_launch")
            } catch (e: Exception) {
                Log.e(TAG, "Analytics log failed", e)
            }
        }
    }

    private fun performOneTapLogin(passivePrefetch: Boolean = false) {
        PhoneAuthManager.login(this, OneTapCallback(this, passivePrefetch))
    }

    override fun onBackPressed() {
        // Finishes this task's activities rather than going back, so leaving the login screen
        // closes the app.
        finishAffinity()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapperHelper.wrap(newBase))
    }

    /** 绑定成功 → 返回 RESULT_OK 并关闭；子页未成功返回 → 重新发起一键登录。 */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_BIND_PHONE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK)
                finish()
            } else {
                // A bind that ends without success removes the pending ticket, so the next fresh
                // create will not resume it. It also wipes all of user_prefs before one-tap is
                // offered again.
                PendingSessionStore.clear(this)
                getSharedPreferences(ServerApi.preferencesName("user_prefs"), MODE_PRIVATE).edit().clear().apply()
                relaunchOneTapFromSubPage()
            }
            return
        }
        if (requestCode == REQ_SMS_LOGIN) {
            if (resultCode == RESULT_OK && data != null) {
                // A missing user_id falls back to 0L, giving userIdStr "0". handleLoginSuccess
                // gets sourceIsPhone = true by default.
                val userId = data.getLongExtra("user_id", 0L)
                val userIdStr = userId.toString()
                val username = data.getStringExtra("username") ?: ""
                val avatar = data.getStringExtra("avatar") ?: ""
                handleLoginSuccess("phone", userIdStr, username, userId, avatar, data.getStringExtra("token"))
            } else {
                relaunchOneTapFromSubPage()
            }
            return
        }
        // Any other request code goes to the Tencent SDK, but only while QQLoginManager has a
        // listener set.
        QQLoginManager.uiListener?.let { listener ->
            Tencent.onActivityResultData(requestCode, resultCode, data, listener)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        agreementDialog?.dismiss()
        agreementDialog = null
        // Called after super.onDestroy so PhoneAuthManager can release whatever it holds for this
        // activity.
        PhoneAuthManager.destroy(this)
    }

    private fun showAgreementDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_agreement)
        // With both cancel options off, neither back nor an outside tap can close the dialog; only
        // agree or exit close it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            // The width is 85% of the screen, for example 1080 px * 0.85 = 918 px, and the height
            // wraps the content.
            window.setLayout(
                (resources.displayMetrics.widthPixels * 0.85).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            window.setGravity(Gravity.CENTER)
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.5f)
        }

        // 设置用户协议文本
        val linksText = dialog.findViewById<TextView>(R.id.tv_agreement_links)
        setupDialogAgreementLinks(linksText)

        // 设置按钮点击事件
        dialog.findViewById<Button>(R.id.btn_agree).setOnClickListener {
            // Acceptance is saved and the follow-up work started before the dialog is dismissed.
            onAgreementAccepted()
            dialog.dismiss()
        }

        dialog.findViewById<TextView>(R.id.btn_exit).setOnClickListener {
            finishAffinity()
        }

        dialog.show()
        // Stored only after show() so onDestroy can dismiss it later.
        agreementDialog = dialog
    }

    private fun setupDialogAgreementLinks(textView: TextView) {
        val originalText = "请您阅读《用户协议》和《隐私政策》"
        // "《用户协议》" starts at index 4 and ends at 10, and "《隐私政策》" covers 11 to 17. The brackets
        // are inside the clickable, coloured range.
        val userAgreementStart = originalText.indexOf("《用户协议》")
        val userAgreementEnd = userAgreementStart + "《用户协议》".length
        val privacyStart = originalText.indexOf("《隐私政策》")
        val privacyEnd = privacyStart + "《隐私政策》".length

        val spannableString = SpannableString(originalText)
        val roseColor = ContextCompat.getColor(this, R.color.rose_primary)

        // Indexes 3 and 4 are kept separate from the 0 to 2 used for the on-page agreement text.
        val userAgreementSpan = AgreementSpan(this, 3)
        spannableString.setSpan(userAgreementSpan, userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(roseColor), userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacySpan = AgreementSpan(this, 4)
        spannableString.setSpan(privacySpan, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(roseColor), privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        textView.text = spannableString
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * 启动短信验证码登录页。
     */
    private fun openSmsLogin() {
        val intent = Intent(this, SmsLoginActivity::class.java)
            .putExtra("mode", "login")
        // Unlike goAccountLogin, this activity stays open, and the SMS result comes back under
        // REQ_SMS_LOGIN.
        startActivityForResult(intent, REQ_SMS_LOGIN)
    }

    fun performQQLogin() {
        if (!QQLoginManager.isQQInstalled(this)) {
            Toast.makeText(this, "请先安装QQ客户端", Toast.LENGTH_SHORT).show()
            return
        }
        QQLoginManager.login(this, object : LoginCallback {
            override fun onSuccess(userInfo: UserInfo) {
                Log.d("QQLoginManager", "登录成功: ${userInfo.nickname}")
                // The QQ callbacks post to the UI thread themselves. The WeChat callbacks below
                // call handleLoginSuccess and show toasts directly.
                runOnUiThread {
                    val qqUserId = "qq_${userInfo.openId}"
                    // Third-party logins pass a prefixed open ID as userId and 0L as
                    // numericUserId.
                    handleLoginSuccess("qq", qqUserId, userInfo.nickname, 0L, userInfo.avatarUrl)
                }
            }
            override fun onFailed(error: String) {
                Log.e("QQLoginManager", "登录失败: $error")
                runOnUiThread { Toast.makeText(applicationContext, error, Toast.LENGTH_SHORT).show() }
            }
            override fun onCancelled() {
                Log.d("QQLoginManager", "用户取消登录")
                // A cancelled QQ login shows the placeholder again and retries one-tap, the same
                // as a failed sub-page.
                runOnUiThread { relaunchOneTapFromSubPage() }
            }
        })
    }

    private fun setupClickListeners() {
        onetapBtn.setOnClickListener {
            // The click is tracked before the agreement check, so clicks with the box unticked are
            // recorded with is_checked = false.
            val json = JSONObject()
                .put("is_checked", agreeCheckBox.isChecked)
                .put("source", "brand_page")
            Analytics.track(json, applicationContext, "login_onetap_click")

            if (!agreeCheckBox.isChecked) {
                showAgreementRequiredToast()
            } else {
                // The one-tap button calls performOneTapLogin directly and skips the WiFi and
                // mobile-data checks used by the automatic path.
                performOneTapLogin()
            }
        }
        otherPhoneBtn.setOnClickListener {
            if (!agreeCheckBox.isChecked) {
                showAgreementRequiredToast()
            } else {
                openSmsLogin()
            }
        }
        wechatLoginBtn.setOnClickListener {
            if (!agreeCheckBox.isChecked) {
                showAgreementRequiredToast()
            } else {
                performWechatLogin()
            }
        }
        qqLoginBtn.setOnClickListener {
            if (!agreeCheckBox.isChecked) {
                showAgreementRequiredToast()
            } else {
                performQQLogin()
            }
        }
    }

    private fun showAgreementRequiredToast() {
        Toast.makeText(this, "请先同意相关协议", Toast.LENGTH_SHORT).show()
    }

    fun performWechatLogin() {
        // Installation is checked before version support, so a missing client always shows the
        // install message.
        if (!WechatLoginManager.isWechatInstalled()) {
            Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show()
            return
        }
        if (!WechatLoginManager.isSupported()) {
            Toast.makeText(this, "微信版本过低，请更新微信", Toast.LENGTH_SHORT).show()
            return
        }
        WechatLoginManager.login(this, object : LoginCallback {
            override fun onSuccess(userInfo: UserInfo) {
                // WeChat IDs get the "wx_" prefix, matching QQ's "qq_" scheme.
                val wechatUserId = "wx_${userInfo.openId}"
                handleLoginSuccess("wechat", wechatUserId, userInfo.nickname, 0L, userInfo.avatarUrl)
            }

            override fun onFailed(error: String) {
                Toast.makeText(applicationContext, error, Toast.LENGTH_SHORT).show()
            }

            override fun onCancelled() {
                // A cancelled WeChat login retries one-tap; a failed one only shows the error.
                relaunchOneTapFromSubPage()
            }
        })
    }

    companion object {
        private const val PREFS_NAME = "app_prefs"
        private const val KEY_AGREEMENT_ACCEPTED = "agreement_accepted"
        /**
         * The request codes must stay distinct, because onActivityResult tells bind results and
         * SMS results apart only by these values, and passes any other code to the QQ SDK.
         */
        private const val REQ_BIND_PHONE = 1001
        private const val REQ_SMS_LOGIN = 1002
    }
}
