// Stand-in for the QQ SDK's Tencent entry point (QQ sign-in): checks that the QQ app is installed,
// starts QQ's authorisation for a result and reads QQ's reply intent into the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** The QQ app's package. */
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /** Request code of the login activity result. */
    public static final int REQUEST_LOGIN = 11101;
    /** Action of the intent that asks QQ to authorise; it is sent to the QQ package only. */
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    /** Extras of that intent. */
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_SCOPE = "scope";
    /**
     * Extra of QQ's reply intent: a JSON object, either {openid, access_token, expires_in} or
     * {ret (non-zero), msg} for a refusal.
     */
    public static final String KEY_RESPONSE = "key_response";

    /** Error codes reported through UiError. */
    private static final int ERROR_QQ_NOT_STARTED = -1;
    private static final int ERROR_EMPTY_RESPONSE = -2;
    private static final int ERROR_BAD_RESPONSE = -3;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /** authorities names the app's file provider; this stand-in shares no files, so it is not kept. */
    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    /**
     * The user's consent to the privacy policy. The SDK may read device data only after it; this
     * stand-in reads none, so there is nothing to unlock.
     */
    public static void setIsPermissionGranted(boolean granted) {
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts QQ's authorisation for a result (request code 11101); the activity hands the result
     * to onActivityResultData. When no QQ activity takes the intent, the listener gets onError.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN)
                .setPackage(QQ_PACKAGE)
                .putExtra(EXTRA_APP_ID, appId)
                .putExtra(EXTRA_SCOPE, scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
            return 0;
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(ERROR_QQ_NOT_STARTED, "无法启动QQ授权", e.getMessage()));
            return ERROR_QQ_NOT_STARTED;
        }
    }

    /**
     * Reads QQ's reply to a login into the listener. Returns false for other request codes, which
     * are left to the caller.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) return false;
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.onCancel();
            return true;
        }
        String raw = data.getStringExtra(KEY_RESPONSE);
        if (raw == null || raw.isEmpty()) {
            listener.onError(new UiError(ERROR_EMPTY_RESPONSE, "QQ返回数据为空", null));
            return true;
        }
        JSONObject response;
        try {
            response = new JSONObject(raw);
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_BAD_RESPONSE, "QQ返回数据格式错误", raw));
            return true;
        }
        int ret = response.optInt("ret", 0);
        if (ret != 0) {
            listener.onError(new UiError(ret, response.optString("msg"), raw));
        } else {
            listener.onComplete(response);
        }
        return true;
    }
}
