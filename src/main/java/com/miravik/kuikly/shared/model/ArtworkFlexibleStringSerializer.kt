package com.miravik.kuikly.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

object ArtworkFlexibleStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ArtworkFlexibleString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }

    // Accepts any JSON value (number, boolean, string) as text; JSON null becomes an empty string.
    override fun deserialize(decoder: Decoder): String {
        // Formats other than JSON fall back to plain string decoding without this leniency.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeString()
        val element = jsonDecoder.decodeJsonElement()
        if (element == JsonNull) {
            return ""
        }
        // Primitive content gives the unquoted, unescaped text; numbers and booleans
        // keep their written form, e.g. 12.0 becomes "12.0".
        return (element as? JsonPrimitive)?.content ?: element.toString().trim('"')
    }
}
