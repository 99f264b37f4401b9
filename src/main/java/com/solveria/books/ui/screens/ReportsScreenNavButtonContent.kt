/*
 * Forwards its back and menu callbacks to NavButton unchanged.
 */
package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable
import com.solveria.books.ui.NavButton

private class ReportsScreenNavButtonContent(
    private val onBack: () -> Unit,
    private val onMenu: () -> Unit,
) {
    @Composable
    fun Content() {
        NavButton(onBack, onMenu)
    }
}
