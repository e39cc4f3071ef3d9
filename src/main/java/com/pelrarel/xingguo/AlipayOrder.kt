package com.pelrarel.xingguo

/**
 * 支付宝订单模型
 */
data class AlipayOrder(
    val orderNo: String,      // 订单号
    val orderInfo: String     // 订单信息
)
