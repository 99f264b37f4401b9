/*
 * Renders a payroll roster into a column as one staff card per row, then a divider and a block of
 * totals. Salary and deduction text fields read shared state maps keyed by row id, falling back to
 * the row's own figures until the user types. Each edit replaces the whole map with a copy plus
 * one entry, so Compose sees a new value. Buttons on a card either store that row in advanceFor or
 * giveFor state, or call printShare or onEditVoucher.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solveria.books.api.PayrollRoster
import com.solveria.books.api.PayrollRow
import com.solveria.books.ui.money
import com.solveria.books.ui.numText

internal class PayrollRowsContent(
    private val roster: PayrollRoster,
    private val canEdit: Boolean,
    private val printShare: (String, String) -> Unit,
    private val onEditVoucher: (Int) -> Unit,
    private val salaries: MutableState<Map<Int, String>>,
    private val deductions: MutableState<Map<Int, String>>,
    private val busy: MutableState<Boolean>,
    private val advanceFor: MutableState<PayrollRow?>,
    private val giveFor: MutableState<PayrollRow?>,
    private val giveAmount: MutableState<String>,
    private val giveDate: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
                // Cards follow roster.rows order, and each card's lambdas capture its own row, so
                // a button always acts on the card it sits on.
                roster.rows.forEach { row ->
                    StaffCard(
                        row,
                        canEdit,
                        salaries.value[row.id] ?: numText(row.salary),
                        deductions.value[row.id] ?: numText(row.deduction),
                        busy.value,
                        { v -> salaries.value = salaries.value + (row.id to v) },
                        { v -> deductions.value = deductions.value + (row.id to v) },
                        { advanceFor.value = row },
                        {
                            // Choosing a row for the give action also resets the amount to "0" and
                            // the date to the end of the roster month, so nothing carries over
                            // from the last row.
                            giveFor.value = row
                            giveAmount.value = "0"
                            giveDate.value = monthEndDate(roster.month)
                        },
                        {
                            // The payslip title uses the staff name, and the print path carries
                            // the row id as ledger plus the roster month.
                            printShare(
                                "Payslip ${row.name}",
                                "print.php?view=payslip&ledger=${row.id}&month=${roster.month}",
                            )
                        },
                        // Open the booked salary voucher for amendment (0 when none is booked).
                        { onEditVoucher(row.booked?.id ?: 0) },
                    )

                    Spacer(Modifier.height(10.dp))
                }

                HorizontalDivider()
                Spacer(Modifier.height(8.dp))
                // A zero absent deduction shows "—".
                val totals = roster.totals
                TotalsLine("Total salary",       money(totals.salary))
                TotalsLine("Absent deduction",   if (totals.absent > 0) "-${money(totals.absent)}" else "—")
                TotalsLine("Advance balance",    money(totals.owed))
                TotalsLine("Advance recovered",  money(totals.deduction))
                TotalsLine("Net to pay",         money(totals.net),  bold = true)
                TotalsLine("Booked",             money(totals.paid))
    }
}
