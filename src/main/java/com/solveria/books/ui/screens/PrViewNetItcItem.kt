/*
 * Renders the net ITC row below a divider, showing taxable value and tax; a null totals object
 * shows both as money(0.0).
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.solveria.books.api.GstTotals
import com.solveria.books.ui.money

private class PrViewNetItcItem(private val net: GstTotals?) {
    @Composable
    fun LazyItemScope.Content() {
        HorizontalDivider()
        Line("Net ITC — 4(a)(5) other ITC", "",
            listOf(money(net?.taxable ?: 0.0), money(net?.tax ?: 0.0)), true)
    }
}
