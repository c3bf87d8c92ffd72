/*
 * Adds a NineGridImageView to a container and turns one set of grid settings into two forms: a
 * JSON parameter object and a short source string. The source string comes from a fixed-order text
 * of every setting, hashed and printed in base 36. Equal settings always give equal strings, and a
 * change almost always gives a new one.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

fun ViewContainer<*, *>.NineGridImage(init: NineGridImageView.() -> Unit) {
    addChild(NineGridImageView(), init)
}

internal fun buildNineGridImageParams(
    urls: List<String>,
    cellGap: Float,
    cornerRadius: Float,
    targetEdge: Float,
    backgroundColor: Long,
): JSONObject {
    val urlArray = JSONArray()
    urls.forEach { urlArray.put(it) }
    return JSONObject()
        .put("urls", urlArray)
        .put("gridSize", 3)
        .put("gap", cellGap)
        .put("cornerRadius", cornerRadius)
        .put("targetEdge", targetEdge)
        .put("backgroundColor", backgroundColor)
}

internal fun buildNineGridSrc(
    urls: List<String>,
    cellGap: Float,
    cornerRadius: Float,
    targetEdge: Float,
    backgroundColor: Long,
): String {
    val payload = buildString {
        // Grid size is fixed at 3 in both builders.
        append("gridSize=").append(3)
        append("|gap=").append(cellGap)
        append("|cornerRadius=").append(cornerRadius)
        append("|targetEdge=").append(targetEdge)
        append("|background=").append(backgroundColor)
        urls.forEach { url ->
            append("|url=").append(url.length).append(':').append(url)
        }
    }
    return "miravik-nine-grid://compose/${stableSignature(payload)}"
}

private fun stableSignature(value: String): String {
    // 32-bit FNV-1a: start from the offset basis, then for each UTF-16 char XOR its code and
    // multiply by the FNV prime, wrapping modulo 2^32.
    var hash = 2166136261u
    value.forEach { char ->
        hash = hash xor char.code.toUInt()
        hash *= 16777619u
    }
    // toLong of the unsigned hash is never negative, so the base-36 text has no sign and at most 7
    // digits.
    return hash.toLong().toString(36)
}
