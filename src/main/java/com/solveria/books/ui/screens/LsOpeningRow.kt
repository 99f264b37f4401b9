/*
 * Draws the opening balance in the last of three columns, with the first two blank and no trailing
 * flag, unlike the closing row.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solveria.books.api.LedgerStatement
import com.solveria.books.ui.money

private class LsOpeningRow(
    private val data: LedgerStatement,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
    ) {
        Line("Opening balance", "", listOf("", "", money(data.opening)))
    }
}
