/*
 * Holds a composable lambda that hands a ProfitLoss value, unchanged, to PlView for display.
 */
package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable
import com.solveria.books.api.ProfitLoss

internal object PlViewSlot {
    val content: @Composable (ProfitLoss) -> Unit = { profitLoss ->
        PlView(profitLoss)
    }
}
