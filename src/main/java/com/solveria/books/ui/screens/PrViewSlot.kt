package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable

@Composable
private fun PrViewSlot(
    it: com.solveria.books.api.PurchaseRegister,
) {
    // Passes the register straight to PrView without wrapping it.
    PrView(it)
}
