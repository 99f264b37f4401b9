/*
 * Hands the statement's from and to values to Period inside a lazy list item; the item scope is
 * not used.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solveria.books.api.LedgerStatement

private class LsPeriodHeader(
    private val data: LedgerStatement,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
    ) {
        Period(data.from, data.to)
    }
}
