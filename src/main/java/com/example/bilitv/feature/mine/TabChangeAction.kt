/*
 * Click callback that dispatches a tab change for its captured tab.
 */
package com.example.bilitv.feature.mine

internal class TabChangeAction(
    private val viewModel: MineViewModel,
    private val tab: MineTab,
) : () -> Unit {
    override fun invoke() = viewModel.dispatch(MineAction.TabChanged(tab))
}
