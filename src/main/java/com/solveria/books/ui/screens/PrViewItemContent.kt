package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solveria.books.api.PurchaseRegisterRow
import com.solveria.books.ui.money

private class PrViewItemContent(private val items: List<PurchaseRegisterRow>) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val r = items[index]
        // A blank reference falls back to the number as headline.
        val headline = r.reference.ifBlank { r.number }
        // Number is added only when both are set and differ, e.g. "INV-7" and "P-12" give "INV-7 ·
        // date · P-12".
        val sub =
            if (r.reference.isBlank() || r.number.isBlank() || r.reference == r.number) "$headline · ${r.date}"
            else "$headline · ${r.date} · ${r.number}"
        Line(r.party + if (r.isDebitNote) "  (debit note)" else "", sub,
            listOf(money(r.tax), money(r.total)), false)
    }
}
