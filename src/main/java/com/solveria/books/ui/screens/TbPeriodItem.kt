/*
 * Draws a single lazy list item that shows a trial balance's period by passing its from and to
 * values to Period.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solveria.books.api.TrialBalance

internal class TbPeriodItem(
    private val balance: TrialBalance
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Period(balance.from, balance.to)
    }
}
