/*
 * Closes the liabilities side of the balance sheet with a divider, a bold "Liabilities total" line
 * from data.liabTotal, and then a plain "Profit and loss" line showing data.net.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.solveria.books.api.BalanceSheet
import com.solveria.books.ui.money

internal class BsViewLiabilitiesItem(private val data: BalanceSheet) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        HorizontalDivider()
        Line("Liabilities total", "", listOf(money(data.liabTotal)), bold = true)
        Line("Profit and loss", "", listOf(money(data.net)))
    }
  }
