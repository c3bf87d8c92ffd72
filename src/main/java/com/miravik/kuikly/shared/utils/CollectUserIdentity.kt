package com.miravik.kuikly.shared.utils

/**
 * The user a ranking collect is recorded for, read from the local user info. Without a user id
 * the collect cannot be sent.
 */
data class CollectUserIdentity(
    val userId: String = "",
) {
    fun isValid(): Boolean = userId.isNotBlank()
}
