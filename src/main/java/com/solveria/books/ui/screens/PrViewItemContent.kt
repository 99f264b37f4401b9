/*
 * Renders the purchase register entry at a given index, titled with the party name plus a
 * debit-note marker, and shows its tax and total.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solveria.books.api.PurchaseRegisterRow
import com.solveria.books.ui.money

private class PrViewItemContent(private val items: List<PurchaseRegisterRow>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items, or this lookup throws.
        val row = items[index]
        val headline = row.reference.ifBlank { row.number }
        // The number is appended only when both values are non-blank and differ, e.g. reference
        // "A1" with number "B2" gives "A1 · date · B2".
        val sub =
            if (row.reference.isBlank() || row.number.isBlank() || row.reference == row.number) "$headline · ${row.date}"
            else "$headline · ${row.date} · ${row.number}"
        Line(row.party + if (row.isDebitNote) "  (debit note)" else "", sub,
            listOf(money(row.tax), money(row.total)), false)
    }
}
