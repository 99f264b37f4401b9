/*
 * Renders the editable card for the voucher line at `index`, with every edit written back through
 * the shared states passed in by the caller. Each change marks `dirtyState` true and assigns a
 * fresh copy of `linesState`'s list with only that position replaced or removed. `savingState` is
 * only read, to lock the description field.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solveria.books.ui.money

/** Card content for one voucher line: name with remove button, qty/rate, description and totals. */
@Composable
internal fun ColumnScope.LineCard(
    line: EditLine,
    index: Int,
    dirtyState: MutableState<Boolean>,
    linesState: MutableState<List<EditLine>>,
    savingState: MutableState<Boolean>
) {
    // Delegated `by` access means assigning `dirty` or `lines` writes straight into the caller's
    // MutableState, so the parent screen sees each change and recomposes.
    var dirty by dirtyState
    var lines by linesState
    val saving by savingState
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                line.name,
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall
            )
            // Deleting shifts every later line down one position, so the other cards' indices
            // refer to new entries after recomposition.
            IconButton(onClick = {
                dirty = true
                lines = lines.toMutableList().apply { removeAt(index) }
            }) { Icon(Icons.Filled.Delete, contentDescription = "Remove line") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The callback copies the list and rewrites one element, so the state gets a new List
            // value. Mutating the existing list in place would leave the state's value unchanged,
            // and Compose would not recompose.
            EditLineField("Qty", line.qty, Modifier.weight(1f)) {
                dirty = true
                lines = lines.toMutableList().apply { this[index] = this[index].copy(qty = it) }
            }
            EditLineField("Rate", line.rate, Modifier.weight(1f)) {
                dirty = true
                lines = lines.toMutableList().apply { this[index] = this[index].copy(rate = it) }
            }
        }
        Spacer(Modifier.height(6.dp))
        // This is the only input given `enabled = !saving`, so it is the one field locked while a
        // save is in progress.
        OutlinedTextField(
            value = line.desc,
            onValueChange = {
                dirty = true
                lines =
                    lines.toMutableList().apply { this[index] = this[index].copy(desc = it) }
            },
            label = { Text("Description (optional)") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving
        )
        Spacer(Modifier.height(6.dp))
        // The summary is derived, not edited here. For a line with `gstRate` 18, it shows the
        // money-formatted `amount`, then "·", then "GST 18%".
        Text(
            money(line.amount) + "   ·   GST ${line.gstRate}%",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
