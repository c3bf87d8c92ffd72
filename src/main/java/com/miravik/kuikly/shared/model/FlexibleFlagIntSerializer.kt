/*
 * Reads a loosely typed JSON flag into an Int and always writes it back as a plain number.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive

/** A 0/1 flag sent as a number, a boolean or their text; anything else (and JSON null) is 0. */
object FlexibleFlagIntSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleFlagInt", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) {
        encoder.encodeInt(value)
    }

    override fun deserialize(decoder: Decoder): Int {
        // Outside JSON, another format's decoder must already hold an Int; no lenient parsing
        // happens there.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeInt()
        // Arrays and objects return 0 here. JSON null is a primitive whose content is "null", so
        // it reaches the parse below and also ends as 0.
        val text = (jsonDecoder.decodeJsonElement() as? JsonPrimitive)?.content?.trim() ?: return 0
        // Booleans match without regard to case. Numbers go through Double and truncate toward
        // zero, so "2.7" gives 2 and "1e0" gives 1.
        return when (text.lowercase()) {
            "true" -> 1
            "false" -> 0
            else -> text.toDoubleOrNull()?.toInt() ?: 0
        }
    }
}
