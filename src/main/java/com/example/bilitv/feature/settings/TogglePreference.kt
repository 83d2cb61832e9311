/*
 * Holds a fixed boolean and passes it to persist on each invocation.
 */
package com.example.bilitv.feature.settings

private class TogglePreference(
    private val persist: suspend (Boolean) -> Unit,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        persist(enabled)
    }
}
