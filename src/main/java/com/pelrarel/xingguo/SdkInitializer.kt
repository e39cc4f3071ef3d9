/*
 * Splits SDK setup in two: init only attaches the context to DeviceIdManager, and
 * initAfterAgreement then creates the device ID, prefetches the one-tap number and marks QQ
 * permission as granted.
 */
package com.pelrarel.xingguo

import android.content.Context

import com.tencent.tauth.Tencent

/**
 * 第三方 SDK 初始化：init 只做无需授权的准备；initAfterAgreement 在用户同意隐私协议后执行。
 */
object SdkInitializer {

    fun init(context: Context) {
        DeviceIdManager.attach(context)
    }

    /** 同意协议后：生成设备标识、预取一键登录号码、授予 QQ SDK 权限。 */
    fun initAfterAgreement(context: Context) {
        DeviceIdManager.init(context)
        PhoneAuthManager.prefetch(context.applicationContext)
        Tencent.setIsPermissionGranted(true)
    }
}
