/*
 * Provides a lazy-list item that shows the GSTR-3B 4(a)(5) period totals heading through
 * SectionTitle.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object PrViewPeriodTotalsTitleItem {
    val content: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Period totals — GSTR-3B 4(a)(5)")
    }
}
