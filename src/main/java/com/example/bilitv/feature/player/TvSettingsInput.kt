package com.example.bilitv.feature.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Key input and page stack of the player settings drawer. The page on screen installs handle;
 * navigation is observable, so a page change recomposes the drawer.
 */
class TvSettingsInput {
    var handle: ((Int) -> Boolean)? = null
    var navigation: TvSettingsNavigation by mutableStateOf(TvSettingsNavigation())
    /** Scroll position per page id, so a page keeps its position when revisited. */
    val scrollStates: MutableMap<String, LazyListState> = mutableMapOf()
}

/** One drawer page and the focus on it. */
data class TvSettingsFrame(val pageId: String, val focus: TvInteractionFocus = TvInteractionFocus())

/**
 * frames is never empty; the root page is "common". back gives null at the root, so the caller
 * closes the drawer instead.
 */
data class TvSettingsNavigation(val frames: List<TvSettingsFrame> = listOf(TvSettingsFrame("common"))) {
    val current: TvSettingsFrame get() = frames.last()

    fun back(): TvSettingsNavigation? = if (frames.size <= 1) null else copy(frames = frames.dropLast(1))

    /** Pushes pageId; focus starts on focusId when it is one of ids, else on the first entry. */
    fun open(pageId: String, ids: List<String>, focusId: String? = null): TvSettingsNavigation =
        copy(frames = frames + TvSettingsFrame(pageId, TvInteractionFocus(focusId, ids.indexOf(focusId).coerceAtLeast(0))))

    fun focusedIndex(ids: List<String>): Int = current.focus.index(ids)

    fun focus(ids: List<String>, index: Int): TvSettingsNavigation = withFocus(current.focus.at(ids, index))

    fun move(ids: List<String>, delta: Int): TvSettingsNavigation = withFocus(current.focus.move(ids, delta))

    private fun withFocus(focus: TvInteractionFocus): TvSettingsNavigation =
        copy(frames = frames.dropLast(1) + current.copy(focus = focus))
}
