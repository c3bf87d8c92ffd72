/*
 * Turns stored display text that may contain backslash escapes into plain text. It trims the input
 * and unescapes backslashed curly quotes. Only when a backslash is left does it wrap the text as a
 * JSON object field and as a bare JSON string, so kotlinx.serialization resolves the escapes. If
 * both parses come back blank or one throws, it returns the text as it stood before parsing.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.utils.stringValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the receiver as a JSON primitive. JSON null, or the content "null", gives "". A
 * non-primitive or unparsable receiver is returned unchanged, so "\"a\\tb\"" yields a, tab, b.
 */
fun String.stringValue(): String =
    runCatching { Json.parseToJsonElement(this).jsonPrimitive.contentOrNull?.takeIf { it != "null" }.orEmpty() }
        .getOrDefault(this)

// Escapes every double quote that is not already preceded by an odd number of backslashes.
private fun escapeUnescapedDoubleQuote(raw: String): String {
    val escaped = StringBuilder(raw.length)
    var slashRun = 0
    raw.forEach { char ->
        if (char == '\\') {
            slashRun += 1
        } else {
            // An even backslash count means those backslashes escape each other: in `\"` the count
            // is 1 and the quote is kept as is, while in `\\"` the count is 2 and the quote gets
            // its own backslash.
            if (char == '"' && slashRun % 2 == 0) {
                escaped.append('\\')
            }
            slashRun = 0
        }
        escaped.append(char)
    }
    return escaped.toString()
}

// Resolves JSON-style escape sequences in display text, falling back to the input when decoding fails.
fun String.decodeArtworkDisplayText(): String {
    val normalized = trim()
    if (normalized.isBlank()) {
        return ""
    }
    val legacyUnescaped =
        normalized
            .replace("\\\u201C", "\u201C")
            .replace("\\\u201D", "\u201D")
    if (!'\\'.let { legacyUnescaped.contains(it) }) {
        return legacyUnescaped
    }
    val escapedInnerContent = escapeUnescapedDoubleQuote(legacyUnescaped)
    val rawJsonObject = "{\"value\":\"$escapedInnerContent\"}"
    val rawQuotedString = "\"$escapedInnerContent\""
    return runCatching {
        val parsedJsonValue = Json.parseToJsonElement(rawJsonObject).jsonObject.stringValue("value")
        val parsedQuotedValue = rawQuotedString.stringValue()
        parsedJsonValue.ifBlank { parsedQuotedValue }.ifBlank { legacyUnescaped }
    }.getOrDefault(legacyUnescaped)
}
