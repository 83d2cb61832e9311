/*
 * Decodes a live-room list that may arrive as a JSON array or as any other value, turning
 * non-arrays into null; encoding goes through the standard nullable list serializer unchanged.
 */
package com.example.bilitv.core.network.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

object OptionalLiveRecommendationSerializer : KSerializer<List<LiveRoomDto>?> {
    private val listSerializer = ListSerializer(LiveRoomDto.serializer())
    private val nullableSerializer = listSerializer.nullable
    /**
     * Reusing the nullable list's descriptor keeps the declared shape matching what serialize
     * writes.
     */
    override val descriptor: SerialDescriptor = nullableSerializer.descriptor

    override fun serialize(encoder: Encoder, value: List<LiveRoomDto>?) {
        nullableSerializer.serialize(encoder, value)
    }

    // Anything that is not a JSON array decodes to null.
    override fun deserialize(decoder: Decoder): List<LiveRoomDto>? {
        // Reading a raw JsonElement needs a JsonDecoder; any other format fails here with
        // IllegalArgumentException.
        require(decoder is JsonDecoder) { "Live recommendations require JSON" }
        return when (val item = decoder.decodeJsonElement()) {
            is JsonArray -> decoder.json.decodeFromJsonElement(listSerializer, item)
            else -> null
        }
    }
}
