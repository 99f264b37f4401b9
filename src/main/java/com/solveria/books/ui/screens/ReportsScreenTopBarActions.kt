/*
 * Supplies the report screen's top-bar actions: an export button, plus a print/share button when
 * printPath is not null. Both actions read tab at click time, so they follow the report currently
 * shown. Export turns the tab into a report code, takes the date range from that tab's loaded
 * state, and passes both to exportFile.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solveria.books.api.Ageing
import com.solveria.books.api.BalanceSheet
import com.solveria.books.api.LedgerStatement
import com.solveria.books.api.ProfitLoss
import com.solveria.books.api.PurchaseRegister
import com.solveria.books.api.StockSummary
import com.solveria.books.api.TrialBalance
import com.solveria.books.ui.ExportButton
import com.solveria.books.ui.UiState

internal class ReportsScreenTopBarActions(
    private val tbState: State<UiState<TrialBalance>>,
    private val plState: State<UiState<ProfitLoss>>,
    private val bsState: State<UiState<BalanceSheet>>,
    private val stState: State<UiState<StockSummary>>,
    private val prState: State<UiState<PurchaseRegister>>,
    private val ageState: State<UiState<Ageing>>,
    private val lsState: State<UiState<LedgerStatement>>,
    private val exportFile: (String, String, String, String, Map<String, String>) -> Unit,
    private val printPath: String?,
    private val printShare: (String, String) -> Unit,
    private val tab: MutableState<Int>,
    private val ledgerId: MutableState<Int>,
) {
    @Composable
    fun RowScope.Content() {
        // Export of the visible report in the chosen format
        ExportButton({ fmt -> exportReport(fmt) })
        // Print / share the visible report
        if (printPath != null) {
            // The label is looked up by the current tab when clicked, and the print path is passed
            // through as given.
            IconButton({ printShare(REPORT_LABELS[tab.value], printPath) }) {
                Text("🖨")
            }
        }
    }

    private fun exportReport(fmt: String) {
        // Tab 4 maps to "ls" and tabs 5 and 6 have their own branches; any index outside 0–4 falls
        // back to "tb".
        val r = when (tab.value) {
            5 -> "pr"; 6 -> "age"; else -> listOf("tb", "pl", "bs", "st", "ls").getOrElse(tab.value) { "tb" }
        }
        // Both dates stay empty if the tab's data has not loaded, and the export still runs with
        // blank dates.
        var from = ""; var to = ""
        val extra = mutableMapOf("r" to r)
        // For example, tab 2 leaves from empty and takes to from the balance sheet, so exportFile
        // receives ("report", fmt, "", to, {r=bs}).
        when (tab.value) {
            0 -> tbState.value.data?.let { from = it.from; to = it.to }
            1 -> plState.value.data?.let { from = it.from; to = it.to }
            2 -> bsState.value.data?.let { to = it.to }
            3 -> stState.value.data?.let { from = it.from; to = it.to }
            5 -> prState.value.data?.let { from = it.from; to = it.to }
            // The ageing report has a single as-of date, which is sent as to.
            6 -> ageState.value.data?.let { to = it.asof }
            else -> {
                lsState.value.data?.let { from = it.from; to = it.to }
                // ledger_id is added only when the selection is positive; otherwise extra holds
                // only r.
                if (ledgerId.value > 0) extra["ledger_id"] = ledgerId.value.toString()
            }
        }
        exportFile("report", fmt, from, to, extra)
    }
}
