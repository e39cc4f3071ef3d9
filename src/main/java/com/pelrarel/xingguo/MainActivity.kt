/*
 * Hosts the Flutter UI and answers four method channels (payment, auth, ad and QQ) by reading the
 * "user_prefs" preferences, starting native activities or SDK flows, and replying through each
 * call's Result. Replies that come later are parked until the native side finishes: loginResult,
 * paymentResult, QQ and WeChat bind callbacks, and RewardVideoManager.showCallback, each answered
 * once. The channels and the shared ad manager are set up in configureFlutterEngine. onCreate
 * registers the WeChat pay receiver and, only when the agreement flag is stored, runs the device
 * ID, launch report, OAID and then BDConvert in that order. onDestroy detaches push, cancels the
 * coroutine scope and unregisters the receiver.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.mtesttools.api.TTMediationTestTool
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent
import com.pelrarel.xingguo.push.PushRuntime
import com.pelrarel.xingguo.wxapi.WXPayEntryActivity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * As a FlutterActivity it owns the engine passed to configureFlutterEngine, so every channel
 * handler below runs on this instance and reaches its fields and preferences directly.
 */
class MainActivity : FlutterActivity() {
    
    /**
     * Channel names must match the Dart side exactly; if either side is renamed alone, Flutter
     * reports MissingPluginException for every call on that channel.
     */
    private val PAYMENT_CHANNEL = "com.pelrarel.galgame/payment"
    private val AUTH_CHANNEL = "com.pelrarel.galgame/auth"
    // 广告相关（穿山甲激励视频广告）
    private val AD_CHANNEL = "com.pelrarel.galgame/ad"
    // QQ 入群 / 群名片
    private val QQ_CHANNEL = "com.pelrarel.galgame/qq"
    // 请求码管理（用于标识不同 Activity 的返回结果）
    companion object {
        /**
         * onActivityResult has branches only for these two codes; every other request code falls
         * through to the QQ handler there, so any new activity started for a result needs its own
         * branch.
         */
        private const val LOGIN_REQUEST_CODE = 1001
        @Volatile
        var authChannel: MethodChannel? = null
        private const val PAYMENT_REQUEST_CODE = 2001
    }
    
    /**
     * Holds the startLogin reply until onActivityResult answers it once and clears it; a second
     * startLogin before the first returns replaces it, and only the latest caller gets an answer.
     */
    private var loginResult: MethodChannel.Result? = null
    /**
     * Filled by startPayment and answered either by the PAYMENT_REQUEST_CODE branch of
     * onActivityResult or by handleWechatPayResult; each path sets it back to null after replying,
     * so one result is never answered twice.
     */
    internal var paymentResult: MethodChannel.Result? = null
    /**
     * Assigned in configureFlutterEngine before the ad channel handler is registered, so
     * handleAdCall never sees it uninitialised.
     */
    private lateinit var rewardVideoManager: RewardVideoManager

    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, and Dispatchers.Main
     * means code after withContext resumes on the main thread, where MethodChannel replies are
     * expected.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // 微信支付相关
    private val wechatPayReceiver = WechatPayReceiver(this)
    /**
     * onResume consults the pending WeChat result only while this is true, and
     * handleWechatPayResult sets it back to false once a result has been handled.
     */
    internal var isWaitingForWechatPay = false

    override fun attachBaseContext(newBase: Context) {
        // The wrapped context is handed to super, so every resource and service lookup by this
        // activity goes through what ContextWrapperHelper.wrap returns.
        super.attachBaseContext(ContextWrapperHelper.wrap(newBase))
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Attached before the channels are created and detached in onDestroy, so push handling
        // shares the lifetime of this engine's messenger.
        PushRuntime.attach(this, flutterEngine.dartExecutor.binaryMessenger)

        // 初始化激励视频广告管理器（单例）
        rewardVideoManager = RewardVideoManager.instance ?: synchronized(RewardVideoManager) {
            // Double-checked creation: a fast unsynchronised read, then a second read under a lock
            // on the RewardVideoManager companion, so two racing callers still end up sharing one
            // instance that outlives this activity.
            RewardVideoManager.instance ?: RewardVideoManager().also { RewardVideoManager.instance = it }
        }

        // 支付MethodChannel
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PAYMENT_CHANNEL).setMethodCallHandler { call, result ->
            handlePaymentCall(call, result)
        }
        
        // 授权MethodChannel
        authChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, AUTH_CHANNEL).also { ch ->
            ch.setMethodCallHandler { call, result ->
                handleAuthCall(call, result)
            }
        }
        
        // 广告MethodChannel（穿山甲激励视频广告）
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, AD_CHANNEL).setMethodCallHandler { call, result ->
            handleAdCall(call, result)
        }

        // QQ 入群 / 群名片原生通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, QQ_CHANNEL).setMethodCallHandler { call, result ->
            handleQqCall(call, result)
        }
    }
    
    /**
     * 处理支付相关调用
     */
    private fun handlePaymentCall(call: MethodCall, result: MethodChannel.Result) {
        // The environment check comes before the method switch, so outside production every
        // payment method, known or unknown, gets UNAVAILABLE_IN_TEST rather than notImplemented.
        if (!ServerApi.isProduction()) {
            result.error("UNAVAILABLE_IN_TEST", "测试环境未启用真实支付", null)
            return
        }
        // Only startPayment replies through paymentResult; the WeChat and Alipay branches hand
        // their Result straight to the helper that replies.
        when (call.method) {
            "startPayment" -> {
                // Stored before the activity starts so that onActivityResult can find it when
                // PaymentActivity finishes.
                paymentResult = result
                // This route takes the amount as a String with default "0", unlike the WeChat and
                // Alipay routes, which read an Int logged in fen.
                val amount = call.argument<String>("amount") ?: "0"
                val productId = call.argument<String>("product_id") ?: ""
                val productName = call.argument<String>("product_name") ?: ""

                // Returns at once; the Dart future stays open until PaymentActivity finishes.
                startPaymentActivity(amount, productId, productName)
            }
            "startWechatPay" -> {
                // 微信支付：服务端下单后调起微信APP
                val amount = call.argument<Int>("amount") ?: 0
                // A missing fruit_amount or amount becomes 0 and is still sent on; nothing here
                // rejects a zero order.
                val fruitAmount = call.argument<Int>("fruit_amount") ?: 0
                val productId = call.argument<String>("product_id") ?: ""
                val productName = call.argument<String>("product_name") ?: ""

                Log.d("MainActivity", "==================== 发起微信支付 ====================")
                Log.d("MainActivity", "Amount: $amount 分")
                Log.d("MainActivity", "FruitAmount: $fruitAmount")
                Log.d("MainActivity", "ProductId: $productId")
                Log.d("MainActivity", "ProductName: $productName")
                Log.d("MainActivity", "====================================================")

                // The Result goes along with the order data because this path may reply
                // immediately (WeChat not installed, no token) or later from PaymentHelper.
                startWechatPayment(amount, fruitAmount, productId, result)
            }
            "startAlipay" -> {
                // 支付宝支付：服务端下单后调起支付宝APP
                val amount = call.argument<Int>("amount") ?: 0
                // Same argument shape as the WeChat branch: amount in fen, fruit_amount,
                // product_id and product_name, each defaulting to 0 or "".
                val fruitAmount = call.argument<Int>("fruit_amount") ?: 0
                val productId = call.argument<String>("product_id") ?: ""
                val productName = call.argument<String>("product_name") ?: ""

                Log.d("MainActivity", "==================== 发起支付宝支付 ====================")
                Log.d("MainActivity", "Amount: $amount 分")
                Log.d("MainActivity", "FruitAmount: $fruitAmount")
                Log.d("MainActivity", "ProductId: $productId")
                Log.d("MainActivity", "ProductName: $productName")
                Log.d("MainActivity", "====================================================")

                // The product name is logged but not passed on; only amount, fruit amount and
                // product id reach the order.
                startAlipayPayment(amount, fruitAmount, productId, result)
            }
            else -> result.notImplemented()
        }
    }
    
    /**
     * 处理授权相关调用
     */
    private fun handleAuthCall(call: MethodCall, result: MethodChannel.Result) {
        // Replies for startLogin, bindQQ and bindWechat come later; every other branch replies
        // before returning.
        when (call.method) {
            "startLogin" -> {
                // 启动登录页面
                loginResult = result
                // No reply here; onActivityResult answers loginResult when LoginActivity returns.
                startLoginActivity()
            }
            "logout" -> {
                // 退出登录
                handleLogout()
                // handleLogout writes with apply(), so true is returned before the cleared
                // preferences reach disk.
                result.success(true)
            }
            "isLoggedIn" -> {
                // 检查登录状态
                result.success(checkLoginStatus())
            }
            "getUserInfo" -> {
                // 获取用户信息
                result.success(getUserInfo())
            }
            "getToken" -> {
                // 获取Token
                result.success(getToken())
            }
            "getDeviceId" -> {
                // 获取设备标识
                result.success(DeviceIdManager.getDeviceId(this@MainActivity))
            }
            "getDeviceExperiments" -> {
                // 返回设备实验分组信息
                result.success(DeviceExperiments.experiments)
            }
            "updateUserInfo" -> {
                // 更新本地缓存的用户信息（含 avatar）
                val prefs = getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
                // Only keys present in the call are written; a call with just an avatar leaves the
                // stored nickname as it was.
                val editor = prefs.edit()
                call.argument<String>("nickname")?.let { editor.putString("nickname", it) }
                call.argument<String>("avatar")?.let { editor.putString("avatar", it) }
                // apply() returns before the disk write, so a read straight after already sees the
                // new values in memory.
                editor.apply()
                // Always true, even when neither key was supplied and nothing changed.
                result.success(true)
            }
            "bindQQ" -> {
                // 用 Tencent OpenSDK 直接发起 QQ 授权（保留 result 回调，不脱离 Flutter）
                val callback = object : QQLoginManager.BindCallback {
                    // The QQ callback supplies no avatar, so the map always carries an empty
                    // string for it, keeping its keys the same as the WeChat bind reply.
                    override fun onSuccess(openId: String, nickname: String, accessToken: String, expireTime: String) {
                        result.success(mapOf(
                            "success" to true,
                            "open_id" to openId,
                            "access_token" to accessToken,
                            "nickname" to nickname,
                            "avatar" to "",
                            "expires_at" to expireTime
                        ))
                    }
                    // The message becomes the PlatformException message on the Dart side under
                    // code QQ_BIND_FAILED.
                    override fun onFail(message: String) {
                        result.error("QQ_BIND_FAILED", message, null)
                    }
                }
                // The Tencent instance is created on the first bind only and kept in static fields
                // on QQLoginManager, along with the application context, for later binds.
                if (QQLoginManager.tencent == null) {
                    QQLoginManager.appContext = applicationContext
                    QQLoginManager.tencent = Tencent.createInstance(
                        "YOUR_QQ_APP_ID",
                        this@MainActivity,
                        "com.pelrarel.xingguo.fileprovider"
                    )
                    // If creation returns null, the code goes on; qqInstalled then stays false and
                    // the caller gets the not-installed failure.
                    if (QQLoginManager.tencent == null) {
                        Log.e("QQLoginManager", "Tencent instance create fail!")
                    } else {
                        Log.d("QQLoginManager", "QQ SDK initialized successfully")
                        // Set only when an instance was created.
                        Tencent.setIsPermissionGranted(true)
                    }
                }
                // Starts false, so a null instance or an exception from isQQInstalled both end in
                // the not-installed reply.
                var qqInstalled = false
                try {
                    val tencent = QQLoginManager.tencent
                    if (tencent != null) {
                        qqInstalled = tencent.isQQInstalled(this@MainActivity)
                    }
                } catch (e: Exception) {
                    Log.e("QQLoginManager", "检查QQ安装状态失败", e)
                }
                if (!qqInstalled) {
                    callback.onFail("未安装QQ，无法使用QQ绑定")
                    // The callback has already answered Result with an error, so returning here
                    // leaves nothing pending.
                    return
                }
                // Stored on QQLoginManager so that onActivityResult, which receives QQ's reply in
                // a later callback, can hand it to this same listener and so to this call's
                // Result.
                val listener = QQLoginManager.BindUiListener(callback)
                QQLoginManager.uiListener = listener
                // "all" is the permission scope passed to login; the reply comes back through
                // onActivityResult.
                QQLoginManager.tencent?.login(this@MainActivity, "all", listener)
            }
            "bindWechat" -> {
                // 用 SendAuth 直接发起微信授权（保留 result 回调，不脱离 Flutter）
                val callback = object : WechatLoginManager.BindCallback {
                    // Unlike the QQ path, the avatar here comes from the WeChat callback.
                    override fun onSuccess(openId: String, nickname: String, accessToken: String, expireTime: String, avatar: String) {
                        result.success(mapOf(
                            "success" to true,
                            "open_id" to openId,
                            "access_token" to accessToken,
                            "nickname" to nickname,
                            "avatar" to avatar,
                            "expires_at" to expireTime
                        ))
                    }
                    // Reaches Dart as a PlatformException with code WECHAT_BIND_FAILED.
                    override fun onFail(message: String) {
                        result.error("WECHAT_BIND_FAILED", message, null)
                    }
                }
                // The WeChat API object is created and registered once, then reused from
                // WechatLoginManager by later binds.
                if (WechatLoginManager.api == null) {
                    WechatLoginManager.appContext = applicationContext
                    val api = WXAPIFactory.createWXAPI(this@MainActivity, "YOUR_WECHAT_APP_ID", true)
                    WechatLoginManager.api = api
                    api?.registerApp("YOUR_WECHAT_APP_ID")
                }
                // The install check comes before the version check, so on a device without WeChat
                // the reply is always the not-installed message.
                if (!WechatLoginManager.isWechatInstalled()) {
                    callback.onFail("未安装微信，无法使用微信绑定")
                    return
                }
                if (!WechatLoginManager.isSupported()) {
                    callback.onFail("微信版本过低，不支持微信绑定")
                    return
                }
                // The bind callback replaces any login callback and isBinding is set before
                // sending, so the request's reply finds only this callback waiting.
                WechatLoginManager.bindCallback = callback
                WechatLoginManager.loginCallback = null
                WechatLoginManager.isBinding = true
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                // A random UUID has 36 characters; removing its four dashes leaves a 32-character
                // hex string used as the request state.
                req.state = UUID.randomUUID().toString().replace("-", "")
                // When sendReq does not return true, the flags set above are rolled back and the
                // caller is answered at once; on success the answer waits for the WeChat callback.
                if (WechatLoginManager.api?.sendReq(req) != true) {
                    WechatLoginManager.isBinding = false
                    WechatLoginManager.bindCallback = null
                    callback.onFail("发起微信授权请求失败")
                }
            }
            else -> result.notImplemented()
        }
    }
    
    /**
     * 启动登录页面
     */
    private fun startLoginActivity() {
        // No extras: LoginActivity reports back only through the result code, and onActivityResult
        // reads the user data from preferences.
        val intent = Intent(this, LoginActivity::class.java)
        // LOGIN_REQUEST_CODE routes the finish to the login branch of onActivityResult.
        startActivityForResult(intent, LOGIN_REQUEST_CODE)
        // 禁用 Activity 切换动画
        overridePendingTransition(0, 0)
    }
    
    /**
     * 启动支付页面
     */
    private fun startPaymentActivity(amount: String, productId: String, productName: String) {
        // The amount stays a String end to end; PaymentActivity gets it as given, including the
        // default "0".
        val intent = Intent(this, PaymentActivity::class.java).apply {
            putExtra("amount", amount)
            putExtra("product_id", productId)
            putExtra("product_name", productName)
        }
        // PAYMENT_REQUEST_CODE routes the finish to the branch that answers paymentResult.
        startActivityForResult(intent, PAYMENT_REQUEST_CODE)
    }
    
    /**
     * 检查登录状态
     */
    private fun checkLoginStatus(): Boolean {
        // Every method here reads the same "user_prefs" file through ServerApi.preferencesName.
        val sharedPreferences = getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
        val isLoggedIn = sharedPreferences.getBoolean("is_logged_in", false)
        val accessToken = sharedPreferences.getString("jwt_token", null)
        // Both parts are needed: is_logged_in true with no jwt_token yields false, and so does a
        // token with the flag false.
        return isLoggedIn && accessToken != null
    }
    
    /**
     * 获取用户信息
     */
    private fun getUserInfo(): Map<String, Any>? {
        // Only the flag is checked here, so a user marked logged in without a token still gets a
        // map.
        val sharedPreferences = getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
        val isLoggedIn = sharedPreferences.getBoolean("is_logged_in", false)
        
        // Not logged in returns null, which reaches Dart as null, not an empty map.
        return if (isLoggedIn) {
            // "open_id" is read from the "user_id" key, while "user_id" is the server id from
            // getServerUserId; the two names do not line up with their stored keys.
            mapOf(
                "platform" to (sharedPreferences.getString("platform", "") ?: ""),
                "open_id" to (sharedPreferences.getString("user_id", "") ?: ""),
                "nickname" to (sharedPreferences.getString("nickname", "") ?: ""),
                "user_id" to getServerUserId(sharedPreferences),
                "avatar" to (sharedPreferences.getString("avatar", "") ?: "")
            )
        } else {
            null
        }
    }

    /**
     * 读取服务器用户 ID：先按 Long 读取，类型不符（以 Int 保存）时按 Int 读取。
     */
    private fun getServerUserId(prefs: SharedPreferences): Long {
        // A missing key gives 0 through the default value either way.
        return try {
            // If the value was stored as an Int, SharedPreferences throws ClassCastException here
            // rather than widening it.
            prefs.getLong("server_user_id", 0L)
        } catch (_: ClassCastException) {
            // Example: an Int 42 under the key makes getLong throw, getInt returns 42 and the
            // method returns 42L.
            prefs.getInt("server_user_id", 0).toLong()
        }
    }
    
    /**
     * 获取Token
     */
    private fun getToken(): String? {
        // Reads the same jwt_token key that checkLoginStatus and both payment paths rely on.
        val sharedPreferences = getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
        val token = sharedPreferences.getString("jwt_token", null)
        Log.d("MainActivity", "==================== getToken 调用 ====================")
        Log.d("MainActivity", "🔑 读取 Token: ${token != null}")
        Log.d("MainActivity", "📏 Token 长度: ${token?.length ?: 0}")
        if (token != null) {
            Log.d("MainActivity", "   Token 前50字符: ${token.take(50)}...")
        }
        Log.d("MainActivity", "==================================================")
        // Null when no token is stored; the Dart side receives null.
        return token
    }
    
    /**
     * 处理退出登录
     */
    private fun handleLogout() {
        // Runs before the reply to Dart, but its write is asynchronous.
        Log.d("MainActivity", "==================== 退出登录 ====================")
        
        // 清除用户数据
        val sharedPreferences = getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // clear() removes every key in "user_prefs": token, flag, nickname, avatar and server id
        // alike. The agreement flag lives in "app_prefs" and survives.
        editor.clear()
        editor.apply()
        Log.d("MainActivity", "✅ 已清除登录数据")
        
        // 跳转到登录页面由 Flutter 端处理
        Log.d("MainActivity", "📱 由 Flutter 端处理跳转到登录页面")
        // The phone-number prefetch after this mirrors the one onCreate runs for logged-out users.
        Log.d("MainActivity", "==================================================")
        
        // 预取一键登录号码
        PhoneAuthManager.prefetch(applicationContext)
    }

    /**
     * 在 IO 线程创建支付宝订单
     */
    internal suspend fun createAlipayOrder(token: String, amount: Int, fruitAmount: Int, productId: String) =
        withContext(Dispatchers.IO) {
            // Internal suspend wrapper that moves the blocking server call off the main thread;
            // the caller resumes on its own dispatcher with the result.
            ServerApi.createAlipayOrder(token, amount, fruitAmount, productId)
        }

    /**
     * 在 IO 线程创建微信预支付订单
     */
    internal suspend fun createPrepayOrder(token: String, amount: Int, fruitAmount: Int, productId: String) =
        withContext(Dispatchers.IO) {
            // Same pattern as createAlipayOrder, for the WeChat prepay order.
            ServerApi.createPrepayOrder(token, amount, fruitAmount, productId)
        }

    /**
     * 启动支付宝支付
     * 流程：获取 JWT -> 下单 -> 调起支付宝APP
     */
    private fun startAlipayPayment(
        amount: Int,
        fruitAmount: Int,
        productId: String,
        result: MethodChannel.Result
    ) {
        // The token is read on the main thread before launching, so the coroutine only starts when
        // there is one.
        val token = getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
            .getString("jwt_token", null)
        // A missing or empty token is a normal reply with success false, not a PlatformException,
        // so Dart must check the "success" key.
        if (token.isNullOrEmpty()) {
            result.success(mapOf("success" to false, "error" to "请先登录"))
            // Returning here means PaymentHelper is never reached and no order is created.
            return
        }

        // Runs in the activity's scope; PaymentHelper now owns replying to result.
        coroutineScope.launch {
            PaymentHelper.startAlipay(
                context = this@MainActivity,
                token = token,
                amount = amount,
                fruitAmount = fruitAmount,
                productId = productId,
                flutterResult = result
            )
        }
    }
    
    /**
     * 启动微信支付
     * 流程：检查微信是否安装 -> 获取 JWT -> 下单 -> 调起微信APP
     */
    private fun startWechatPayment(
        amount: Int,
        fruitAmount: Int,
        productId: String,
        result: MethodChannel.Result
    ) {
        // 1. 检查微信是否安装
        if (!WechatPayHelper.isWXAppInstalled()) {
            // The install check comes first, so a logged-out user without WeChat is told to
            // install WeChat.
            result.success(mapOf("success" to false, "error" to "请先安装微信客户端"))
            return
        }
        
        // 2. 获取 JWT Token
        val token = getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
            .getString("jwt_token", null)
        // Same token rule as the Alipay path: null or empty means a success-false reply.
        if (token.isNullOrEmpty()) {
            result.success(mapOf("success" to false, "error" to "请先登录"))
            // Nothing is launched and isWaitingForWechatPay stays unchanged.
            return
        }
        
        // 3. 发起支付
        coroutineScope.launch {
            // PaymentHelper receives the Result; the final outcome may come back through
            // handleWechatPayResult.
            PaymentHelper.startWechatPay(
                context = this@MainActivity,
                token = token,
                amount = amount,
                fruitAmount = fruitAmount,
                productId = productId,
                flutterResult = result
            )
        }
    }
    
    /**
     * 处理微信支付结果
     * 由 WechatPayReceiver 或 onResume 的备用检测触发
     */
    internal fun handleWechatPayResult(errCode: Int, errStr: String?, transactionId: String?) {
        // Can be reached twice for one payment, from the broadcast receiver and from onResume; the
        // steps below make the second pass harmless.
        Log.d("MainActivity", "==================== 处理微信支付结果 ====================")
        Log.d("MainActivity", "ErrCode: $errCode")
        Log.d("MainActivity", "ErrStr: $errStr")
        Log.d("MainActivity", "TransactionId: $transactionId")
        Log.d("MainActivity", "paymentResult 是否存在: ${paymentResult != null}")
        Log.d("MainActivity", "isWaitingForWechatPay: $isWaitingForWechatPay")
        Log.d("MainActivity", "=========================================================")
        
        // 清除待处理结果
        WechatPayHelper.clearPendingResult()
        // Clearing the pending result and the waiting flag first means a later onResume finds
        // nothing to handle for this payment.
        isWaitingForWechatPay = false
        
        // paymentResult is taken and set to null before the reply, so a second delivery finds null
        // and only logs the warning.
        paymentResult?.let { result ->
            paymentResult = null
            
            when (errCode) {
                // Only ERR_OK is a success; every reply, even failure, is sent with success(), so
                // Dart reads the outcome from the map.
                BaseResp.ErrCode.ERR_OK -> {
                    // 支付成功
                    val orderNo = WechatPayHelper.getSavedOrderNo() ?: ""
                    Log.d("MainActivity", "✅ 微信支付成功，通知 Flutter")
                    result.success(mapOf(
                        "success" to true, 
                        "order_no" to orderNo,
                        "transaction_id" to (transactionId ?: "")
                    ))
                }
                // User cancel gets its own fixed message, separate from other failures.
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    // 用户取消
                    Log.d("MainActivity", "⚠️ 用户取消微信支付")
                    result.success(mapOf("success" to false, "error" to "支付已取消"))
                }
                else -> {
                    // 支付失败
                    Log.e("MainActivity", "❌ 微信支付失败: $errCode - $errStr")
                    // Without errStr the message falls back to the code, so errCode -1 with no
                    // text gives "支付失败 [-1]".
                    result.success(mapOf("success" to false, "error" to (errStr ?: "支付失败 [$errCode]")))
                }
            }
        } ?: Log.w("MainActivity", "⚠️ 没有待处理的 Flutter 回调，支付结果可能丢失")
    }

    /**
     * Runs before the Flutter engine is configured, so the receiver is in place before Dart can
     * start a payment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Attached before any other step so that DeviceIdManager calls made later, including
        // getDeviceId from Dart, have this activity.
        DeviceIdManager.attach(this)

        // 初始化微信支付 API
        WechatPayHelper.init(this)

        // 注册微信支付广播接收器
        LocalBroadcastManager.getInstance(this).registerReceiver(
            wechatPayReceiver,
            IntentFilter(WXPayEntryActivity.ACTION_PAY_RESULT)
        )
        // The receiver is tied to this activity; onDestroy unregisters it, and results that arrive
        // afterwards are left to the onResume fallback of a new instance.
        Log.d("MainActivity", "微信支付广播接收器已注册")

        // 打印应用签名信息（调试用）
        printAppSignature()

        // 调试日志 - 启动时检查 Token 状态
        Log.d("MainActivity", "==================== 启动时 TOKEN 检查 ====================")
        // Diagnostic only; nothing here changes state.
        val prefs = getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
        val savedToken = prefs.getString("jwt_token", null)
        Log.d("MainActivity", "📋 is_logged_in: ${prefs.getBoolean("is_logged_in", false)}")
        Log.d("MainActivity", "🔑 jwt_token 存在: ${savedToken != null}")
        Log.d("MainActivity", "📏 jwt_token 长度: ${savedToken?.length ?: 0}")
        if (savedToken != null) {
            Log.d("MainActivity", "   Token 前50字符: ${savedToken.take(50)}...")
        }
        // checkLoginStatus applies the same flag-plus-token rule that the Dart side sees through
        // isLoggedIn.
        Log.d("MainActivity", "✅ 最终登录状态: ${checkLoginStatus()}")
        Log.d("MainActivity", "===========================================================")

        // 只在隐私协议已同意后初始化 OAID 和 BDConvert
        checkAndInitOaidThenBDConvert()
    }

    /**
     * 检查隐私协议同意状态，若已同意则初始化 OAID 和 BDConvert
     */
    private fun checkAndInitOaidThenBDConvert() {
        // The agreement flag is in "app_prefs", a different file from "user_prefs", so logout's
        // clear() does not reset it.
        val sharedPrefs = getSharedPreferences(ServerApi.preferencesName("app_prefs"), Context.MODE_PRIVATE)
        // Defaults to false, so a fresh install skips every step below until the flag is written.
        val agreementAccepted = sharedPrefs.getBoolean("agreement_accepted", false)
        
        Log.d("MainActivity", "==================== OAID & BDConvert 初始化检查 ====================")
        Log.d("MainActivity", "隐私协议已同意: $agreementAccepted")
        
        // Every identifier- and analytics-related step sits behind this check.
        if (agreementAccepted) {
            // 未登录时预拉取一键登录号码
            if (!checkLoginStatus()) {
                // A logged-in user skips the phone-number prefetch.
                PhoneAuthManager.prefetch(applicationContext)
            }
            // 初始化设备唯一标识，再初始化 OAID（回调里会初始化 BDConvert）
            DeviceIdManager.init(this)
            // Comes after DeviceIdManager.init and does not wait for OAID.
            reportLaunch()

            Log.d("MainActivity", "开始初始化 OAID...")
            Log.d("MainActivity", "==================================================================")

            // 先获取系统 android_id（用于对比）
            val systemAndroidId = OaidHelper.getSystemAndroidId(this)
            Log.d("MainActivity", "==================== android_id 对比 ====================")
            Log.d("MainActivity", "系统 android_id (Settings.Secure.ANDROID_ID): $systemAndroidId")
            Log.d("MainActivity", "此值在 OAID SDK 和巨量引擎 SDK 初始化时都会打印，方便对比")
            Log.d("MainActivity", "=========================================================")

            // 初始化 OAID，成功后再初始化 BDConvert
            OaidHelper.init(this, object : OaidHelper.OaidCallback {
                // BDConvert starts only on this success path, so its OAID callback has a value to
                // return.
                override fun onOaidResult(oaid: String?, vaid: String?, aaid: String?) {
                    Log.d("MainActivity", "==================== OAID 初始化成功 ====================")
                    Log.d("MainActivity", "OAID: $oaid")
                    Log.d("MainActivity", "android_id: ${OaidHelper.getSystemAndroidId(this@MainActivity)}")
                    Log.d("MainActivity", "=========================================================")
                    
                    // OAID 初始化完成后，初始化巨量引擎
                    initBDConvert()
                }
                
                // On failure nothing else starts; BDConvert stays uninitialised for this launch.
                override fun onError(errorCode: Int, errorMsg: String) {
                    Log.e("MainActivity", "==================== OAID 初始化失败 ====================")
                    Log.e("MainActivity", "错误信息: $errorMsg")
                    Log.e("MainActivity", "注意：由于合规要求，OAID 初始化失败，巨量引擎 SDK 不会初始化")
                    Log.e("MainActivity", "请检查 OAID SDK 配置或联系运营商")
                    Log.e("MainActivity", "合规要求：已禁止采集 AndroidID 和 IMEI")
                    Log.e("MainActivity", "=========================================================")
                    
                    // OAID 初始化失败时不初始化其他 SDK
                }
            })
        } else {
            // No retry here; the next onCreate checks the flag again.
            Log.d("MainActivity", "用户未同意隐私协议，跳过初始化")
            Log.d("MainActivity", "==================================================================")
        }
    }
    
    /**
     * 打印应用签名信息（MD5 / SHA1 / SHA256）
     */
    private fun printAppSignature() {
        try {
            Log.d("AppSignature", "==================== 应用签名信息 ====================")
            Log.d("AppSignature", "📦 包名: $packageName")
            
            // API 28 (P) and above uses GET_SIGNING_CERTIFICATES; older releases use
            // GET_SIGNATURES with the deprecation suppressed.
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES
                )
            }
            
            // With several signers the current apkContentsSigners are used; with one signer
            // signingCertificateHistory is used, which can list more than one certificate if the
            // key was rotated.
            val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = packageInfo.signingInfo
                if (signingInfo != null) {
                    if (signingInfo.hasMultipleSigners()) {
                        signingInfo.apkContentsSigners
                    } else {
                        signingInfo.signingCertificateHistory
                    }
                } else {
                    // A null signingInfo gives an empty array, which the isEmpty check below
                    // reports.
                    emptyArray()
                }
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            } ?: emptyArray()
            
            // Before P, a null signatures array is caught by the trailing ?: emptyArray(), so both
            // branches reach this check.
            if (signatures.isEmpty()) {
                Log.e("AppSignature", "❌ 未找到签名信息")
                return
            }
            
            // Signatures are numbered from 1 in the log.
            signatures.forEachIndexed { index, signature ->
                try {
                    // MD5：微信格式（小写无冒号）与标准格式（大写带冒号）
                    val md5 = MessageDigest.getInstance("MD5")
                    md5.update(signature.toByteArray())
                    val md5Result = md5.digest()
                    // The same digest is printed twice: bytes 0x0A, 0xFF give "0aff" here and
                    // "0A:FF" below; a negative byte formats as its unsigned value.
                    val md5HexWx = md5Result.joinToString("") { "%02x".format(it) }
                    val md5Formatted = md5Result.joinToString(":") { "%02X".format(it) }
                    
                    Log.d("AppSignature", "")
                    Log.d("AppSignature", "🔐 签名 #${index + 1}:")
                    Log.d("AppSignature", "   MD5 (微信格式): $md5HexWx")
                    Log.d("AppSignature", "   MD5 (标准格式): $md5Formatted")
                    
                    // SHA1
                    val sha1 = MessageDigest.getInstance("SHA1")
                    sha1.update(signature.toByteArray())
                    val sha1Result = sha1.digest()
                    val sha1Formatted = sha1Result.joinToString(":") { "%02X".format(it) }
                    Log.d("AppSignature", "   SHA1: $sha1Formatted")
                    
                    // SHA256
                    val sha256 = MessageDigest.getInstance("SHA256")
                    // Each algorithm gets a fresh MessageDigest fed the full certificate bytes.
                    sha256.update(signature.toByteArray())
                    val sha256Result = sha256.digest()
                    val sha256Formatted = sha256Result.joinToString(":") { "%02X".format(it) }
                    Log.d("AppSignature", "   SHA256: $sha256Formatted")
                    
                } catch (e: NoSuchAlgorithmException) {
                    // This catch is per signature, so an unknown algorithm name skips the rest of
                    // that signature's output but the loop goes on.
                    Log.e("AppSignature", "❌ 算法错误: ${e.message}")
                }
            }
            
            Log.d("AppSignature", "")
            Log.d("AppSignature", "====================================================")
            
        } catch (e: PackageManager.NameNotFoundException) {
            // NameNotFoundException is caught before the general Exception, so a package lookup
            // failure gets its own message.
            Log.e("AppSignature", "❌ 获取包信息失败: ${e.message}")
        } catch (e: Exception) {
            // Any other failure ends the whole dump; nothing is rethrown.
            Log.e("AppSignature", "❌ 获取签名失败: ${e.message}")
        }
    }
    
    /**
     * 上报应用启动
     */
    internal fun reportLaunch() {
        // Launched in the activity scope, so it is cancelled with it in onDestroy.
        coroutineScope.launch {
            // The token may be null; it is passed on as null, not replaced with "".
            val token = getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
                .getString("jwt_token", null)
            withContext(Dispatchers.IO) {
                // The network call runs on IO while the coroutine itself stays on the main
                // dispatcher.
                ServerApi.reportLaunch(token)
            }
        }
    }

    /**
     * 初始化巨量引擎 BDConvert SDK（仅生产环境，在子线程执行）
     */
    internal fun initBDConvert() {
        // Outside production this returns before logging, so nothing about BDConvert appears in
        // test logs.
        if (!ServerApi.isProduction()) return
        Log.d("MainActivity", "开始初始化 BDConvert SDK...")
        // A plain Thread, not the coroutine scope, so onDestroy's cancel does not stop an init
        // already running.
        Thread {
            try {
                val config = BDConvertConfig()
                config.setAutoSendLaunchEvent(true)
                config.setEnableLog(true)
                config.setPlaySessionEnable(true)
                config.setEnableOAID(true)
                // The lambda reads OaidHelper.oaid each time the SDK asks, returning whatever
                // value is current then.
                config.setCustomOaidCallback { OaidHelper.oaid }
                config.setLifecycleCallback { }
                // Exceptions from init are caught on this thread only and logged; the caller never
                // learns of a failure.
                BDConvert.init(this, config, this)
                Log.d("MainActivity", "BDConvert SDK 初始化成功")
            } catch (e: Exception) {
                Log.e("MainActivity", "BDConvert SDK 初始化失败: ${e.message}", e)
            }
        }.start()
    }
    
    /**
     * 处理广告相关调用
     */
    private fun handleAdCall(call: MethodCall, result: MethodChannel.Result) {
        // 测试环境拒绝所有广告调用（加载 / 展示 / 预览）
        if (!ServerApi.isProduction()) {
            // In test, only two methods get success replies; everything else gets
            // UNAVAILABLE_IN_TEST.
            when (call.method) {
                // hasRewardAd 在测试环境无广告可加载，必返回 false
                "hasRewardAd" -> result.success(false)
                // setUserId 仅设置 SDK 内部 userId，不触发广告加载或渲染，直接返回成功
                "setUserId" -> result.success(true)
                else -> result.error("UNAVAILABLE_IN_TEST", "测试环境未启用真实广告", null)
            }
            return
        }
        when (call.method) {
            "initAdSDK" -> {
                // 初始化穿山甲SDK（基础初始化，不加载广告）
                val callback = fun(success: Boolean, message: String, code: Int) {
                    if (success) {
                        result.success(mapOf("success" to true, "message" to message))
                    } else {
                        // The numeric code goes into the PlatformException details.
                        result.error("INIT_FAILED", message, code)
                    }
                }
                Log.d("RewardVideoManager", "开始初始化穿山甲SDK...")
                Log.d("RewardVideoManager", "📋 配置信息: APP_ID=YOUR_PANGLE_APP_ID, AD_SLOT_ID=${rewardVideoManager.adSlotId}, useMediation=true")
                try {
                    // SDK debug output follows the build's debuggable flag.
                    val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    val config = TTAdConfig.Builder()
                        .appId("YOUR_PANGLE_APP_ID")
                        .appName("星果")
                        .titleBarTheme(1)
                        .allowShowNotify(true)
                        .debug(debuggable)
                        .supportMultiProcess(false)
                        .useMediation(true)
                        .build()
                    // The ad manager is taken right after init and before start, so loadAd can use
                    // it once start reports back.
                    TTAdSdk.init(applicationContext, config)
                    rewardVideoManager.adManager = TTAdSdk.getAdManager()
                    var androidId: String? = null
                    try {
                        // A failure to read android_id is logged and leaves it null; it is used
                        // only in the log lines below.
                        androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                    } catch (e: Exception) {
                        Log.e("RewardVideoManager", "获取 android_id 失败: ${e.message}")
                    }
                    Log.d("RewardVideoManager", "==================== 巨量引擎SDK android_id ====================")
                    Log.d("RewardVideoManager", "巨量引擎SDK 获取到的 android_id: $androidId")
                    Log.d("RewardVideoManager", "===============================================================")
                    // Asynchronous: AdSdkStartCallback calls the callback above, which replies to
                    // Flutter.
                    TTAdSdk.start(AdSdkStartCallback(callback))
                    Log.d("RewardVideoManager", "✅ 穿山甲SDK初始化完成，等待启动...")
                } catch (e: Exception) {
                    Log.e("RewardVideoManager", "❌ 穿山甲SDK初始化失败: ${e.message}")
                    // -100 is the code used here for an exception thrown during init.
                    callback(false, "SDK初始化失败: ${e.message}", -100)
                }
            }
            "setUserId" -> {
                // 设置用户ID（广告SDK需要）
                val userId = call.argument<String>("user_id") ?: ""
                // An absent user_id is stored as "".
                rewardVideoManager.setUserId(userId)
                Log.d("MainActivity", "📋 广告SDK设置用户ID: $userId")
                result.success(true)
            }
            "loadRewardAd" -> {
                // 加载激励视频广告（按 scene 区分）
                val userId = call.argument<String>("user_id")
                // An empty scene is how loadAd and showRewardAd tell the default ad from a scene
                // ad.
                val scene = call.argument<String>("scene") ?: ""
                // slot_id may be null and is passed to setSlotId as given.
                val slotId = call.argument<String>("slot_id")
                
                // 更新广告位ID
                rewardVideoManager.setSlotId(slotId)
                
                // The reply is sent by the load callback, with LOAD_FAILED and the SDK code on
                // failure.
                rewardVideoManager.loadAd(
                    activity = this,
                    userId = userId,
                    scene = scene,
                    callback = fun(success: Boolean, message: String, code: Int) {
                        if (success) {
                            result.success(mapOf("success" to true, "message" to message))
                        } else {
                            result.error("LOAD_FAILED", message, code)
                        }
                    }
                )
            }
            "showRewardAd" -> {
                // 展示激励视频广告
                // userId 由 Flutter 端传入
                val flutterUserId = call.argument<String>("user_id")
                // Without user_id the user id set earlier is kept.
                if (flutterUserId != null) {
                    rewardVideoManager.setUserId(flutterUserId)
                }
                // scene 参数
                val scene = call.argument<String>("scene") ?: ""
                // 按 slot_id 切换广告位（每次展示前动态切换）
                val slotId = call.argument<String>("slot_id")
                // Set before the show, so lastSlotId in the reply reflects this call.
                rewardVideoManager.setSlotId(slotId)
                // The ad fields are read from the manager when the callback fires, not when it is
                // created. Both outcomes reply with success(): reward 1000 on success and 0 on
                // failure, so Dart checks "success" and "reward".
                val callback = fun(success: Boolean, message: String, code: Int) {
                    if (success) {
                        // 广告展示成功，返回广告信息
                        result.success(mapOf(
                            "success" to true,
                            "message" to message,
                            "code" to code,
                            "reward" to 1000,
                            // 广告返回参数
                            "adn" to rewardVideoManager.adn,
                            "ecpm" to rewardVideoManager.ecpm,
                            "slot_id" to rewardVideoManager.lastSlotId,
                            "trans_id" to rewardVideoManager.transId,
                            "view_result" to rewardVideoManager.viewResult
                        ))
                    } else {
                        // 广告展示失败，不加时
                        result.success(mapOf(
                            "success" to false,
                            "message" to message,
                            "code" to code,
                            "reward" to 0,
                            "adn" to rewardVideoManager.adn,
                            "ecpm" to rewardVideoManager.ecpm,
                            "slot_id" to rewardVideoManager.lastSlotId,
                            "trans_id" to rewardVideoManager.transId,
                            "view_result" to rewardVideoManager.viewResult
                        ))
                    }
                }

                // A non-empty scene picks the single stored scene ad, and only when it was loaded
                // for the same scene: loaded for "a" but shown for "b" gives null and the -103
                // reply.
                val isSceneAd = scene.isNotEmpty()
                val ad: TTRewardVideoAd? = if (isSceneAd) {
                    if (rewardVideoManager.sceneAdScene == scene) rewardVideoManager.sceneAd else null
                } else {
                    rewardVideoManager.defaultAd
                }
                if (ad == null) {
                    Log.w("RewardVideoManager", "⚠️ 没有可用的广告，请先加载: scene=$scene")
                    callback(false, "没有可用的广告", -103)
                    return
                }
                // An expired scene ad is dropped with no reload.
                if (isSceneAd && !RewardVideoManager.isAdValid(ad)) {
                    rewardVideoManager.clearSceneAd()
                    callback(false, "广告已过期，请重试", -103)
                    return
                }
                // Only the default ad can reach this check invalid, because an invalid scene ad
                // has already returned above.
                if (!RewardVideoManager.isAdValid(ad)) {
                    rewardVideoManager.clearDefaultAd()
                    callback(false, "广告已过期，请重试", -103)
                    // 重新加载默认广告
                    rewardVideoManager.loadAd(this, null, "") { _, _, _ -> }
                    // The reload started just before runs with a no-op callback; the caller has
                    // already been told to retry.
                    return
                }

                Log.d("RewardVideoManager", "开始展示激励视频广告...")
                Log.d("RewardVideoManager", "📋 当前用户ID: ${rewardVideoManager.userId}")
                // The reply goes through showCallback, which the interaction handler and the
                // watchdog also use; transId and viewResult are reset so values from an earlier
                // show are not returned.
                rewardVideoManager.showCallback = callback
                rewardVideoManager.transId = ""
                rewardVideoManager.viewResult = ""
                // 标记回调是否已经交给 Flutter，避免重复回调
                val callbackHandled = Ref.BooleanRef()
                try {
                    // Read only for logging; a failure here does not stop the show.
                    val mediationManager = ad.mediationManager
                    Log.d("RewardVideoManager", "📊 聚合 isReady=${mediationManager?.isReady}")
                } catch (e: Exception) {
                    Log.w("RewardVideoManager", "⚠️ 读取 isReady 失败: ${e.message}")
                }
                // Each BooleanRef is a mutable box that the interaction handler updates and that
                // these callers share by reference.
                val rewardVerified = Ref.BooleanRef()
                val adClosed = Ref.BooleanRef()
                val adShown = Ref.BooleanRef()
                // The listener is set before showRewardVideoAd, so it sees the ad's first events.
                ad.setRewardAdInteractionListener(
                    RewardAdInteractionHandler(adShown, rewardVideoManager, ad, rewardVerified, adClosed, callbackHandled, isSceneAd, this)
                )
                try {
                    // When this call returns, the ad has not necessarily appeared; the watchdog
                    // posted next checks adShown after 5000 ms.
                    ad.showRewardVideoAd(this)
                    // Reached only when the show call did not throw; the final reply comes from
                    // the listener or the watchdog.
                    Log.d("RewardVideoManager", "📤 showRewardVideoAd 调用完成")
                    // 5 秒后检查广告是否真正展示
                    rewardVideoManager.handler.postDelayed(
                        RewardShowWatchdog(adShown, callbackHandled, rewardVideoManager, isSceneAd, this),
                        5000L
                    )
                } catch (e: Exception) {
                    Log.e("RewardVideoManager", "❌ showRewardVideoAd 调用失败: ${e.message}")
                    // The reply is sent only if no other path has answered, and showCallback is
                    // cleared so nothing calls it again.
                    if (!callbackHandled.element) {
                        callbackHandled.element = true
                        rewardVideoManager.showCallback?.invoke(false, "广告展示失败: ${e.message}", -100)
                        rewardVideoManager.showCallback = null
                    }
                    // The ad that failed to show is dropped from whichever slot it came from; no
                    // reload is started.
                    if (isSceneAd) {
                        rewardVideoManager.clearSceneAd()
                    } else {
                        rewardVideoManager.defaultAd = null
                    }
                    // Resetting ecpm, adn and lastSlotId keeps them out of later replies.
                    rewardVideoManager.ecpm = 0.0
                    rewardVideoManager.adn = ""
                    rewardVideoManager.lastSlotId = ""
                }
            }
            "hasRewardAd" -> {
                // 检查是否有可用的广告（按 scene 区分），过期或不匹配的广告会被清除
                val scene = call.argument<String>("scene") ?: ""
                // Starts true and flips to false for a missing, mismatched or expired ad.
                var hasAd = true
                if (scene.isNotEmpty()) {
                    val ad = rewardVideoManager.sceneAd
                    if (ad != null) {
                        // A scene ad loaded for another scene is cleared here as well, not just
                        // skipped; asking for "b" while an "a" ad is held removes the "a" ad.
                        if (rewardVideoManager.sceneAdScene != scene || !RewardVideoManager.isAdValid(ad)) {
                            rewardVideoManager.clearSceneAd()
                            hasAd = false
                        }
                    } else {
                        hasAd = false
                    }
                } else {
                    val ad = rewardVideoManager.defaultAd
                    if (ad != null) {
                        // An expired default ad is cleared, but unlike the show path no reload is
                        // started.
                        if (!RewardVideoManager.isAdValid(ad)) {
                            rewardVideoManager.clearDefaultAd()
                            hasAd = false
                        }
                    } else {
                        hasAd = false
                    }
                }
                // Always a plain Boolean, never an error.
                result.success(hasAd)
            }
            else -> {
                // Reached only in production; unknown methods in test got UNAVAILABLE_IN_TEST
                // above.
                result.notImplemented()
            }
        }
    }
    
    /**
     * 处理活动结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super is called first so the FlutterActivity delegate also sees every result.
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // RESULT_OK is the only success signal; the user data is read from preferences that
            // LoginActivity is expected to have written.
            LOGIN_REQUEST_CODE -> {
                if (resultCode == RESULT_OK) {
                    // 登录成功，返回用户信息和 token
                    val sharedPreferences = getSharedPreferences(ServerApi.preferencesName("user_prefs"), Context.MODE_PRIVATE)
                    val token = sharedPreferences.getString("jwt_token", null)
                    // Uses the same Long-or-Int read as getUserInfo, so the reply's user_id is
                    // always a Long.
                    val userId = getServerUserId(sharedPreferences)
                    val username = sharedPreferences.getString("nickname", "")
                    val avatar = sharedPreferences.getString("avatar", "")
                    
                    Log.d("MainActivity", "==================== TOKEN 传递给 Flutter ====================")
                    Log.d("MainActivity", "📤 准备传递的数据:")
                    Log.d("MainActivity", "   Token 存在: ${token != null}")
                    Log.d("MainActivity", "   Token 长度: ${token?.length ?: 0}")
                    Log.d("MainActivity", "   User ID: $userId")
                    Log.d("MainActivity", "   Username: $username")
                    
                    val resultData = mapOf(
                        "success" to true,
                        "token" to (token ?: ""),
                        "user_id" to userId,
                        "username" to (username ?: ""),
                        "avatar" to (avatar ?: "")
                    )
                    // Subtracting the key logs the map without the token.
                    Log.d("MainActivity", "📦 传递数据: ${resultData - "token"}")
                    Log.d("MainActivity", "===============================================================")
                    
                    // The safe call means a result with no waiting caller is dropped without
                    // error.
                    loginResult?.success(resultData)
                } else {
                    // 登录取消或失败
                    loginResult?.success(mapOf("success" to false))
                }
                // Cleared in both branches, so the next startLogin starts clean.
                loginResult = null
            }
            PAYMENT_REQUEST_CODE -> {
                // 支付结果
                if (resultCode == RESULT_OK && data != null) {
                    // The success flag comes from the returned Intent, so RESULT_OK with success
                    // false still reports a failed payment.
                    val success = data.getBooleanExtra("success", false)
                    val paymentMethod = data.getStringExtra("payment_method") ?: ""
                    val productId = data.getStringExtra("product_id") ?: ""
                    val amount = data.getStringExtra("amount") ?: ""
                    val orderId = data.getStringExtra("order_id") ?: ""
                    
                    // Missing extras become "", so the map always has the same five keys.
                    paymentResult?.success(mapOf(
                        "success" to success,
                        "payment_method" to paymentMethod,
                        "product_id" to productId,
                        "amount" to amount,
                        "order_id" to orderId
                    ))
                } else {
                    // 支付取消或失败
                    paymentResult?.success(mapOf("success" to false))
                }
                // Cleared in both branches; a later WeChat result then finds no waiting caller.
                paymentResult = null
            }
            // Other request codes carry QQ's reply to a bind started from Flutter.
            else -> QQLoginManager.uiListener?.let { listener ->
                Tencent.onActivityResultData(requestCode, resultCode, data, listener)
            }
        }
    }
    
    /**
     * 在 onResume 中作为备用检测：
     * 如果广播丢失或处理失败，尝试从 SharedPreferences 读取待处理结果
     */
    override fun onResume() {
        // Resuming after returning from WeChat gives the fallback a chance to act even if the
        // broadcast never reached this instance.
        super.onResume()
        
        // 检查是否等待微信支付结果
        if (isWaitingForWechatPay && WechatPayHelper.hasPendingResult()) {
            Log.d("MainActivity", "==================== 检测到待处理的微信支付结果 ====================")
            // May still be null even though hasPendingResult was true, and then nothing happens.
            val pendingResult = WechatPayHelper.getPendingResult()
            
            if (pendingResult != null) {
                // A missing or non-Int errCode becomes -1, which lands in the generic failure
                // branch of handleWechatPayResult.
                val errCode = pendingResult["errCode"] as? Int ?: -1
                val errStr = pendingResult["errStr"] as? String
                val transactionId = pendingResult["transactionId"] as? String
                
                Log.d("MainActivity", "ErrCode: $errCode, ErrStr: $errStr")
                Log.d("MainActivity", "================================================================")
                
                // Goes through the same handler as the broadcast path, so both paths clear state
                // the same way and reply once.
                handleWechatPayResult(errCode, errStr, transactionId)
            }
        }
    }

    /**
     * 处理 QQ 入群 / 群名片展示通道调用
     */
    private fun handleQqCall(call: MethodCall, result: MethodChannel.Result) {
        // Both methods reply with a Boolean: true means an activity was started, not that the user
        // joined or viewed the group.
        when (call.method) {
            "joinGroupByKey" -> {
                val key = call.argument<String>("key") ?: ""
                // An absent key becomes "", which joinQQGroupByKey rejects with false.
                result.success(joinQQGroupByKey(key))
            }
            "openGroupCard" -> {
                val number = call.argument<String>("number") ?: ""
                // Same empty-string rule as the key.
                result.success(openQQGroupCard(number))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * 通过 QQ 客户端 URI Scheme 按 key 打开加群页面
     */
    private fun joinQQGroupByKey(key: String): Boolean {
        // An empty key returns false without starting anything.
        if (key.isEmpty()) return false
        return try {
            // The key is put into the URI as given; it is not encoded first.
            val intent = Intent().apply {
                data = Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D$key")
            }
            // With no app registered for the scheme, startActivity throws
            // ActivityNotFoundException, which the catch turns into false.
            startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w("MainActivity", "joinQQGroupByKey 失败（未装手Q/版本不支持）: ${e.message}")
            false
        }
    }

    /**
     * 通过 QQ 客户端 URI Scheme 展示 QQ 群名片
     */
    private fun openQQGroupCard(groupId: String): Boolean {
        // An empty id returns false without starting anything.
        if (groupId.isEmpty()) return false
        return try {
            val intent = Intent().apply {
                // The group id is put into the uin parameter as given, without encoding.
                data = Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=$groupId&card_type=group&source=qrcode")
            }
            // Any exception, including no handling app, becomes false below.
            startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w("MainActivity", "openQQGroupCard 失败: ${e.message}")
            false
        }
    }

    /**
     * Runs when the activity is already alive and gets a new Intent, such as a tap on a push
     * notification.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Push capture runs for every new Intent, before the test-tool check.
        PushRuntime.capture(this, intent)

        // A missing extra counts as false, so ordinary intents never open the test tool.
        if (intent.getBooleanExtra("ad_test_tool", false)) {
            // Throwable, not just Exception, is caught, so even an Error from the test tool only
            // logs.
            try {
                TTMediationTestTool.launchTestTools(this, null)
                Log.d("MainActivity", "已打开聚合测试工具")
            } catch (t: Throwable) {
                Log.e("MainActivity", "打开聚合测试工具失败: ${t.message}")
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // super first, so the FlutterActivity delegate still receives every permission result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for any other request code are ignored here.
        if (requestCode != PushRuntime.REQUEST_NOTIFICATIONS) return

        // The flag passed is grantResults.isNotEmpty(), so an empty array, which Android gives
        // when the request is interrupted, reports false.
        PushRuntime.permissionsChanged(
            this,
            grantResults.isNotEmpty(),
        )
    }

    override fun onDestroy() {
        // Push is detached before super.onDestroy, while the engine's messenger still exists.
        PushRuntime.detach()
        super.onDestroy()
        // Cleared so the static field does not keep this engine's channel after the activity is
        // gone.
        authChannel = null
        // Payment and launch-report work of this activity ends with it.
        coroutineScope.cancel()
        // 注销微信支付广播接收器
        try {
            // Wrapped in try because unregistering a receiver that is not registered throws; a
            // failure is only logged.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wechatPayReceiver)
            Log.d("MainActivity", "微信支付广播接收器已注销")
        } catch (e: Exception) {
            Log.e("MainActivity", "注销广播接收器失败: ${e.message}")
        }
    }

    /**
     * 微信预支付订单信息
     */
    data class PrepayOrderInfo(
        val orderNo: String,
        val appId: String,
        val partnerId: String,
        val prepayId: String,
        val packageValue: String,
        val nonceStr: String,
        val timestamp: String,
        val sign: String
    )
}
