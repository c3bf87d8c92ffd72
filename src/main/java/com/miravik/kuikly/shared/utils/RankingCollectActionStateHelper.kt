/*
 * Pure checks for a ranking collect action: whether a required date is present, whether the
 * identity is valid, and which state to keep after a result.
 */
package com.miravik.kuikly.shared.utils

object RankingCollectActionStateHelper {
    fun hasRequiredDate(date: String, requireReceiveDate: Boolean): Boolean {
        return !requireReceiveDate || date.trim().isNotBlank()
    }

    fun hasValidIdentity(identity: CollectUserIdentity): Boolean = identity.isValid()

    fun stateAfterResult(current: Boolean, updated: Boolean, applyUpdate: Boolean): Boolean {
        return if (applyUpdate) updated else current
    }
}
