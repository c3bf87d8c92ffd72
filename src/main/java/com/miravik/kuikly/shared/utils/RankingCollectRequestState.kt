/*
 * Prevents duplicate collect requests: begin rejects blank or already active trimmed IDs until
 * finish removes them.
 */
package com.miravik.kuikly.shared.utils

class RankingCollectRequestState {
    private val requestingIds = mutableSetOf<String>()

    fun begin(id: String): Boolean {
        val normalizedId = id.trim()
        if (normalizedId.isBlank()) return false
        return requestingIds.add(normalizedId)
    }

    fun finish(id: String) {
        requestingIds.remove(id.trim())
    }
}
