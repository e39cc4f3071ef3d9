// Stand-in for the carrier one-tap SDK's CustomInterface: click handler of a registered custom view.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface CustomInterface {
    void onClick(Context context);
}
