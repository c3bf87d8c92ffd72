/*
 * Builds and parses the JSON payload for a change in follow state. The parser reads fields from a
 * nested "data" object if there is one, else from the top level, and accepts camelCase or
 * snake_case keys; a null payload is parsed as an empty object.
 */
package com.miravik.kuikly.shared.utils

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun buildArtworkFollowChangedPayload(accountId: String, isFollowing: Boolean): JSONObject =
  JSONObject().apply {
    put("accountId", accountId)
    put("isFollowing", isFollowing)
  }

fun parseArtworkFollowChangedPayload(payload: JSONObject?): ArtworkFollowChangedPayload {
  val root = payload ?: JSONObject()
  val data = root.optJSONObject("data") ?: root
  val accountId =
    data.optString("accountId").trim().ifBlank {
      data.optString("account_id").trim()
    }
  // The account counts as followed when either key reads true.
  val isFollowing = data.optBoolean("isFollowing") || data.optBoolean("is_following")
  return ArtworkFollowChangedPayload(accountId = accountId, isFollowing = isFollowing)
}
