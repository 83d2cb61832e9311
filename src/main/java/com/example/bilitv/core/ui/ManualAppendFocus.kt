/*
 * Holds one pending manual load-more focus hand-off: the keys visible before loading, whether
 * loading has been seen, and an optional shared flag that is true while the hand-off is pending.
 */
package com.example.bilitv.core.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 手动加载更多成功后将焦点送到第一条新内容，覆盖当前屏与之前已追加过的内容。
 */
class ManualAppendFocus internal constructor(
    private val boundary: MutableState<Boolean>?,
) {
    /**
     * A null value means nothing is pending; changing it restarts the watching effect.
     */
    internal var previous: Set<String>? by mutableStateOf(null)
    internal var observedLoading by mutableStateOf(false)

    /** 提交前调用，记录可见内容身份，并让分页入口继续参与焦点图。 */
    fun request(keys: List<String>) {
        previous = keys.toSet()
        observedLoading = false
        boundary?.value = true
    }

    internal fun finish() {
        previous = null
        boundary?.value = false
    }
}
