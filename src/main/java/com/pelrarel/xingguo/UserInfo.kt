package com.pelrarel.xingguo

/**
 * 第三方登录成功后的用户信息：平台 openId，以及后端账号的昵称与头像。
 */
data class UserInfo(
    val openId: String,
    val nickname: String,
    val avatarUrl: String,
)
