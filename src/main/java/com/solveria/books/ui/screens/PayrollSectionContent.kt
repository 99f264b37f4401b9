package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solveria.books.api.PayrollConfig

/** Payment settings: paid-from (bank/cash) and the advance-recovery ledger. */
@Composable
internal fun ColumnScope.PayrollSectionContent(
    accounts: PayrollConfig?,
    canEdit: Boolean,
    payFrom: MutableState<Int>,
    picker: MutableState<String?>,
    dedLedger: MutableState<Int>,
) {
    // Shows the name of the bank/cash account whose id matches payFrom. A null config or an
    // unmatched id passes null. The keyless remember keeps one click lambda across recompositions.
    EditPickField(
        "Paid from (bank / cash)",
        accounts?.bankCash?.firstOrNull { it.id == payFrom.value }?.name,
        canEdit,
        remember { { picker.value = "payfrom" } },
    )
    Spacer(Modifier.height(8.dp))
    // Looked up in the advances list, not bankCash. Its picker key, "dedledger", is all that
    // separates it from the first field.
    EditPickField(
        "Advance recovered goes to",
        accounts?.advances?.firstOrNull { it.id == dedLedger.value }?.name,
        canEdit,
        remember { { picker.value = "dedledger" } },
    )
    Text(
        text = "Used when an advance is given or recovered below.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
