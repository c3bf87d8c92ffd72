package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Profile data inside the response envelope.
 *
 * Field names are snake_case on the wire; mapped to Kotlin's camelCase via
 * [@SerialName].
 */
@Serializable
data class AssetUserProfileData(
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val id: String = "",
    @SerialName("nick_name")
    val nickName: String = "",
    val avatar: String = "",
    @SerialName("original_avatar")
    val originalAvatar: String = "",
    val background: String = "",
    val profile: String = "",
)
