/*
 * Obtains the OAID, VAID and AAID device identifiers through the MSA SDK, caches them in this
 * singleton and hands results to queued callbacks. init adds the caller's callback to a shared
 * list, then answers from the cache, waits on a fetch already running, or starts a new fetch. A
 * fetch loads the native library, initializes the certificate read from assets and calls InitSdk,
 * whose listener stores the identifiers. Results reach callers through notifySuccess or
 * notifyError, which snapshot and clear the list. A main-looper timer tagged with a fetch number
 * fails a fetch still running after six seconds, and reset clears cached identifiers and queue
 * state so a retry can run.
 */
package com.pelrarel.xingguo

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier

/**
 * OAID 帮助类 - 基于 MSA SDK
 * 使用 InitCert 证书校验模式
 */
object OaidHelper {
    private const val TAG = "OaidHelper"
    /**
     * Asset read line by line by loadCertFromAssets; its text is passed to MdidSdkHelper.InitCert.
     */
    private const val CERT_FILE_NAME = "com.pelrarel.xingguo.cert.pem"
    // App层兜底超时：若 MSA SDK 在此时间内未回调，按失败处理
    private const val OAID_CALLBACK_TIMEOUT_MS = 6_000L

    // OAID 监听器接口
    interface OaidCallback {
        /**
         * Receives the cached fields as stored by onSupport, so any of them may be null or empty;
         * an empty OAID still arrives here rather than in onError.
         */
        fun onOaidResult(oaid: String?, vaid: String?, aaid: String?)
        /**
         * Codes are either negative values chosen in this object (-1, -2, -3, -100 to -103, -200)
         * or a failure code from InitSdk passed through unchanged.
         */
        fun onError(errorCode: Int, errorMsg: String)
    }

    // 存储回调列表
    private val callbacks = mutableListOf<OaidCallback>()
    /**
     * Set true when onSupport runs, including its failure paths, and in three of the catch
     * branches; it only enables the cached path when oaid is also non-null.
     */
    @Volatile var isInitialized = false
        private set
    // 标记是否正在等待回调，用于防止重复调用 init() 后状态被清除
    @Volatile private var isFetching = false
    // 每次获取的序号：超时只处理发起它的那次获取
    @Volatile private var fetchCount = 0

    // 缓存的 OAID 值
    @Volatile var oaid: String? = null
        private set
    @Volatile var vaid: String? = null
        private set
    @Volatile var aaid: String? = null
        private set

    // 防重复加载标记
    @Volatile private var isNativeLibLoaded = false
    /**
     * Remembered only on success, so a failed InitCert is attempted again on the next fetch.
     */
    @Volatile private var isCertInitialized = false

    /**
     * 初始化 OAID SDK
     * @param context Application Context
     * @param callback OAID 回调
     */
    fun init(context: Context, callback: OaidCallback? = null) {
        Log.d(TAG, "开始初始化OAID SDK")

        // 如果有回调，添加到列表（无论当前状态如何都入队）
        if (callback != null) {
            // Queued before any check, so even the cached path delivers through the list, and a
            // caller arriving mid-fetch waits for that fetch's outcome.
            callbacks.add(callback)
        }

        // 如果已经初始化且已有有效值，直接返回所有缓存的回调
        if (isInitialized && oaid != null) {
            Log.d(TAG, "OAID已存在，直接返回: $oaid")
            // Delivers to every queued callback, including any left over from earlier calls.
            notifySuccess()
            return
        }

        // 如果正在等待回调，已添加到列表，直接返回，不清除状态
        if (isFetching) {
            Log.d(TAG, "OAID正在获取中，等待结果")
            // No second timer or InitSdk call is started; the running fetch's outcome serves this
            // caller.
            return
        }

        // 正在获取，阻止后续调用
        isFetching = true

        // App层兜底：若超时未回调则强制按失败处理，避免 isFetching 永远挂起。
        val fetch = ++fetchCount
        // Example: the first fetch sets fetchCount to 1; after reset a second init sets it to 2,
        // so the first timer sees 1 != 2 and does nothing. The timer runs on the main thread
        // whatever thread called init.
        Handler(Looper.getMainLooper()).postDelayed({
            if (fetch == fetchCount) onFetchTimeout()
        }, OAID_CALLBACK_TIMEOUT_MS)

        // 加载 Native 库（带防重复标记）
        loadNativeLibraries()

        // 初始化证书
        if (!initCert(context)) {
            // Reached when the asset is missing or empty, or InitCert returns false or throws; the
            // timer still pending later finds isFetching false and does nothing.
            Log.e(TAG, "==================== OAID 获取失败 ====================")
            Log.e(TAG, "❌ 错误码: -200")
            Log.e(TAG, "❌ 错误原因: 证书初始化失败")
            Log.e(TAG, "======================================================")
            // 证书初始化失败时，先清除状态并通知回调
            // 避免 isFetching 一直为 true 导致后续所有调用都卡在队列中
            isFetching = false
            notifyError(-200, "Certificate initialization failed")
            return
        }

        // 初始化 OAID SDK
        try {
            // 设置超时时间（5秒）
            try {
                // Only Error is caught here, so an Exception thrown by this call reaches the outer
                // catch and fails the fetch as -100.
                MdidSdkHelper.setGlobalTimeout(5000L)
            } catch (e: Error) {
                Log.w(TAG, "设置超时时间失败: ${e.message}")
            }

            val errorCode = MdidSdkHelper.InitSdk(context, true, object : IIdentifierListener {
                // Clearing isFetching first makes the pending timer a no-op and lets a later init
                // start a fresh fetch.
                override fun onSupport(idSupplier: IdSupplier?) {
                    // 立即清除正在获取标记，允许后续调用重试
                    isFetching = false
                    isInitialized = true

                    idSupplier?.let {
                        // 检查是否受限
                        val isLimited = it.isLimited
                        Log.d(TAG, "设备标识是否受限: $isLimited")

                        // return@let skips storing identifiers, so oaid keeps its previous value
                        // and the cached path stays closed while it is null.
                        if (isLimited) {
                            Log.e(TAG, "==================== OAID 获取失败 ====================")
                            Log.e(TAG, "❌ 错误码: -2")
                            Log.e(TAG, "❌ 错误原因: 用户已关闭补充设备标识")
                            Log.e(TAG, "======================================================")
                            notifyError(-2, "Device ID is limited by user")
                            return@let
                        }

                        // 获取 OAID/VAID/AAID
                        oaid = it.oaid
                        vaid = it.vaid
                        aaid = it.aaid

                        // 同时读取系统 android_id
                        val systemAndroidId = getSystemAndroidId(context)

                        Log.d(TAG, "==================== OAID 获取结果 ====================")
                        // 验证 OAID 是否有效
                        if (oaid.isNullOrEmpty()) {
                            Log.w(TAG, "⚠️ OAID为空")
                        } else {
                            Log.d(TAG, "✅ OAID获取成功: $oaid")
                        }
                        Log.d(TAG, "VAID: $vaid")
                        Log.d(TAG, "AAID: $aaid")
                        Log.d(TAG, "OAID SDK 获取到的 android_id: $systemAndroidId")
                        Log.d(TAG, "======================================================")

                        // 通知成功
                        notifySuccess()
                    }
                    // A separate check is needed because the let block is skipped entirely for a
                    // null supplier.
                    if (idSupplier == null) {
                        Log.e(TAG, "==================== OAID 获取失败 ====================")
                        Log.e(TAG, "❌ 错误码: -1")
                        Log.e(TAG, "❌ 错误原因: IdSupplier 为空")
                        Log.e(TAG, "======================================================")
                        notifyError(-1, "IdSupplier is null")
                    }
                }
            })

            // 处理返回值
            when (errorCode) {
                // Codes 0 and 1 leave isFetching true; the listener or the six-second timer must
                // end the fetch.
                0 -> {
                    // 0 表示成功初始化，结果稍后通过回调返回
                    Log.d(TAG, "初始化成功，等待回调...")
                }

                1 -> {
                    // 1 表示结果延迟返回，稍后会通过回调返回
                    Log.d(TAG, "初始化结果延迟返回，等待回调...")
                }

                // Each known failure code clears isFetching and fails the queued callbacks with
                // the SDK's code unchanged.
                1008604 -> {
                    Log.e(TAG, "==================== OAID 获取失败 ====================")
                    Log.e(TAG, "❌ 错误码: $errorCode")
                    Log.e(TAG, "❌ 错误原因: 不支持的厂商")
                    Log.e(TAG, "======================================================")
                    isFetching = false
                    notifyError(errorCode, "Manufacturer not supported")
                }

                1008603 -> {
                    Log.e(TAG, "==================== OAID 获取失败 ====================")
                    Log.e(TAG, "❌ 错误码: $errorCode")
                    Log.e(TAG, "❌ 错误原因: 加载配置文件失败")
                    Log.e(TAG, "======================================================")
                    isFetching = false
                    notifyError(errorCode, "Load config file failed")
                }

                1008602 -> {
                    Log.e(TAG, "==================== OAID 获取失败 ====================")
                    Log.e(TAG, "❌ 错误码: $errorCode")
                    Log.e(TAG, "❌ 错误原因: 不支持的设备")
                    Log.e(TAG, "======================================================")
                    isFetching = false
                    notifyError(errorCode, "Device not supported")
                }

                1008601 -> {
                    Log.e(TAG, "==================== OAID 获取失败 ====================")
                    Log.e(TAG, "❌ 错误码: $errorCode")
                    Log.e(TAG, "❌ 错误原因: 证书未初始化或证书错误")
                    Log.e(TAG, "======================================================")
                    isFetching = false
                    notifyError(errorCode, "Certificate error")
                }

                1008605 -> {
                    Log.e(TAG, "==================== OAID 获取失败 ====================")
                    Log.e(TAG, "❌ 错误码: $errorCode")
                    Log.e(TAG, "❌ 错误原因: SDK调用错误")
                    Log.e(TAG, "======================================================")
                    isFetching = false
                    notifyError(errorCode, "SDK call error")
                }

                else -> {
                    // Treated like 0: the fetch stays open and relies on the listener or the
                    // timer.
                    Log.w(TAG, "==================== OAID 未知状态 ====================")
                    Log.w(TAG, "⚠️ 未知返回码: $errorCode，等待回调...")
                    Log.w(TAG, "======================================================")
                }
            }

        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "==================== OAID 获取失败 ====================")
            Log.e(TAG, "❌ 错误码: -101")
            Log.e(TAG, "❌ 错误原因: Native库加载失败")
            Log.e(TAG, "❌ 异常信息: ${e.message}")
            Log.e(TAG, "💡 可能的原因: AAR文件中的.so库未正确提取")
            Log.e(TAG, "======================================================", e)
            // Native库加载失败时，先清除状态并通知回调
            // 避免 isFetching 一直为 true 导致后续所有调用都卡在队列中
            isFetching = false
            // Marking initialized does not block a retry, since the cached path also needs a
            // non-null oaid.
            isInitialized = true
            notifyError(-101, "Native library load failed: ${e.message}")
        } catch (e: NoClassDefFoundError) {
            Log.e(TAG, "==================== OAID 获取失败 ====================")
            Log.e(TAG, "❌ 错误码: -102")
            Log.e(TAG, "❌ 错误原因: OAID SDK类未找到")
            Log.e(TAG, "❌ 异常信息: ${e.message}")
            Log.e(TAG, "======================================================", e)
            // 类未找到错误，先清除状态并通知回调
            // 避免 isFetching 一直为 true 导致后续所有调用都卡在队列中
            isFetching = false
            isInitialized = true
            notifyError(-102, "OAID SDK class not found: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "==================== OAID 获取失败 ====================")
            Log.e(TAG, "❌ 错误码: -100")
            Log.e(TAG, "❌ 错误原因: 初始化OAID SDK异常")
            Log.e(TAG, "❌ 异常信息: ${e.message}")
            Log.e(TAG, "======================================================", e)
            // 通用异常处理，先清除状态并通知回调
            // 避免 isFetching 一直为 true 导致后续所有调用都卡在队列中
            isFetching = false
            notifyError(-100, e.message ?: "Unknown error")
        } catch (e: Throwable) {
            // Catches any remaining Error or Throwable not matched by the branches above.
            Log.e(TAG, "==================== OAID 获取失败 ====================")
            Log.e(TAG, "❌ 错误码: -103")
            Log.e(TAG, "❌ 错误原因: 未知错误")
            Log.e(TAG, "❌ 异常信息: ${e.message}")
            Log.e(TAG, "======================================================", e)
            // 兜底异常处理，先清除状态并通知回调
            // 避免 isFetching 一直为 true 导致后续所有调用都卡在队列中
            isFetching = false
            isInitialized = true
            notifyError(-103, "Unknown error: ${e.message}")
        }
    }

    /**
     * OAID 获取超时处理。
     * 无论 MSA SDK 是否往上抛错误码或回调，App 都在超时后止损，
     * 避免出现 isFetching 永远挂起的现象。
     */
    private fun onFetchTimeout() {
        // A fetch already finished by the listener or a failure path has cleared isFetching, so
        // callbacks are not failed twice.
        if (!isFetching) return
        Log.w(TAG, "⚠️ OAID 回调超时（App 层兜底触发），按失败处理继续后续流程")
        // 先清除标记，再通知失败回调
        isFetching = false
        notifyError(-3, "OAID callback timeout (app-level fallback)")
    }

    /**
     * 初始化证书
     */
    private fun initCert(context: Context): Boolean {
        // 快速路径：已初始化直接返回
        if (isCertInitialized) {
            Log.d(TAG, "证书已初始化")
            return true
        }

        val certContent = loadCertFromAssets(context)
        // loadCertFromAssets returns an empty string on any read failure as well as for an empty
        // file, and both end here.
        if (certContent.isEmpty()) {
            Log.e(TAG, "❌ 证书内容为空")
            return false
        }

        Log.d(TAG, "证书内容长度: ${certContent.length}")

        try {
            // Holding the result in the flag means a false return leaves it unset and a later call
            // retries.
            isCertInitialized = MdidSdkHelper.InitCert(context, certContent)
            if (isCertInitialized) {
                Log.d(TAG, "✅ 证书初始化成功")
            } else {
                Log.e(TAG, "❌ 证书初始化失败")
            }
            return isCertInitialized
        } catch (e: Exception) {
            Log.e(TAG, "❌ 证书初始化异常: ${e.message}")
            return false
        } catch (e: Error) {
            // Errors thrown by the SDK call are also turned into false, which init reports as
            // -200.
            Log.e(TAG, "❌ 证书初始化错误: ${e.message}")
            return false
        }
    }

    /**
     * 从assets读取证书文件（逐行读取，每行以换行符结尾）
     */
    private fun loadCertFromAssets(context: Context): String {
        return try {
            context.assets.open(CERT_FILE_NAME)
                .bufferedReader()
                .use { reader ->
                    buildString {
                        // Lines are split on \n, \r or \r\n and rebuilt with \n, so "A\r\nB"
                        // becomes "A\nB\n": line endings are normalized and a final newline is
                        // always added.
                        reader.lineSequence().forEach { line -> append(line).append('\n') }
                    }
                }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 读取证书文件失败: ${e.message}")
            ""
        }
    }

    /**
     * 加载 Native 库（防重复）
     */
    private fun loadNativeLibraries() {
        // 快速路径：已加载直接返回
        if (isNativeLibLoaded) {
            Log.d(TAG, "Native库已加载")
            return
        }

        try {
            // A failure is only logged and the flag stays false; init still continues to the
            // certificate step, and the next fetch tries loading again.
            System.loadLibrary("msaoaidsec")
            Log.d(TAG, "✅ 成功加载 libmsaoaidsec.so")
            isNativeLibLoaded = true
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "❌ 加载 libmsaoaidsec.so 失败: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 加载native库异常: ${e.message}")
        }
    }

    /**
     * 通知所有回调成功
     */
    private fun notifySuccess() {
        // 创建副本遍历，避免并发问题
        val callbacksCopy = callbacks.toList()
        // Clearing before delivery means a callback that calls init during the loop is queued in
        // the fresh list rather than notified by this round; an empty list makes this a no-op.
        callbacks.clear()

        // Each callback receives the current cached fields, not values tied to the fetch that
        // triggered it.
        callbacksCopy.forEach { callback ->
            callback.onOaidResult(oaid, vaid, aaid)
        }
    }

    /**
     * 通知所有回调失败
     */
    private fun notifyError(errorCode: Int, errorMsg: String) {
        // 创建副本遍历，避免并发问题
        val callbacksCopy = callbacks.toList()
        // Same snapshot-then-clear order as notifySuccess, so each queued callback gets exactly
        // one error.
        callbacks.clear()

        callbacksCopy.forEach { callback ->
            callback.onError(errorCode, errorMsg)
        }
    }

    /**
     * 获取系统 SSAID（android_id）
     */
    @SuppressLint("HardwareIds")
    fun getSystemAndroidId(context: Context): String? {
        // Returns null when the lookup throws; Settings.Secure.getString may also return null by
        // itself.
        return try {
            android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
        } catch (e: Exception) {
            Log.e(TAG, "获取 android_id 失败: ${e.message}")
            null
        }
    }

    /**
     * 重置状态（用于重试）
     */
    fun reset() {
        // Certificate and native-library flags are kept, so a retry skips both steps once they
        // have succeeded. A timer posted by an earlier init ignores the fetch begun after it.
        oaid = null
        vaid = null
        aaid = null
        isInitialized = false
        // The listener of a fetch still running is not detached, so its later onSupport can still
        // store values and notify.
        isFetching = false
        // Queued callers are dropped without being notified.
        callbacks.clear()
    }
}
