/*
 * Two payroll form sections that read and write state the caller owns and passes in as
 * MutableState. The payment section looks up the names of the chosen accounts by id and opens a
 * picker by setting a key in picker. The attendance section shows a row of day chips for each
 * staff member, with a horizontal scroll. Tapping a chip writes that staff member's edited day
 * string into attDraft. Each edited row can be saved on its own through PayrollRowSave, or the
 * whole draft map can be sent at once through vm.payrollAttendance, whose callback clears busy and
 * sets either error or message.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solveria.books.api.PayrollConfig
import com.solveria.books.api.PayrollRoster
import com.solveria.books.ui.AppViewModel

/** Payment settings: paid-from (bank/cash) and the advance-recovery ledger. */
@Composable
internal fun ColumnScope.PayrollPaymentContent(
    accounts: PayrollConfig?,
    canEdit: Boolean,
    payFrom: MutableState<Int>,
    picker: MutableState<String?>,
    dedLedger: MutableState<Int>,
) {
    EditPickField(
        "Paid from (bank / cash)",
        accounts?.bankCash?.firstOrNull { it.id == payFrom.value }?.name,
        canEdit,
        remember { { picker.value = "payfrom" } },
    )
    Spacer(Modifier.height(8.dp))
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

/** Attendance: a day grid per staff member, and saving the month's attendance. */
@Composable
internal fun ColumnScope.PayrollAttendanceContent(
    roster: PayrollRoster,
    canEdit: Boolean,
    vm: AppViewModel,
    attDraft: MutableState<Map<Int, String>>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>,
) {
            // The wording depends on payDays: when it is above zero, the divisor is shown, for
            // example "deducted at salary ÷ 30".
            Text(
            "P present · A absent (${if (roster.payDays > 0) "deducted at salary ÷ ${roster.payDays}" else "deducted"}) · L leave (not deducted) · blank counts as present",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        for (s in roster.rows) {
            // An unsaved draft for this staff member takes priority over the attendance string
            // that came with the roster.
            val current = attDraft.value[s.id] ?: s.att
            // Each day is read at index d - 1 for d in 1..roster.days, so the padded string must
            // have at least roster.days characters.
            val padded = current.padAtt(roster.days)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.name, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(96.dp), maxLines = 1)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (d in 1..roster.days) {
                        val code = padded[d - 1]
                        AttChip(d, code, canEdit && !busy.value) {
                            // This moves to the next code in CYCLE and wraps around at the end. A
                            // code not found in CYCLE gives indexOf -1, which becomes index 0, the
                            // first code.
                            val next = CYCLE[(CYCLE.indexOf(code) + 1) % CYCLE.size]
                            val chars = padded.toCharArray()
                            chars[d - 1] = next
                            // Adding the pair builds a new map that replaces only this staff
                            // member's entry. Assigning a new map, rather than changing the old
                            // one, is what makes the state update and recompose.
                            attDraft.value = attDraft.value + (s.id to String(chars))
                        }
                    }
                }
                // The per-row Save button appears only once this row has a draft entry.
                if (canEdit && attDraft.value.containsKey(s.id)) {
                    TextButton(onClick = PayrollRowSave(vm, s, roster, attDraft, busy, error), enabled = !busy.value) { Text("Save") }
                }
            }
            Spacer(Modifier.height(4.dp))
        }
        Text(
            if (roster.payDays > 0)
                "Unpaid absence (A) is deducted at salary ÷ ${roster.payDays}, per absent day — a fixed month length, so a day of absence costs the same whether the month has 27 days or 31. Leave never deducts. Nothing marked = everyone present."
            else
                "Unpaid absence (A) is deducted from that month's salary, per absent day. Leave never deducts. Nothing marked = everyone present.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (canEdit) {
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = {
                runSaving(busy, error) {
                    // The whole draft map is sent for the month, including rows already saved one
                    // by one. The callback sets busy back to false itself before it reports the
                    // result.
                    vm.payrollAttendance(
                        roster.month,
                        attDraft.value,
                    ) { err ->
                        busy.value = false; if (err != null) error.value = err else message.value = "Attendance saved."
                    }
                }
            }) { SaveAttendanceLabel(busy) }
        }
}
