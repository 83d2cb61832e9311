package com.example.bilitv.feature.player

data class TvNumericDraft(val id: String, val values: List<Float>, val original: Float, val index: Int) {
    /**
     * A negative or out-of-range index falls back to the original.
     */
    val value: Float get() = values.getOrNull(index) ?: original
    // Without a selected index, step to the nearest value above or below the original.
    fun move(delta: Int): TvNumericDraft = if (index >= 0) copy(index = (index + delta).coerceIn(values.indices))
        else (if (delta > 0) values.indexOfFirst { it > original } else values.indexOfLast { it < original }).takeIf { it >= 0 }?.let { copy(index = it) } ?: this
    /**
     * Selects the 0f entry if it exists; otherwise the draft is unchanged.
     */
    fun resetOffset(): TvNumericDraft = values.indexOf(0f).takeIf { it >= 0 }?.let { copy(index = it) } ?: this
}
