/*
 * Binds one settings row to onRowClick as a no-argument callback that passes that row.
 */
package com.example.bilitv.feature.live

private class LiveSettingsRowClick(
    private val onRowClick: (LiveSettingsRow) -> Unit,
    private val row: LiveSettingsRow,
) : () -> Unit {
    override fun invoke() = onRowClick(row)
}
