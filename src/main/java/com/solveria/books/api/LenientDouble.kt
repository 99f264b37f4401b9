package com.solveria.books.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads a Double written either as a JSON number or as a numeric string ("1250.50"); writes a
 * plain number.
 */
object LenientDouble : KSerializer<Double> {
    override val descriptor = PrimitiveSerialDescriptor("com.solveria.books.api.LenientDouble", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): Double {
        if (decoder !is JsonDecoder) return decoder.decodeDouble()
        return decoder.decodeJsonElement().jsonPrimitive.content.trim().toDouble()
    }

    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)
}
