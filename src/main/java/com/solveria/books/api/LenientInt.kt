/*
 * Serializer that accepts an Int written in JSON either as a number or as a string. It first tries
 * a whole number, then falls back to a decimal that is truncated toward zero. Non-JSON decoders
 * read a plain Int.
 */
package com.solveria.books.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads an Int written either as a JSON number or as a numeric string ("12", "12.0"); writes a
 * plain number.
 */
object LenientInt : KSerializer<Int> {
    override val descriptor = PrimitiveSerialDescriptor("com.solveria.books.api.LenientInt", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int {
        if (decoder !is JsonDecoder) return decoder.decodeInt()
        val text = decoder.decodeJsonElement().jsonPrimitive.content.trim()
        return text.toIntOrNull() ?: text.toDouble().toInt()
    }

    /**
     * Always writes a JSON number, never a string.
     */
    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)
}
