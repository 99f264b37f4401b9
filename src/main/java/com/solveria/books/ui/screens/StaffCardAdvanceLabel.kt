/*
 * Shows how much in advances a staff member still owes, as money or as "nil".
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solveria.books.api.PayrollRow
import com.solveria.books.ui.money

// Label of the advances button on a staff card.
internal class StaffCardAdvanceLabel(
    private val row: PayrollRow,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // An owed balance of zero or less shows "nil" instead of a money figure.
        Text("Advances ${if (row.owed > 0) money(row.owed) else "nil"}")
    }
}
