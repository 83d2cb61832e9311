package com.example.bilitv.feature.live

/**
 * frames must never be empty; page and focusedId read the last frame, and back never drops the
 * root.
 */
data class LiveSettingsNavigation(val frames: List<LiveSettingsFrame>) {
    val page get() = frames.last().page
    val focusedId get() = frames.last().focusedId

    fun focus(id: String) = copy(frames = frames.dropLast(1) + frames.last().copy(focusedId = id))
    /**
     * Focus lands on the first checked row, else the first row, else an empty id.
     */
    fun enter(page: LiveSettingsPage, rows: List<LiveSettingsRow>) = copy(frames = frames + LiveSettingsFrame(page, rows.firstOrNull { it.checked }?.id ?: rows.firstOrNull()?.id ?: ""))
    fun back(): LiveSettingsNavigation? = if (frames.size == 1) null else copy(frames = frames.dropLast(1))
    fun reconcile(rows: List<LiveSettingsRow>) = if (rows.any { it.id == focusedId }) this else focus(rows.firstOrNull { it.checked }?.id ?: rows.firstOrNull()?.id ?: "")

    fun move(delta: Int, rows: List<LiveSettingsRow>): LiveSettingsNavigation {
        if (rows.isEmpty()) return this
        // An unknown focused id counts as index 0; clamping keeps focus at the ends, e.g. index 2
        // of 3 rows with +1 stays at 2.
        val current = rows.indexOfFirst { it.id == focusedId }.coerceAtLeast(0)
        return focus(rows[(current + delta).coerceIn(0, rows.lastIndex)].id)
    }

    companion object {
        fun open() = LiveSettingsNavigation(listOf(LiveSettingsFrame(LiveSettingsPage.ROOT, "quality")))
    }
}
