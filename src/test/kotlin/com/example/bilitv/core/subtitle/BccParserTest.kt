/*
 * Feeds one BCC subtitle JSON document to BccParser and checks the cues it returns for order,
 * timing, text and location.
 */
package com.example.bilitv.core.subtitle

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BccParserTest {
    @Test
    fun cuesAreSortedByStartKeepFileOrderAndDropEmptyOrNegativeOnes() {
        val json = """
            {"font_size":0.4,"lang":"zh-CN","body":[
              {"from":3.5,"to":5.0,"location":2,"content":"second"},
              {"from":1.25,"to":3.0,"content":"first"},
              {"from":3.5,"to":4.0,"content":"second, later in the file"},
              {"from":2.0,"to":2.0,"content":"no length"},
              {"from":-1.0,"to":1.0,"content":"before zero"},
              {"from":6.0,"to":7.5,"content":"last","extra":true}
            ]}
        """.trimIndent()

        val cues = BccParser().parse(json)

        // The two cues at 3.5 s keep their file order, the zero-length cue and the one starting at
        // -1 s are dropped, and the unknown field is ignored.
        assertEquals(listOf("first", "second", "second, later in the file", "last"), cues.map { it.text })
        // Seconds become microseconds: 1.25 s is 1_250_000.
        assertEquals(listOf(1_250_000L, 3_500_000L, 3_500_000L, 6_000_000L), cues.map { it.startUs })
        assertEquals(listOf(3_000_000L, 5_000_000L, 4_000_000L, 7_500_000L), cues.map { it.endUs })
        // location comes from the file; cues[1] is the first 3.5 s cue.
        assertEquals(2, cues[1].location)
    }
}
