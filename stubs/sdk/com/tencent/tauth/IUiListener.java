// Stand-in for the QQ SDK's IUiListener: the outcome of a QQ request (complete, error, cancel, warning).
package com.tencent.tauth;

public interface IUiListener {
    /** The reply; for a login it is the JSONObject QQ sent back (openid, access_token, expires_in). */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
