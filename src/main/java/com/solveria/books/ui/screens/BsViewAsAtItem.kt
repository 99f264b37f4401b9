/*
 * Renders the balance sheet date header by passing "As at" followed by the unformatted data.to to
 * Period, with an empty second argument.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solveria.books.api.BalanceSheet

internal class BsViewAsAtItem(private val data: BalanceSheet) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Period("As at  ${data.to}", "")
    }
  }
