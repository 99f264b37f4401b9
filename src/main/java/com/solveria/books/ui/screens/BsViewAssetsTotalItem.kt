/*
 * Closes the assets section of a balance sheet list with a bold line showing data.assetsTotal
 * formatted by money.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.solveria.books.api.BalanceSheet
import com.solveria.books.ui.money

internal class BsViewAssetsTotalItem(private val data: BalanceSheet) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The divider is emitted before the total, so it sits between the lines above and the
        // total.
        HorizontalDivider()
        Line("Assets total", "", listOf(money(data.assetsTotal)), bold = true)
    }
  }
