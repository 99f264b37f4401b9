/*
 * Draws one voucher row of a lazy list, picked by index from the list given at construction. The
 * caller owns the picked id set and the picking flag, so every row shares them. Reading both
 * states while composing makes the row redraw when selection or picking mode changes. A click
 * reads the picking flag at that moment, so switching modes takes effect without rebuilding the
 * click action.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solveria.books.api.VoucherRow
import com.solveria.books.ui.rowMoney

/**
 * Content of one voucher in the vouchers list: number or type, date with party or
 * narration, amount and type. Tapping opens the voucher, or toggles its selection
 * while picking.
 */
internal class VoucherRowItem(
    private val items: List<VoucherRow>,
    private val onOpenVoucher: (Int) -> Unit,
    private val picked: MutableState<Set<Int>>,
    private val picking: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, or the lookup throws.
        val row = items[index]
        val isPicked = row.id in picked.value
        // Rebuild the click action only when what it closes over changes.
        val onClick = remember(isPicked, row, onOpenVoucher) {
            {
                // The picking flag is read when the click happens, so it is left out of the
                // remember keys.
                if (picking.value) {
                    // This toggles the row's id in the set. With picked {3, 7}, a click on row 3
                    // leaves {7}. The captured isPicked stays current because it is a remember
                    // key.
                    picked.value = if (isPicked) picked.value - row.id else picked.value + row.id
                } else {
                    onOpenVoucher(row.id)
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox shows only while picking, and its null onCheckedChange leaves it a
            // display that the row click drives.
            if (picking.value) {
                Checkbox(
                    checked = isPicked,
                    onCheckedChange = null, // the row's click handles it
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
            Column(Modifier.weight(1f)) {
                Text(
                    row.number.ifBlank { row.vtype },
                    style = MaterialTheme.typography.titleMedium,
                )
                // With a blank party, narration Rent and against Cash, the subtitle reads the
                // date, then "  ·  Rent", then "  ·  against Cash".
                val subtitle = buildString {
                    append(row.date)
                    val who = row.party.ifBlank { row.narration }
                    if (who.isNotBlank()) append("  ·  ").append(who)
                    if (row.against.isNotBlank()) append("  ·  against ").append(row.against)
                }
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Extra line for narration when a party already occupies the subtitle.
                if (row.narration.isNotBlank() && row.party.isNotBlank()) {
                    Text(
                        row.narration,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The weighted left column takes whatever width this column leaves over.
            Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(start = 12.dp)) {
                // rowMoney formats the amount from the row's debit and credit.
                Text(
                    rowMoney(row.debit, row.credit),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    row.vtype,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // Each row, including the last, is followed by a divider.
        HorizontalDivider()
    }
}
