/*
 * Draws a divider, then the closing balance in the last of three columns, with the first two left
 * blank.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.solveria.books.api.LedgerStatement
import com.solveria.books.ui.money

private class LsClosingRow(
    private val data: LedgerStatement,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
    ) {
        HorizontalDivider()
        // The trailing true flag is set only here and in the header row.
        Line("Closing balance", "", listOf("", "", money(data.closing)), true)
    }
}
