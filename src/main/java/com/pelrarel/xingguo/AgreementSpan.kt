package com.pelrarel.xingguo

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * 协议链接：按序号打开对应文档（0 隐私政策、1 用户协议、2 未成年人信息保护规则、3 用户协议、4 隐私政策）。
 */
class AgreementSpan(private val activity: LoginActivity, private val index: Int) : ClickableSpan() {

    override fun onClick(widget: View) {
        activity.openPrivacyPage(TYPES[index])
    }

    override fun updateDrawState(ds: TextPaint) {
        // The colour comes from the ForegroundColorSpan set beside this span.
        ds.isUnderlineText = false
    }

    companion object {
        private val TYPES = listOf(
            PrivacyActivity.TYPE_PRIVACY,
            PrivacyActivity.TYPE_AGREEMENT,
            PrivacyActivity.TYPE_MINORS,
            PrivacyActivity.TYPE_AGREEMENT,
            PrivacyActivity.TYPE_PRIVACY,
        )
    }
}
