/*
 * Composable that hands the given PurchaseRegister unchanged to PrView, adding nothing else.
 */
package com.solveria.books.ui.screens

import androidx.compose.runtime.Composable
import com.solveria.books.api.PurchaseRegister

@Composable
private fun PrViewSlot(
    register: PurchaseRegister,
) {
    PrView(register)
}
