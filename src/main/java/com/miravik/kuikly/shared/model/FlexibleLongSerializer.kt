/*
 * Reads a Long that may arrive as a JSON number or as a string, and encodes it back as a plain
 * number.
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

/** A Long sent as a number or as text; unparsable values and JSON null are 0. */
object FlexibleLongSerializer : KSerializer<Long> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleLong", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: Long) {
        encoder.encodeLong(value)
    }

    override fun deserialize(decoder: Decoder): Long {
        // Non-JSON decoders read a plain Long with no leniency.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeLong()
        // Arrays and objects give 0. JSON null arrives as the text "null" and also ends as 0.
        val text = (jsonDecoder.decodeJsonElement() as? JsonPrimitive)?.content?.trim() ?: return 0L
        // Exact Long parsing comes first, so large ids keep full precision. Only text such as
        // "12.9" or "1e3" falls back to Double, giving 12 and 1000.
        return text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong() ?: 0L
    }
}
