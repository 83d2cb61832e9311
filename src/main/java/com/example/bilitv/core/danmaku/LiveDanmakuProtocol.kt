/*
 * Builds and reads the framed binary messages of a live danmaku connection, where each frame is a
 * 16-byte big-endian header followed by a body. Outgoing authentication and heartbeat frames both
 * go through encodePacket. Incoming bytes pass through decodePackets, which splits them into
 * frames, unpacks zlib or Brotli message bodies into further frames, and returns one flat list.
 * authenticationResult and parseDanmaku then read single packets from that list as JSON. Limits on
 * size, count and nesting are enforced by throwing IOException.
 */
package com.example.bilitv.core.danmaku

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.InflaterInputStream
import kotlin.math.min
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.brotli.dec.BrotliInputStream

internal class LiveDanmakuProtocol(
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    fun encodeAuthentication(
        roomId: Long,
        token: String,
        protocolVersion: Int = PROTOCOL_BROTLI
    ): ByteArray {
        // Both checks throw IllegalArgumentException, so a bad room or empty token fails before
        // any bytes are built.
        require(roomId > 0) { "直播房间 ID 无效" }
        require(token.isNotBlank()) { "直播弹幕鉴权令牌为空" }
        val body = buildJsonObject {
            put("uid", 0)
            put("roomid", roomId)
            put("protover", protocolVersion)
            put("platform", "web")
            put("type", 2)
            put("key", token)
        }.let { json.encodeToString(JsonObject.serializer(), it).toByteArray(Charsets.UTF_8) }
        // The frame header always uses protocol 1 whatever protocolVersion is, because
        // protocolVersion only goes into the JSON "protover" field.
        return encodePacket(PROTOCOL_NORMAL, OP_AUTH, body)
    }

    fun encodeHeartbeat(): ByteArray {
        val body = HEARTBEAT_BODY.toByteArray(Charsets.UTF_8)
        return encodePacket(PROTOCOL_NORMAL, OP_HEARTBEAT, body)
    }

    @Throws(IOException::class)
    fun decodePackets(bytes: ByteArray): List<LiveDanmakuPacket> = decodePackets(bytes, depth = 0)

    // Returns null for any other operation or an unreadable body, so null means "not an auth reply
    // or no code", not failure.
    fun authenticationResult(packet: LiveDanmakuPacket): Int? {
        if (packet.operation != OP_AUTH_REPLY) return null
        // A 4-byte body is taken as one big-endian int; a body that is not 4 bytes is instead
        // parsed as JSON with a "code" field.
        if (packet.body.size == 4) return ByteBuffer.wrap(packet.body).order(ByteOrder.BIG_ENDIAN).int
        return runCatching {
            json.parseToJsonElement(packet.body.decodeToString())
                .jsonObject["code"]
                ?.jsonPrimitive
                ?.getIntOrNull()
        }.getOrNull()
    }

    fun parseDanmaku(packet: LiveDanmakuPacket): ParsedLiveDanmaku? {
        if (packet.operation != OP_MESSAGE) return null
        val root = runCatching {
            json.parseToJsonElement(packet.body.decodeToString()).jsonObject
        }.getOrNull() ?: return null
        // Only the part before the first colon is compared, so a cmd carrying a colon suffix after
        // DANMU_MSG still matches.
        if (root["cmd"]?.primitiveString()?.substringBefore(':') != "DANMU_MSG") return null
        val info = root["info"] as? JsonArray ?: return null
        // The text is info[1], trimmed and cut to 180 chars; a missing or non-primitive entry
        // becomes empty and is rejected below.
        val text = info.getOrNull(1)
            ?.primitiveString()
            ?.trim()
            ?.take(MAX_TEXT_LENGTH)
            .orEmpty()
        if (text.isBlank()) return null
        // The username is info[2][1]; unlike text, it may end up empty without rejecting the
        // message.
        val username = (info.getOrNull(2) as? JsonArray)
            ?.getOrNull(1)
            ?.primitiveString()
            ?.trim()
            ?.take(MAX_USERNAME_LENGTH)
            .orEmpty()
        return ParsedLiveDanmaku(username = username, text = text)
    }

    @Throws(IOException::class)
    private fun decodePackets(bytes: ByteArray, depth: Int): List<LiveDanmakuPacket> {
        // Depth 0 is the outer call, so up to five levels of frames are decoded before this
        // throws.
        if (depth > MAX_COMPRESSION_DEPTH) throw IOException("直播弹幕压缩嵌套过深")
        if (bytes.size > MAX_PACKET_BYTES) throw IOException("直播弹幕数据包过大")

        val packets = mutableListOf<LiveDanmakuPacket>()
        var offset = 0
        while (offset < bytes.size) {
            // Frames added from nested decoding count here too, so the cap applies to the
            // flattened result.
            if (packets.size >= MAX_PACKETS_PER_MESSAGE) throw IOException("直播弹幕包数量超限")
            if (bytes.size - offset < HEADER_BYTES) throw IOException("直播弹幕包头不完整")
            // Header: packet length, header length, protocol version, operation, sequence
            val header = ByteBuffer.wrap(bytes, offset, HEADER_BYTES).order(ByteOrder.BIG_ENDIAN)
            val packetLength = header.int
            // The masks read the unsigned 16-bit values, so 0xFFFF gives 65535 rather than -1.
            val headerLength = header.short.toInt() and 0xffff
            val protocolVersion = header.short.toInt() and 0xffff
            val operation = header.int
            // The sequence field is read only to advance past it and is discarded.
            header.int
            // For example, packetLength 16 with headerLength 16 passes and gives an empty body. A
            // headerLength larger than packetLength fails the range check.
            if (packetLength !in headerLength..MAX_PACKET_BYTES || headerLength < HEADER_BYTES) {
                throw IOException("直播弹幕包长度无效")
            }
            if (packetLength > bytes.size - offset) throw IOException("直播弹幕包体不完整")

            val body = bytes.copyOfRange(offset + headerLength, offset + packetLength)
            offset += packetLength
            when {
                // A compressed body holds whole frames of its own, so it is decoded again one
                // level deeper.
                operation == OP_MESSAGE && protocolVersion == PROTOCOL_ZLIB -> {
                    packets += decodePackets(decompress(body, brotli = false), depth + 1)
                }
                operation == OP_MESSAGE && protocolVersion == PROTOCOL_BROTLI -> {
                    packets += decodePackets(decompress(body, brotli = true), depth + 1)
                }
                // Versions 0 and 1 keep the raw body. Versions 2 and 3 on any operation other than
                // a message reach the else branch and throw.
                protocolVersion in SUPPORTED_PROTOCOLS -> {
                    packets += LiveDanmakuPacket(
                        protocolVersion = protocolVersion,
                        operation = operation,
                        body = body
                    )
                }
                else -> throw IOException("不支持的直播弹幕协议版本：$protocolVersion")
            }
        }
        return packets
    }

    @Throws(IOException::class)
    private fun decompress(bytes: ByteArray, brotli: Boolean): ByteArray {
        val source = if (brotli) BrotliInputStream(ByteArrayInputStream(bytes))
        else InflaterInputStream(ByteArrayInputStream(bytes))
        return source.use { input ->
            val output = ByteArrayOutputStream(min(bytes.size * 2, MAX_DECOMPRESSED_BYTES))
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The check runs before each write, so the output never grows past 4 MiB.
                if (output.size() + read > MAX_DECOMPRESSED_BYTES) throw IOException("直播弹幕解压结果超限")
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    }

    private fun encodePacket(protocolVersion: Int, operation: Int, body: ByteArray): ByteArray {
        val output = ByteBuffer.allocate(HEADER_BYTES + body.size).order(ByteOrder.BIG_ENDIAN)
        output.putInt(HEADER_BYTES + body.size)
        output.putShort(HEADER_BYTES.toShort())
        output.putShort(protocolVersion.toShort())
        output.putInt(operation)
        // Every outgoing frame carries sequence 1.
        output.putInt(1)
        output.put(body)
        return output.array()
    }

    // Non-primitive elements such as arrays or objects give null instead of throwing.
    private fun JsonElement.primitiveString(): String? =
        runCatching { jsonPrimitive.contentOrNull }.getOrNull()

    private fun JsonElement.getIntOrNull(): Int? =
        runCatching { jsonPrimitive.int }.getOrNull()

    private companion object {
        const val HEADER_BYTES = 16
        const val OP_HEARTBEAT = 2
        const val OP_MESSAGE = 5
        const val OP_AUTH = 7
        const val OP_AUTH_REPLY = 8
        const val PROTOCOL_NORMAL = 1
        const val PROTOCOL_ZLIB = 2
        const val PROTOCOL_BROTLI = 3
        const val HEARTBEAT_BODY = "[object Object]"
        const val MAX_PACKET_BYTES = 2 * 1024 * 1024
        const val MAX_DECOMPRESSED_BYTES = 4 * 1024 * 1024
        const val MAX_PACKETS_PER_MESSAGE = 1024
        const val MAX_COMPRESSION_DEPTH = 4
        const val MAX_TEXT_LENGTH = 180
        const val MAX_USERNAME_LENGTH = 40
        val SUPPORTED_PROTOCOLS = setOf(0, PROTOCOL_NORMAL)
    }
}
