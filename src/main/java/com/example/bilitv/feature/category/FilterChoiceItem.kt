/*
 * Renders the filter choice at a list index as a CategoryChoice, wiring focus to
 * SaveFilterFocusAction and clicks to SelectFilterChoiceAction, which hands the choice's value to
 * onSelected.
 */
package com.example.bilitv.feature.category

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.example.bilitv.core.model.PgcFilterChoice

@Suppress("FunctionName")
internal class FilterChoiceItem(
    private val items: List<Any?>,
    private val field: String,
    private val selected: String,
    private val registry: MutableMap<String, FocusRequester>,
    private val focusRoute: String,
    private val categoryId: String,
    private val verticalOffset: Int,
    private val onSelected: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any element other than a PgcFilterChoice makes this cast throw.
        val choice = items[index] as PgcFilterChoice
        // Field "area" with value "2" gives "filter:area:2", which serves as both the
        // CategoryChoice id and the saved itemId.
        val key = "filter:$field:${choice.value}"
        CategoryChoice(
            label = choice.label,
            selected = selected == choice.value,
            id = key,
            requesters = registry,
            onFocused = remember(focusRoute, categoryId, key, index, verticalOffset) {
                SaveFilterFocusAction(
                    focusRoute = focusRoute,
                    categoryId = categoryId,
                    key = key,
                    index = index,
                    verticalOffset = verticalOffset,
                )
            },
            onClick = remember(onSelected, choice) {
                SelectFilterChoiceAction(
                    onSelected = onSelected,
                    choice = choice,
                )
            },
        )
    }
}
