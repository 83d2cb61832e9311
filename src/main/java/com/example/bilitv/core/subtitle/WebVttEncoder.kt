/*
 * Turns a list of subtitle cues into WebVTT text: a header, then for each cue a start --> end
 * timing line, its escaped text and a blank line. Cue times are in microseconds.
 */
package com.example.bilitv.core.subtitle

class WebVttEncoder {
    fun encode(cues: List<SubtitleCue>): String {
        // The header and its blank line come before the first cue, so an empty list still yields a
        // valid file holding only the header.
        val buffer = StringBuilder("WEBVTT\n\n")
        cues.forEach { cue ->
            buffer.append(formatTimestamp(cue.startUs))
            buffer.append(" --> ")
            buffer.append(formatTimestamp(cue.endUs))
            buffer.append('\n')
            buffer.append(escapeText(cue.text))
            buffer.append("\n\n")
        }
        return buffer.toString()
    }

    /**
     * Example: 3_723_456_789 us gives 3723 whole seconds, so 1 hour, 2 minutes and 3 seconds, plus
     * 456 ms from the leftover 456_789 us, printed as 01:02:03.456.
     */
    private fun formatTimestamp(us: Long): String {
        val total = us / 1_000_000L
        val hours = total / 3600L
        val minutes = (total % 3600L) / 60L
        val seconds = total % 60L
        val millis = (us % 1_000_000L) / 1_000L
        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis)
    }

    private fun escapeText(text: String): String {
        // & goes first, or the & in &lt; and &gt; would be escaped again to &amp;lt;.
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }
}
