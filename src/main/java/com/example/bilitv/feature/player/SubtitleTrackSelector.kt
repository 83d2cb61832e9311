/*
 * Returns the index of the subtitle track to show, or null when the mode is OFF, there are no
 * tracks, or no candidate remains outside ON mode. ON mode keeps the user's choice, then tries the
 * preferred and secondary languages while favouring non-AI tracks, and always yields an index.
 * Other modes drop AI tracks unless allowAiInAuto is set.
 */
package com.example.bilitv.feature.player

import com.example.bilitv.core.model.SubtitleMode
import com.example.bilitv.core.model.SubtitleTrack

object SubtitleTrackSelector {
    fun select(
        tracks: List<SubtitleTrack>,
        mode: SubtitleMode,
        selectedIndex: Int,
        selectedTrackId: Long?,
        preferredLanguage: String,
        allowAiInAuto: Boolean,
        secondaryLanguage: String? = null,
    ): Int? {
        if (mode == SubtitleMode.OFF || tracks.isEmpty()) return null
        if (mode == SubtitleMode.ON) {
            // A stored track id wins; if that id is no longer in the list, selectedIndex is
            // ignored and language matching takes over.
            selectedTrackId?.let { id ->
                val idx = tracks.indexOfFirst { it.id == id }
                if (idx >= 0) return idx
            }
            if (selectedTrackId == null && selectedIndex in tracks.indices) return selectedIndex
            // 优先完整匹配（如 zh-CN）
            tracks.indexOfFirst { it.language.equals(preferredLanguage, ignoreCase = true) && !it.isAi }
                .takeIf { it >= 0 }?.let { return it }
            // 其次按主语言前缀匹配（如 zh-CN 偏好时匹配到 zh）
            val primary = preferredLanguage.substringBefore('-')
            tracks.indexOfFirst {
                it.language.substringBefore('-').equals(primary, ignoreCase = true) && !it.isAi
            }.takeIf { it >= 0 }?.let { return it }
            // Only at this step may an AI track win, and only on an exact preferred-language
            // match.
            tracks.indexOfFirst { it.language.equals(preferredLanguage, ignoreCase = true) }.takeIf { it >= 0 }?.let { return it }
            secondaryLanguage?.takeIf { it.isNotBlank() }?.let { sec ->
                tracks.indexOfFirst { it.language.equals(sec, ignoreCase = true) && !it.isAi }.takeIf { it >= 0 }?.let { return it }
                val secPrimary = sec.substringBefore('-')
                tracks.indexOfFirst { it.language.substringBefore('-').equals(secPrimary, true) && !it.isAi }
                    .takeIf { it >= 0 }?.let { return it }
            }
            tracks.indexOfFirst { !it.isAi }.takeIf { it >= 0 }?.let { return it }
            // This is reached only when every track is AI, so the first one is used.
            return 0
        }

        // Candidates keep their original indices, so the result indexes tracks, not the filtered
        // list.
        val candidates = tracks
            .mapIndexed { index, track -> index to track }
            .filter { (_, track) -> allowAiInAuto || !track.isAi }
        // With AI excluded and every track being AI, nothing is shown.
        if (candidates.isEmpty()) return null

        candidates.firstOrNull { (_, track) ->
            track.language.equals(preferredLanguage, ignoreCase = true)
        }?.let { return it.first }

        val primary = preferredLanguage.substringBefore('-')
        candidates.firstOrNull { (_, track) ->
            track.language.substringBefore('-').equals(primary, ignoreCase = true)
        }?.let { return it.first }

        // A blank secondary language is skipped entirely.
        secondaryLanguage?.takeIf { it.isNotBlank() }?.let { sec ->
            candidates.firstOrNull { (_, track) ->
                track.language.equals(sec, ignoreCase = true)
            }?.let { return it.first }
            val secPrimary = sec.substringBefore('-')
            candidates.firstOrNull { (_, track) ->
                track.language.substringBefore('-').equals(secPrimary, ignoreCase = true)
            }?.let { return it.first }
        }

        // The last language fallback is any Chinese track, before simply taking the first
        // candidate.
        candidates.firstOrNull { (_, track) -> track.language.startsWith("zh", ignoreCase = true) }?.let {
            return it.first
        }
        return candidates.first().first
    }
}
