package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable

@Composable
private fun PrViewSlot(
    register: com.solveria.books.api.PurchaseRegister,
) {
    // Passes the register straight to PrView without wrapping it.
    PrView(register)
}
