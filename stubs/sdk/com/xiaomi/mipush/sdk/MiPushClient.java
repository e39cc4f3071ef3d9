// Stand-in for the Xiaomi push SDK's MiPushClient (com.xiaomi.mipush.sdk): registering makes a
// regId for this app on this device, keeps it, and hands a "register" command result to the
// app's PushMessageReceiver through an explicit broadcast, as the SDK answers through it.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public final class MiPushClient {
    private static final String PREFS = "mipush_standin";
    private static final String KEY_REG_ID = "reg_id";

    private MiPushClient() {
    }

    /** MIUI push is used on a Xiaomi device. */
    public static boolean shouldUseMIUIPush(Context context) {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Registers later on the main thread: the regId is kept, then the receiver gets the result. */
    public static void registerPush(Context context, String appId, String appKey) {
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            String regId = regIdFor(app, appId);
            prefs(app).edit().putString(KEY_REG_ID, regId).apply();
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(regId);
            Intent result = new Intent(PushMessageReceiver.ACTION)
                    .putExtra(PushMessageReceiver.EXTRA_COMMAND, "register")
                    .putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L)
                    .putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, arguments);
            deliver(app, result);
        });
    }

    /** The regId kept by a finished registration, or null before one. */
    public static String getRegId(Context context) {
        return prefs(context).getString(KEY_REG_ID, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String regIdFor(Context context, String appId) {
        String device = Build.MANUFACTURER + "/" + Build.MODEL + "/"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = context.getPackageName() + "|" + appId + "|" + device;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the intent to each receiver of this app that declares its action, by class name. */
    private static void deliver(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            context.sendBroadcast(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
        }
    }
}
