/*
 * Plain user profile model for the UI, with every field defaulting to empty text.
 */
package com.miravik.kuikly.shared.model

data class AssetUserInfoUiModel(
    val userId: String = "",
    val phone: String = "",
    val nickName: String = "",
    val avatar: String = "",
    val originalAvatar: String = "",
    val background: String = "",
    val profile: String = "",
    val userType: String = ""
) {
    /**
     * Exact, case-sensitive match, so an empty userType yields false.
     */
    val isNormalUser: Boolean
        get() = userType == "USER_TYPE_NORMAL"
}
