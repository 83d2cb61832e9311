/*
 * Checks the live danmaku codec by building frames by hand and reading them back. packet writes a
 * 16-byte header (total length, header length, version, operation, a fixed 1) before a body, and
 * deflate and brotliStored wrap inner packets that the decoder must unpack. decodePackets turns
 * one frame into a flat list of packets and expands compressed bodies into their inner packets.
 * authenticationResult and parseDanmaku are then applied to each packet. The tests cover outgoing
 * auth and heartbeat framing, a mixed frame of replies and compressed messages, and truncated or
 * invalid input.
 */
package com.example.bilitv.core.danmaku

import android.app.Application
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.zip.DeflaterOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveDanmakuProtocolTest {
    private val protocol = LiveDanmakuProtocol()

    @Test
    fun authAndHeartbeatAreFramedWithTheSixteenByteHeader() {
        // ByteBuffer reads big-endian by default, so the getters below walk the header in the same
        // order packet() writes it.
        val auth = ByteBuffer.wrap(protocol.encodeAuthentication(42L, "token"))
        // The first int is the whole packet length, header plus JSON body, so it must equal the
        // buffer's capacity.
        assertEquals(auth.capacity(), auth.int)
        // Next come header length 16, version 1, operation 7 and the fixed 1 that packet() also
        // writes.
        assertEquals(16, auth.short.toInt())
        assertEquals(1, auth.short.toInt())
        assertEquals(7, auth.int)
        assertEquals(1, auth.int)
        // Whatever follows the 16 header bytes is the UTF-8 JSON auth body.
        val body = Json.parseToJsonElement(ByteArray(auth.remaining()).also { auth.get(it) }.decodeToString()).jsonObject
        assertEquals(42L, body["roomid"]!!.jsonPrimitive.long)
        assertEquals("token", body["key"]!!.jsonPrimitive.content)
        // protover must be 3; in this test, version 3 is the one whose body is read as Brotli.
        assertEquals(3, body["protover"]!!.jsonPrimitive.int)

        // single() fails if the encoded heartbeat decodes to zero packets or to more than one.
        val heartbeat = protocol.decodePackets(protocol.encodeHeartbeat()).single()
        assertEquals(2, heartbeat.operation)
        assertEquals("[object Object]", heartbeat.body.decodeToString())
    }

    @Test
    fun authRepliesAndZlibAndBrotliBodiesDecodeToDanmaku() {
        // Three message packets meant to sit inside a zlib body: a plain DANMU_MSG, a SEND_GIFT
        // that must be ignored, and a command with a suffix after DANMU_MSG that must still count.
        val zlibInner = packet(0, 5, danmu("hello", "alice")) + packet(0, 5, danmu("ignored", "bob", cmd = "SEND_GIFT")) +
            packet(0, 5, danmu("world", "bob", cmd = "DANMU_MSG:4:0"))
        // Five outer packets: two op 8 replies (a 4-byte int 0, and JSON with code -101), a zlib
        // packet (version 2), a Brotli packet (version 3), and an op 3 packet holding the int 99.
        val frame = packet(1, 8, ByteBuffer.allocate(4).putInt(0).array()) +
            packet(1, 8, "{\"code\":-101}".toByteArray()) +
            packet(2, 5, deflate(zlibInner)) +
            packet(3, 5, brotliStored(packet(0, 5, danmu("  from brotli  ", "carol")))) +
            packet(1, 3, ByteBuffer.allocate(4).putInt(99).array())

        // Compressed packets are expanded in place, so the list has 2 + 3 + 1 + 1 = 7 entries in
        // frame order.
        val packets = protocol.decodePackets(frame)

        // Only the op 8 packets give a code: the binary body gives 0 and the JSON body gives -101.
        // The other five packets give null, the op 3 packet included.
        assertEquals(listOf(0, -101, null, null, null, null, null), packets.map(protocol::authenticationResult))
        // parseDanmaku takes the text from info[1] and the user from info[2][1], trims the text,
        // and drops the SEND_GIFT packet.
        assertEquals(
            listOf(ParsedLiveDanmaku("alice", "hello"), ParsedLiveDanmaku("bob", "world"), ParsedLiveDanmaku("carol", "from brotli")),
            packets.mapNotNull(protocol::parseDanmaku),
        )
    }

    @Test
    fun truncatedOrUnsupportedPacketsFail() {
        // Ten bytes cannot hold even the 16-byte header.
        assertThrows(IOException::class.java) { protocol.decodePackets(packet(1, 5, "{}".toByteArray()).copyOf(10)) }
        // The header claims 18 bytes (16 plus the 2-byte body), but only 17 are present.
        assertThrows(IOException::class.java) { protocol.decodePackets(packet(1, 5, "{}".toByteArray()).copyOf(17)) }
        // A compressed version is only valid on a message packet.
        assertThrows(IOException::class.java) { protocol.decodePackets(packet(2, 8, deflate("{}".toByteArray()))) }
        // A danmaku whose text is blank after trimming gives null, not an empty message.
        assertNull(protocol.parseDanmaku(LiveDanmakuPacket(0, 5, danmu("   ", "dave"))))
    }

    /**
     * Text and user are pasted into the JSON raw, so they must need no JSON escaping.
     */
    private fun danmu(text: String, user: String, cmd: String = "DANMU_MSG"): ByteArray =
        """{"cmd":"$cmd","info":[[0,1,25],"$text",[7,"$user"]]}""".toByteArray()

    /**
     * version sets how the decoder reads the body; here 2 means zlib and 3 means Brotli.
     */
    private fun packet(version: Int, op: Int, body: ByteArray): ByteArray =
        ByteBuffer.allocate(16 + body.size).putInt(16 + body.size).putShort(16).putShort(version.toShort())
            .putInt(op).putInt(1).put(body).array()

    /**
     * DeflaterOutputStream writes the zlib format, header and checksum included; use() closes it,
     * which finishes the stream before the bytes are taken.
     */
    private fun deflate(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()

    /** A Brotli stream of one uncompressed meta-block (RFC 7932 §9.2) and an empty last one. */
    private fun brotliStored(bytes: ByteArray): ByteArray {
        // With MNIBBLES fixed at 4, the 16-bit MLEN-1 field can only express lengths 1 to 65536.
        require(bytes.size in 1..65536)
        // WBITS=16 (0), ISLAST=0, MNIBBLES=4 (00), MLEN-1 in 16 bits, ISUNCOMPRESSED=1; bits go LSB first.
        val header = ((bytes.size - 1).toLong() shl 4) or (1L shl 20)
        val out = ByteArrayOutputStream()
        // The 21 header bits fill three bytes, written low byte first. The top 3 bits stay 0 as
        // the padding that byte-aligns the uncompressed data. For 100 bytes the header is 99 shl 4
        // or 1 shl 20 = 0x100630, written as 0x30, 0x06, 0x10.
        repeat(3) { out.write(((header shr (8 * it)) and 0xFF).toInt()) }
        out.write(bytes)
        // ISLAST=1, ISLASTEMPTY=1.
        out.write(0x03)
        return out.toByteArray()
    }
}
