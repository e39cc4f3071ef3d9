package com.pelrarel.xingguo

import android.content.Context
import android.content.res.Configuration

/**
 * 页面 attachBaseContext 使用的 Context：字体缩放固定为 1，避免系统大字体撑坏布局。
 */
object ContextWrapperHelper {

    fun wrap(newBase: Context): Context {
        val config = newBase.resources.configuration
        // Only a scaled font needs a new Context; otherwise the base is used as it is.
        if (config.fontScale == 1f) return newBase
        val fixed = Configuration(config)
        fixed.fontScale = 1f
        return newBase.createConfigurationContext(fixed)
    }
}
