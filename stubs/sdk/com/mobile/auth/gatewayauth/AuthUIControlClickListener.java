// Stand-in for the carrier one-tap SDK's AuthUIControlClickListener: told about clicks on the auth
// page's own controls (code "700002" = login button, JSON {"isChecked":bool}).
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonString);
}
