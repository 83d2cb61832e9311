/*
 * Builds protobuf wire bytes by hand with CodedOutputStream to test how DmSegMobileReply parses
 * and how toDanmakuItem maps each element. It then reads segments through a DanmakuRepository
 * wired by NetworkModule against a StubServer. The hand-built reply puts a field 2 between two
 * field 1 elements and sets element fields that DanmakuItem does not carry, so parsing has to skip
 * them.
 */
package com.example.bilitv.core.danmaku

import android.app.Application
import com.example.bilitv.core.danmaku.proto.DmSegMobileReply
import androidx.test.core.app.ApplicationProvider
import com.example.bilitv.core.network.AccountSessionGate
import com.example.bilitv.core.network.ApiExecutor
import com.example.bilitv.core.network.di.NetworkModule
import com.example.bilitv.stub.StubServer
import com.google.protobuf.CodedOutputStream
import kotlinx.coroutines.runBlocking
import com.google.protobuf.InvalidProtocolBufferException
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DanmakuSegmentTest {
    @Test
    fun segmentReplyDecodesToDanmakuSkippingFieldsNotRead() {
        // The first element traces the mapping: 1 gives id 901, 7 the text, 2 the time of 65_000
        // ms, 3 mode 5 as TOP, 5 colour 0xFF0000 made opaque as 0xFFFF0000, 4 size 25 as 25f, and
        // 9 value 0 as null. Fields 6, 8 and 12 are not read.
        val reply = message {
            writeByteArray(1, message {
                writeInt64(1, 901L)
                writeInt32(2, 65_000)
                writeInt32(3, 5)
                writeInt32(4, 25)
                writeUInt32(5, 0xFF0000)
                writeString(6, "abcd1234")
                writeString(7, "顶部弹幕")
                writeInt64(8, 1_700_000_000L)
                writeInt32(9, 0)
                writeString(12, "901")
            })
            writeInt32(2, 1)
            writeByteArray(1, message {
                writeInt64(1, 902L)
                writeInt32(2, 70_500)
                writeInt32(3, 1)
                writeInt32(4, 18)
                writeUInt32(5, 0xFFFFFF)
                writeString(7, "scroll")
                // A nonzero field 9, here 7, is kept as it is, and mode 1 maps to SCROLL_LEFT.
                writeInt32(9, 7)
            })
        }

        val items = DmSegMobileReply.parseFrom(reply).elemsList.map { it.toDanmakuItem() }

        assertEquals(
            listOf(
                DanmakuItem(901L, "顶部弹幕", 65_000L, DanmakuMode.TOP, 0xFFFF0000.toInt(), 25f, null),
                DanmakuItem(902L, "scroll", 70_500L, DanmakuMode.SCROLL_LEFT, 0xFFFFFFFF.toInt(), 18f, 7),
            ),
            items,
        )
    }

    @Test
    fun truncatedReplyIsRejected() {
        val reply = message { writeByteArray(1, message { writeString(7, "cut short") }) }
        // Dropping the last three bytes leaves the outer length prefix promising more bytes than
        // remain, so parseFrom throws.
        assertThrows(InvalidProtocolBufferException::class.java) { DmSegMobileReply.parseFrom(reply.copyOf(reply.size - 3)) }
    }

    @Test
    fun theSegmentEndpointGivesTheDanmakuOfItsSixMinutes() = runBlocking {
        val stub = StubServer.start()
        try {
            val gate = AccountSessionGate()
            val client = NetworkModule.provideBiliHttpClient(ApplicationProvider.getApplicationContext(), gate)
            val requests = NetworkModule.provideEndpointRequestFactory(NetworkModule.provideWbiKeyProvider(client), client)
            val repository = DanmakuRepository(requests, ApiExecutor(client, requests, gate))

            // Segment indexes start at 1. This cid has four danmaku in segment 1, at 1, 5, 9 and
            // 13 seconds, and none in segment 2.
            val first = repository.getSegment(500011L, 1)
            assertEquals(listOf("前排", "好耶", "学到了", "这里好看"), first.map { it.text })
            assertEquals(listOf(1_000L, 5_000L, 9_000L, 13_000L), first.map { it.timeMs })
            assertEquals(0xFF00CCFF.toInt(), first[2].color)
            assertEquals(emptyList<DanmakuItem>(), repository.getSegment(500011L, 2))
        } finally {
            stub.stop()
        }
    }

    private fun message(write: CodedOutputStream.() -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        // flush is needed because CodedOutputStream buffers its writes; without it the returned
        // array could come back short.
        CodedOutputStream.newInstance(out).apply { write(); flush() }
        return out.toByteArray()
    }
}
