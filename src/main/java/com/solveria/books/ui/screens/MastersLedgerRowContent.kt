/*
 * Draws one ledger as a Compose row and sends its taps into three MutableState holders owned by
 * the caller, plus the view model. The class is a composable function object with no state of its
 * own, so it can be passed wherever a composable (Ledger) -> Unit is expected.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solveria.books.api.Ledger
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.money

// One ledger line in the masters list, with portal-link, edit and delete actions.
internal class MastersLedgerRowContent(
    private val vm: AppViewModel,
    private val portalFor: MutableState<Ledger?>,
    private val ledgerForm: MutableState<Ledger?>,
    private val ledgerToDelete: MutableState<Ledger?>,
) : @Composable (Ledger) -> Unit {
    @Composable
    override fun invoke(row: Ledger) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the name column take all leftover width, which pushes the amount and
            // the buttons to the row's right end.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f),
            ) {
                Text(text = row.name, style = MaterialTheme.typography.titleMedium)
                // Blank parts are dropped so no separator dangles: group "Debtors" with a blank
                // GSTIN shows just "Debtors", and if both are blank the line is empty.
                Text(
                    text = listOf(row.groupName, row.gstin)
                        .filter { !it.isBlank() }
                        .joinToString("  ·  "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(text = money(row.openingBal), style = MaterialTheme.typography.bodyMedium)
            // The handler is remembered per row and view model, so it is rebuilt only when either
            // changes.
            IconButton(
                onClick = remember(row, vm) {
                    {
                        portalFor.value = row
                        vm.loadPortalLink(row.id)
                    }
                },
            ) { Text("🔗") }
            // Edit and delete only publish the row to caller state and do nothing else here.
            IconButton(onClick = remember(row) { { ledgerForm.value = row } }) { Text("✎") }
            IconButton(onClick = remember(row) { { ledgerToDelete.value = row } }) { Text("🗑") }
        }
    }
}
