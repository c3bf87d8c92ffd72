package com.miravik.kuikly.shared.model

/**
 * 文本字段编辑页（[PROFILE_TEXT_EDIT_PAGE]）启动参数：标题、当前值与头像地址。
 */
data class ProfileTextEditPageData(
    val title: String = "编辑昵称",
    val value: String = "",
    val avatarUrl: String = "",
)
