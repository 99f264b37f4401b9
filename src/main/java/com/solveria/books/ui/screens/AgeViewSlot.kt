/*
 * Composable that hands the given Ageing unchanged to AgeView, adding nothing else.
 */
package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable

@Composable
private fun AgeViewSlot(
    ageing: com.solveria.books.api.Ageing,
) {
    AgeView(ageing)
}
