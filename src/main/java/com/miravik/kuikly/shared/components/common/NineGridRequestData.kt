/*
 * Pairs the signature source string with its JSON image params.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal data class NineGridRequestData(
    val src: String,
    val imageParams: JSONObject,
)
