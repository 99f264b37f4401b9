/*
 * Draws the statement's header line: the ledger name and group, with Debit, Credit and Balance as
 * the three column titles.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class LsHeaderRow(
    private val ledgerName: String,
    private val group: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
    ) {
        Line(ledgerName, group, listOf("Debit", "Credit", "Balance"), true)
    }
}
