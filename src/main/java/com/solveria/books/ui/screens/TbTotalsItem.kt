/*
 * Draws the closing item of a trial balance list: a bold Total line with debit and credit totals
 * formatted by money.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.solveria.books.api.TrialBalance
import com.solveria.books.ui.money

internal class TbTotalsItem(
    private val balance: TrialBalance
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The divider is emitted before the line, so it separates the totals from the rows above.
        HorizontalDivider()
        Line("Total", "", listOf(money(balance.totals.dr), money(balance.totals.cr)), bold = true)
    }
}
