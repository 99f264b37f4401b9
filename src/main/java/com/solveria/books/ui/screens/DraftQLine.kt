package com.solveria.books.ui.screens

import java.lang.Math.rint

// Amount = qty × rate, rounded to two decimals.
internal data class DraftQLine(
    val itemId: Int, val name: String, val gstRate: Double, val qty: String, val rate: String,
) {
    /**
     * Blank or unparsable qty or rate counts as 0; e.g. 3 × 2.5 = 7.50.
     */
    val amount: Double get() = rint((qty.toDoubleOrNull() ?: 0.0) * (rate.toDoubleOrNull() ?: 0.0) * 100) / 100.0
}
