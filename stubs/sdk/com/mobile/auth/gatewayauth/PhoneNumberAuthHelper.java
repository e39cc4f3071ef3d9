// Stand-in for the carrier one-tap SDK's PhoneNumberAuthHelper: one shared instance; getLoginToken
// opens LoginAuthActivity for the device's own number (TelephonyManager), accelerateLoginPage
// checks that a number is there. Results are JSON {"code","msg"[,"token"]}, posted to the main thread.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {
    static final String CODE_TOKEN = "600000";
    static final String CODE_PAGE_SHOWN = "600001";
    static final String CODE_NO_NUMBER = "600007";
    static final String CODE_NO_SECRET = "600017";
    static final String CODE_CANCEL = "700000";

    private static PhoneNumberAuthHelper instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private String secret;
    private TokenResultListener listener;
    AuthUIControlClickListener uiClickListener;
    AuthUIConfig uiConfig;
    final Map<String, AuthRegisterViewConfig> customViews = new LinkedHashMap<>();
    LoginAuthActivity page;
    /** The newest getLoginToken request: the SDK shows one auth page at a time. */
    int pageRequest;

    /** The one instance; a non-null listener replaces the current one. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) instance = new PhoneNumberAuthHelper();
        instance.context = context.getApplicationContext();
        if (listener != null) instance.listener = listener;
        return instance;
    }

    static synchronized PhoneNumberAuthHelper current() {
        return instance;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthSDKInfo(String secret) {
        if (secret != null && !secret.isEmpty()) this.secret = secret;
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        this.uiClickListener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        this.uiConfig = config;
    }

    /** A view added to the auth page's root; the same id registered again replaces the earlier view. */
    public void addAuthRegistViewConfig(String id, AuthRegisterViewConfig config) {
        customViews.put(id, config);
    }

    /** Removes every view added with addAuthRegistViewConfig. */
    public void removeAuthRegisterViewConfig() {
        customViews.clear();
    }

    public void getLoginToken(Context context, int timeout) {
        if (secret == null) {
            reportFailed(CODE_NO_SECRET, "SDK 密钥未设置");
            return;
        }
        String number = deviceNumber();
        if (number.isEmpty()) {
            reportFailed(CODE_NO_NUMBER, "未获取到本机号码");
            return;
        }
        // A new request replaces the page shown before (or about to be shown) without a result.
        if (page != null) page.finish();
        Intent intent = new Intent(context, LoginAuthActivity.class)
                .putExtra(LoginAuthActivity.EXTRA_NUMBER, number)
                .putExtra(LoginAuthActivity.EXTRA_REQUEST, ++pageRequest);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener preListener) {
        String vendor = vendor();
        if (secret == null) {
            String ret = json(CODE_NO_SECRET, "SDK 密钥未设置", null);
            reportFailed(CODE_NO_SECRET, "SDK 密钥未设置");
            main.post(() -> preListener.onTokenFailed(vendor, ret));
        } else if (deviceNumber().isEmpty()) {
            String ret = json(CODE_NO_NUMBER, "未获取到本机号码", null);
            main.post(() -> preListener.onTokenFailed(vendor, ret));
        } else {
            main.post(() -> preListener.onTokenSuccess(vendor));
        }
    }

    public void quitLoginPage() {
        LoginAuthActivity p = page;
        page = null;
        if (p != null) p.finish();
    }

    public void hideLoginLoading() {
        if (page != null) page.hideLoading();
    }

    public boolean queryCheckBoxIsChecked() {
        return page != null && page.isChecked();
    }

    void reportSuccess(String code, String msg, String token) {
        TokenResultListener l = listener;
        String ret = json(code, msg, token);
        if (l != null) main.post(() -> l.onTokenSuccess(ret));
    }

    void reportFailed(String code, String msg) {
        TokenResultListener l = listener;
        String ret = json(code, msg, null);
        if (l != null) main.post(() -> l.onTokenFailed(ret));
    }

    /** The SIM's line 1 number, digits only; "" when there is none or it may not be read. */
    private String deviceNumber() {
        try {
            String n = telephony().getLine1Number();
            return n == null ? "" : n.replaceAll("[^0-9]", "");
        } catch (SecurityException e) {
            return "";
        }
    }

    private String vendor() {
        String op = telephony().getSimOperator();
        if (op == null) return "UNKNOWN";
        switch (op) {
            case "46000": case "46002": case "46007": return "CMCC";
            case "46001": case "46006": return "CUCC";
            case "46003": case "46011": return "CTCC";
            default: return "UNKNOWN";
        }
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String json(String code, String msg, String token) {
        try {
            JSONObject o = new JSONObject().put("code", code).put("msg", msg);
            if (token != null) o.put("token", token);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
