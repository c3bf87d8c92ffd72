package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing JSON key decodes as an empty string instead of failing;
 * followType matches the PROFILE_FOLLOW_TYPE_* constants.
 */
@Serializable
/**
 * 关注 / 粉丝列表单个用户条目。
 *
 * 1. accountId：用户 ID（用 [ArtworkFlexibleStringSerializer] 统一成字符串）。
 * 2. nickName：用户昵称。
 * 3. avatar：用户头像 URL。
 * 4. followType：关注状态码（"0"=未关注 / "1"=我关注 / "2"=关注我 / "3"=互关）。
 * 5. description：用户简介。
 */
data class ProfileFollowUserData(
    @SerialName("account_id") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val accountId: String = "",
    @SerialName("nick_name") val nickName: String = "",
    val avatar: String = "",
    @SerialName("follow_type") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val followType: String = "",
    val description: String = "",
)
