/*
 * Holds a composable lambda that passes a TrialBalance unchanged to TbView.
 */
package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable
import com.solveria.books.api.TrialBalance

internal object TbViewSlot {
    val content: @Composable (TrialBalance) -> Unit = { balance ->
        TbView(balance)
    }
}
