/*
 * Click callback that passes the filter choice's value, not its label, to onSelected.
 */
package com.example.bilitv.feature.category

import com.example.bilitv.core.model.PgcFilterChoice

@Suppress("FunctionName")
internal class SelectFilterChoiceAction(
    private val onSelected: (String) -> Unit,
    private val choice: PgcFilterChoice,
) : () -> Unit {
    override fun invoke() {
        onSelected(choice.value)
    }
}
