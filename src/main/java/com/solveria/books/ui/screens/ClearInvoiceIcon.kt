package com.solveria.books.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The "clear the chosen bill" control — context-worded ("Clear bill" for a
 *  Payment, "Clear invoice" elsewhere). */
@Composable
internal fun ClearInvoiceIcon(type: String) {
    // Only the exact type "PAYMENT" says "bill". Any other value, lowercase included, says
    // "invoice".
    Icon(Icons.Filled.Close, "Clear ${if (type == "PAYMENT") "bill" else "invoice"}")
}
