// Stand-in for the carrier one-tap SDK's model.TokenRet: the result JSON read into code, msg, token.
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRet {
    private String code;
    private String msg;
    private String token;

    /** Returns null when ret is null or not a JSON object; a missing field reads as null. */
    public static TokenRet fromJson(String ret) {
        if (ret == null) return null;
        try {
            JSONObject o = new JSONObject(ret);
            TokenRet t = new TokenRet();
            t.code = o.isNull("code") ? null : o.optString("code");
            t.msg = o.isNull("msg") ? null : o.optString("msg");
            t.token = o.isNull("token") ? null : o.optString("token");
            return t;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }
}
