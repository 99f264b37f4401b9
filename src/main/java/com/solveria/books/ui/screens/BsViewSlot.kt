/*
 * Holds a composable lambda that passes a BalanceSheet unchanged to BsView.
 */
package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable
import com.solveria.books.api.BalanceSheet

internal object BsViewSlot {
    val content: @Composable (BalanceSheet) -> Unit = { sheet ->
        BsView(sheet)
    }
}
