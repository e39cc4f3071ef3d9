// Stand-in for the OAID SDK's MdidSdkHelper. The SDK only works with a licensed certificate, and
// none is held here: InitCert refuses every certificate, so InitSdk always answers 1008601
// (certificate not initialised) and never calls its listener.
package com.bun.miitmdid.core;

import android.content.Context;
import com.bun.miitmdid.interfaces.IIdentifierListener;

public final class MdidSdkHelper {
    static final int INIT_ERROR_CERT_ERROR = 1008601;

    private static volatile long globalTimeout;

    private MdidSdkHelper() {
    }

    public static void setGlobalTimeout(long timeoutMillis) {
        globalTimeout = timeoutMillis;
    }

    /** Always false: no certificate is accepted without a licence. */
    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    /** With no accepted certificate the SDK refuses at once; the listener is never called. */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        return INIT_ERROR_CERT_ERROR;
    }
}
