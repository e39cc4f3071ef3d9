// Stand-in for the carrier one-tap SDK's TokenResultListener: receives the SDK's result JSON.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
