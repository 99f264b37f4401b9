package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solveria.books.api.BSRow
import com.solveria.books.ui.money

/**
 * Renders the BSRow at index i, an asset or a liability, as one line with a single formatted amount column.
 */
class BsViewRowItem(
    private val items: List<BSRow>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val row = items[i]
        Line(row.name, row.group, listOf(money(row.amount)))
    }
}
