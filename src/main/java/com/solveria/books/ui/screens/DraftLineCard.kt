/*
 * Renders one draft line as a card: its name with a remove button, three editable fields for qty,
 * rate and discount, and a footer with the line amount and GST rate. The card keeps no state of
 * its own. Every edit or removal reads the shared `lines` list, changes a copy at `index` and
 * writes the whole list back. Each of these handlers first sets `dirty` to true.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solveria.books.ui.money

/** A draft line — name, editable qty/rate/disc, line amount, remove. */
@Composable
internal fun DraftLineCard(
    line: DraftLine,
    index: Int,
    dirty: MutableState<Boolean>,
    lines: MutableState<List<DraftLine>>,
) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                line.name,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // Removal shifts every later line down by one, so `index` must match this line's
            // current position in `lines.value`.
            IconButton(onClick = {
                dirty.value = true
                lines.value = lines.value.toMutableList().apply { removeAt(index) }
            }) { Icon(Icons.Filled.Close, "Remove") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The list is copied and then reassigned because changing it in place would never pass
            // through the state's setter. Only `qty` changes in the copied line.
            EditLineField("Qty", line.qty, Modifier.weight(1f)) {
                dirty.value = true
                val l = lines.value.toMutableList()
                l[index] = l[index].copy(qty = it)
                lines.value = l
            }
            // Follows the same copy-and-replace pattern as Qty, changing only `rate`.
            EditLineField("Rate", line.rate, Modifier.weight(1f)) {
                dirty.value = true
                val l = lines.value.toMutableList()
                l[index] = l[index].copy(rate = it)
                lines.value = l
            }
            // Follows the same pattern again, changing only `disc`.
            EditLineField("Disc %", line.disc, Modifier.weight(1f)) {
                dirty.value = true
                val l = lines.value.toMutableList()
                l[index] = l[index].copy(disc = it)
                lines.value = l
            }
        }
        Spacer(Modifier.height(6.dp))
        // Shows `line.amount` as it is stored, formatted by `money`, followed by the GST rate.
        Text(
            money(line.amount) + "   ·   GST ${line.gstRate}%",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
