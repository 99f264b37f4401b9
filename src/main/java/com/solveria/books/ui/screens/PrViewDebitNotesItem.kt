/*
 * Renders the debit-note row, showing returned taxable value and tax as negative amounts.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solveria.books.api.GstTotals
import com.solveria.books.ui.money

private class PrViewDebitNotesItem(private val rets: GstTotals?) {
    @Composable
    fun LazyItemScope.Content() {
        // A figure gets a leading minus only when it is positive, so a null total, zero or a
        // negative value all print money(0.0).
        Line("Debit notes (purchase returns)", "",
            listOf((rets?.taxable ?: 0.0).let { if (it > 0) "-" + money(it) else money(0.0) },
                (rets?.tax ?: 0.0).let { if (it > 0) "-" + money(it) else money(0.0) }), false)
    }
}
