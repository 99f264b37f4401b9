/*
 * Draft item line keeping text inputs; its amount is recomputed on every read.
 */
package com.solveria.books.ui.screens

import java.lang.Math.rint

// Amount = qty × rate × (1 − disc%), rounded to two decimals.
internal data class DraftLine(
    val itemId: Int, val name: String, val gstRate: Double,
    val qty: String, val rate: String, val disc: String,
) {
    /**
     * Unparsable inputs count as zero; e.g. qty 3, rate 10, disc 5 gives 28.5.
     */
    val amount: Double get() = rint((qty.toDoubleOrNull() ?: 0.0) * (rate.toDoubleOrNull() ?: 0.0) *
        (1 - (disc.toDoubleOrNull() ?: 0.0) / 100.0) * 100) / 100.0
}
