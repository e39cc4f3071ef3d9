/*
 * Screen for SMS-code login and phone binding, chosen by the mode extra. Both modes share the
 * phone and code inputs, and submit picks the login or bind endpoint. request runs ServerApi.call
 * on the IO dispatcher inside a scope cancelled in onDestroy, then runs the success handler on the
 * main thread. Server errors show the server's message, and other failures show a network notice.
 * Login either saves the session itself or returns the account to a calling activity. Binding ends
 * in finishBound, which the one-tap bind callback also uses.
 */
package com.pelrarel.xingguo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 验证码页。extra `mode`：login 验证码登录；bind 绑定手机号（验证码或本机号码一键绑定），
 * 绑定时 extra `ticket` 为待绑定票据，没有票据时用已保存的登录态。
 */
class SmsLoginActivity : AppCompatActivity() {

    private val TAG = "SmsLoginActivity"
    /**
     * SupervisorJob stops one failed request from cancelling the scope, so later taps can still
     * launch requests. Main dispatch lets handlers update views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var phoneInput: EditText
    private lateinit var codeInput: EditText
    private lateinit var messageText: TextView
    private val isBind get() = intent.getStringExtra("mode") == "bind"
    private val ticket get() = intent.getStringExtra("ticket")

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapperHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_login)
        phoneInput = findViewById(R.id.et_phone)
        codeInput = findViewById(R.id.et_code)
        messageText = findViewById(R.id.tv_message)
        findViewById<TextView>(R.id.tv_title).text = if (isBind) "绑定手机号" else "验证码登录"
        val submit = findViewById<Button>(R.id.btn_submit)
        submit.text = if (isBind) "绑定" else "登录"
        submit.setOnClickListener { submit() }
        findViewById<Button>(R.id.btn_send_code).setOnClickListener { sendCode() }
        val oneTap = findViewById<Button>(R.id.btn_onetap_bind)
        // One-tap binding appears only in bind mode, and it passes the same ticket, which may be
        // null.
        oneTap.visibility = if (isBind) View.VISIBLE else View.GONE
        oneTap.setOnClickListener { PhoneAuthManager.bindPhone(this, BindResultHandler(), ticket) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope drops the results of pending requests, so no handler touches the
        // views of a destroyed activity.
        scope.cancel()
    }

    private fun sendCode() {
        val phone = phoneInput.text.toString().trim()
        // Only an empty number is rejected locally.
        if (phone.isEmpty()) {
            show("请输入手机号")
            return
        }
        // The send request carries no token. Success only shows a notice, and the user types the
        // received code.
        request("/api_v2/sms/send", JSONObject().put("phone", phone), null) { show("验证码已发送") }
    }

    private fun submit() {
        val phone = phoneInput.text.toString().trim()
        val code = codeInput.text.toString().trim()
        // Checks run in order, so with both fields empty only the phone prompt appears.
        when {
            phone.isEmpty() -> show("请输入手机号")
            code.isEmpty() -> show("请输入验证码")
            isBind -> {
                val body = JSONObject().put("phone", phone).put("code", code)
                ticket?.let { body.put("ticket", it) }
                // Without a ticket the bind is made for the stored session.
                val jwt = if (ticket == null) userPrefs().getString("jwt_token", null) else null
                request("/api_v2/sms/bind", body, jwt) { data -> onBound(phone, data) }
            }
            else -> request("/api_v2/sms/login", JSONObject().put("phone", phone).put("code", code), null) { data ->
                onLoggedIn(data)
            }
        }
    }

    /** 后台调用后端接口；成功在主线程执行 onOk，失败显示服务端说明。 */
    private fun request(path: String, body: JSONObject, jwt: String?, onOk: (JSONObject) -> Unit) {
        scope.launch {
            try {
                // onOk runs back on Main, and only when the call threw nothing.
                val data = withContext(Dispatchers.IO) { ServerApi.call(this@SmsLoginActivity, path, body, jwt) }
                onOk(data)
            } catch (e: ServerApi.ApiException) {
                show(e.message ?: "请求失败")
            } catch (e: Exception) {
                Log.w(TAG, "$path 失败", e)
                show("网络异常，请稍后再试")
            }
        }
    }

    private fun onLoggedIn(data: JSONObject) {
        val userId = data.optLong("user_id")
        // A caller that used startActivityForResult receives the account as extras and handles the
        // session itself.
        if (callingActivity == null) {
            // Started without a caller to take the result: the session is saved here.
            LoginFlow.keepSession(this, data)
            // The user ID serves as both the platform ID string and the numeric ID. The last
            // argument is true here, but false for a ticket bind in onBound.
            LoginFlow.afterLogin(this, "phone", userId.toString(), data.optString("username"), userId,
                data.optString("avatar"), data.optString("token"), true)
        } else {
            setResult(RESULT_OK, Intent()
                .putExtra("user_id", userId)
                .putExtra("username", data.optString("username"))
                .putExtra("avatar", data.optString("avatar"))
                .putExtra("token", data.optString("token")))
        }
        // Both branches close the screen.
        finish()
    }

    private fun onBound(phone: String, data: JSONObject) {
        // The token key decides the branch. A reply without it leaves the current session as it is
        // and only records the phone number locally.
        if (data.has("token")) {
            // A bind through a ticket comes back with the account's session.
            val platform = PendingSessionStore.load(this)?.platform ?: "phone"
            LoginFlow.keepSession(this, data)
            val userId = data.optLong("user_id")
            LoginFlow.afterLogin(this, platform, userId.toString(), data.optString("username"), userId,
                data.optString("avatar"), data.optString("token"), false)
        } else {
            userPrefs().edit().putString("phone", phone).apply()
        }
        finishBound()
    }

    private fun finishBound() {
        // Clearing here covers both the SMS bind and a successful one-tap bind.
        PendingSessionStore.clear(this)
        setResult(RESULT_OK)
        finish()
    }

    private fun show(message: String) {
        // Once shown, the message view stays visible, and each later message replaces its text.
        messageText.text = message
        messageText.visibility = View.VISIBLE
    }

    /**
     * The name goes through preferencesName, so the test environment reads and writes its own
     * jwt_token and phone.
     */
    private fun userPrefs() = getSharedPreferences(ServerApi.preferencesName("user_prefs"), MODE_PRIVATE)

    /** 本机号码一键绑定的结果。 */
    private inner class BindResultHandler : PhoneAuthManager.BindCallback {
        override fun onSuccess() = finishBound()
        override fun onConflict(msg: String) = show(msg)
        // A fixed prompt is shown and the message argument is not used.
        override fun onNeedsConfirm(msg: String) = show("该手机号已注册，请确认后再绑定")
        override fun onSwitchToSms() = show("请输入手机号和验证码")
        // A cancelled one-tap flow leaves the screen as it is, with no message.
        override fun onCancel() = Unit
        override fun onError(msg: String) = show(msg)
    }
}
