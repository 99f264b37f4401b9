package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solveria.books.api.TBRow
import com.solveria.books.ui.money

// Lazy list item for one trial balance row: debit and credit amounts.
class TbRowItem(
    private val items: List<TBRow>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Debit, then credit, matching the column order of the totals row.
        Line(row.name, row.group, listOf(money(row.dr), money(row.cr)))
    }
}
