/*
 * Shows seven accounting reports behind a scrollable tab row. The selected tab index decides which
 * view-model report is loaded, which print path is built and which body is drawn. ReportsScreen
 * keeps the tab and the chosen ledger in remembered state, and a LaunchedEffect keyed on both
 * calls loadReport, which dispatches to the matching view-model loader. The collected UiState
 * flows then feed Body, which picks a loading, error, empty or report view. The Statement tab
 * falls to the else branch of every when and needs a ledger chosen through PickerDialog before it
 * loads, while Line, SectionTitle and Period lay out the rows of the LazyColumn report bodies.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solveria.books.api.Ageing
import com.solveria.books.api.BalanceSheet
import com.solveria.books.api.GstTotals
import com.solveria.books.api.LedgerStatement
import com.solveria.books.api.ProfitLoss
import com.solveria.books.api.PurchaseRegister
import com.solveria.books.api.StockSummary
import com.solveria.books.api.TrialBalance
import com.solveria.books.print.dmy
import com.solveria.books.print.rememberPrintShare
import com.solveria.books.share.rememberExportShare
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.EmptyView
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.NavButton
import com.solveria.books.ui.PickOption
import com.solveria.books.ui.PickerDialog
import com.solveria.books.ui.Refreshable
import com.solveria.books.ui.UiState

/** The seven reports, one tab at a time, each loading its own data. */
internal val REPORT_LABELS = listOf(
    "Trial balance", "Profit & loss", "Balance sheet", "Stock",
    "Statement", "Purchase register", "Ageing",
)

/**
 * Tab and ledger id are held in MutableState objects, not just delegates, so the holders
 * themselves can be passed to ReportsScreenTopBarActions along with the report states;
 * onOpenVoucher receives the voucher id of a tapped statement row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportsScreen(vm: AppViewModel, onBack: () -> Unit, onOpenNav: (() -> Unit)? = null, onShare: (() -> Unit)? = null, onOpenVoucher: (Int) -> Unit) {
    // Index into REPORT_LABELS: 0 is the trial balance, 4 the ledger statement and 6 ageing.
    val tabState = remember { mutableStateOf(0) }
    var tab by tabState
    // Zero or less means no ledger has been chosen; both loadReport and the statement body treat
    // only a positive id as chosen.
    val ledgerIdState = remember { mutableStateOf(0) }
    var ledgerId by ledgerIdState
    var ledgerLabel by remember { mutableStateOf("") }
    // True while the ledger picker is shown; the Prompt button sets it and choosing or dismissing
    // clears it.
    var pickingLedger by remember { mutableStateOf(false) }

    // Every report flow is collected whichever tab is open, so the branches below can read any
    // report's current state.
    val ledgers = vm.ledgers.collectAsState().value
    val trialBalanceState = vm.trialBalance.collectAsState()
    val trialBalance = trialBalanceState.value
    val profitLossState = vm.profitLoss.collectAsState()
    val profitLoss = profitLossState.value
    val balanceSheetState = vm.balanceSheet.collectAsState()
    val balanceSheet = balanceSheetState.value
    val stockState = vm.stockSummary.collectAsState()
    val stock = stockState.value
    val statementState = vm.statement.collectAsState()
    val statement = statementState.value
    val purchaseRegisterState = vm.purchaseRegister.collectAsState()
    val purchaseRegister = purchaseRegisterState.value
    val ageingState = vm.ageing.collectAsState()
    val ageing = ageingState.value

    // Indices 0 to 3, 5 and 6 each call one loader; any other index, which in practice is 4
    // (Statement), reloads the ledger list for the picker and fetches a statement only for a
    // positive ledgerId. Example: tab 4 with ledgerId 12 calls loadLedgers and then
    // loadStatement(12), while tab 4 with ledgerId 0 loads only the ledgers.
    fun loadReport() {
        when (tab) {
            0 -> vm.loadTrialBalance()
            1 -> vm.loadProfitLoss()
            2 -> vm.loadBalanceSheet()
            3 -> vm.loadStockSummary()
            5 -> vm.loadPurchaseRegister()
            6 -> vm.loadAgeing()
            else -> {
                vm.loadLedgers()
                if (ledgerId > 0) vm.loadStatement(ledgerId)
            }
        }
    }

    // Fetch the active tab's report whenever it (or the chosen ledger) changes.
    LaunchedEffect(tab, ledgerId) {
        // Because ledgerId is one of the keys, the picker's onChoose needs no load call of its
        // own; writing a new id re-runs this effect and fetches that ledger's statement.
        loadReport()
    }

    // The print helper is built from the session token and company id, and it is handed with
    // printUrl to the top bar actions.
    val session = vm.session
    val onPrint = rememberPrintShare(session.token, session.companyId)
    val onExportShare = rememberExportShare(vm)
    // Print path for the open report, once its data has loaded.
    val printUrl = when (tab) {
        // Each path stays null until its tab has data, and its dates come from the loaded report
        // through dmy, so printing covers the period actually shown. Balance sheet and ageing send
        // only a to date, taken from to and asof respectively.
        0 -> trialBalance.data?.let { "print.php?view=report&r=tb&from=${dmy(it.from)}&to=${dmy(it.to)}" }
        1 -> profitLoss.data?.let { "print.php?view=report&r=pl&from=${dmy(it.from)}&to=${dmy(it.to)}" }
        2 -> balanceSheet.data?.let { "print.php?view=report&r=bs&to=${dmy(it.to)}" }
        3 -> stock.data?.let { "print.php?view=report&r=st&from=${dmy(it.from)}&to=${dmy(it.to)}" }
        5 -> purchaseRegister.data?.let { "print.php?view=report&r=pr&from=${dmy(it.from)}&to=${dmy(it.to)}" }
        6 -> ageing.data?.let { "print.php?view=report&r=age&to=${dmy(it.asof)}" }
        else -> statement.data?.let { st ->
            val ledger = st.ledger
            // The ledger id comes from the returned statement, not from ledgerId state; a
            // statement with no ledger gives no print path.
            if (ledger != null) "print.php?view=report&r=ls&from=${dmy(st.from)}&to=${dmy(st.to)}&ledger_id=${ledger.id}" else null
        }
    }

    // If the ledger list has no data yet, the dialog opens with an empty option list.
    if (pickingLedger) {
        val entries = ledgers.data?.map { PickOption(it.id, it.name, it.groupName) } ?: emptyList()
        PickerDialog(
            title = "Choose a ledger",
            options = entries,
            onChoose = {
                ledgerId = it.id
                ledgerLabel = it.label
                pickingLedger = false
            },
            onDismiss = { pickingLedger = false },
        )
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text("Reports") },
                    navigationIcon = { NavButton(onBack, onOpenNav) },
                    actions = {
                        with(ReportsScreenTopBarActions(
                            trialBalanceState, profitLossState, balanceSheetState, stockState,
                            purchaseRegisterState, ageingState, statementState, onExportShare, printUrl, onPrint, tabState, ledgerIdState,
                        )) { Content() }
                        if (onShare != null) {
                            IconButton(onClick = onShare) { Icon(Icons.Rounded.Share, contentDescription = "Share") }
                        }
                    },
                )
                // A tab click only writes tab; the load for that tab follows from the
                // LaunchedEffect keyed on it.
                ScrollableTabRow(selectedTabIndex = tab) {
                    REPORT_LABELS.forEachIndexed { index, label ->
                        Tab(selected = tab == index, onClick = { tab = index }, text = { Text(label) })
                    }
                }
            }
        },
    ) { padding ->
        val reportLoading = when (tab) {
            // This is true only when a reload runs over data already shown. A first load with no
            // data is drawn by Body's LoadingView instead, so the refresh indicator and the
            // full-screen spinner never appear together.
            0 -> trialBalance.loading && trialBalance.data != null
            1 -> profitLoss.loading && profitLoss.data != null
            2 -> balanceSheet.loading && balanceSheet.data != null
            3 -> stock.loading && stock.data != null
            5 -> purchaseRegister.loading && purchaseRegister.data != null
            6 -> ageing.loading && ageing.data != null
            else -> statement.loading && statement.data != null
        }
        // Pull to refresh and Body's error retry both call loadReport, so either one reloads
        // whichever tab is active, including the statement for the chosen ledger.
        Refreshable(
            refreshing = reportLoading,
            onRefresh = { loadReport() },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
        when (tab) {
            0 -> Body(trialBalance, { loadReport() }) { TbView(it) }
            1 -> Body(profitLoss, { loadReport() }) { PlView(it) }
            2 -> Body(balanceSheet, { loadReport() }) { BsView(it) }
            3 -> Body(stock, { loadReport() }) { StView(it) }
            5 -> Body(purchaseRegister, { loadReport() }) { PrView(it) }
            6 -> Body(ageing, { loadReport() }) { AgeView(it) }
            else -> if (ledgerId <= 0) {
                // Until a positive ledger id is chosen, the statement tab shows this prompt
                // instead of Body.
                Prompt("Choose a ledger to see its statement.", "Choose ledger") { pickingLedger = true }
            } else {
                Body(statement, { loadReport() }) { LsView(it, onOpenVoucher) }
            }
        }
        }
    }
}

/** Standard loading / error / empty wrapper shared by every report body. */
@Composable
internal fun <T> Body(state: UiState<T>, onRefresh: () -> Unit, content: @Composable (T) -> Unit) {
    val modifier = Modifier.fillMaxSize()
    // Order matters here. The spinner shows only when nothing is loaded yet, so existing data
    // stays on screen during a reload. An error otherwise wins over stale data, so a failed
    // refresh replaces the report with ErrorView and its retry button.
    when {
        state.loading && state.data == null -> LoadingView(modifier)
        state.error != null -> ErrorView(state.error ?: "", modifier, onRefresh)
        // Null data with no error and no load in flight falls to this empty view, which offers no
        // retry.
        state.data == null -> EmptyView("Nothing to show yet", "This report has no figures in these books yet.", icon = Icons.Rounded.BarChart)
        else -> content(state.data!!)
    }
}

/**
 * Centres a hint and one action button across the whole body; the statement tab uses it before a
 * ledger is chosen.
 */
@Composable
internal fun Prompt(text: String, actionLabel: String, onAction: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Button(onClick = onAction, modifier = Modifier.padding(top = 16.dp)) { Text(actionLabel) }
    }
}

// ---- Row helpers -----------------------------------------------------------------

@Composable
internal fun Line(label: String, sub: String = "", amounts: List<String>, bold: Boolean = false) {
    // Label and sub line take the remaining width, and each amount gets a fixed 92 dp
    // right-aligned cell. Rows with as many cells as their header therefore line up, and a row
    // with a single amount sits under the last column.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, fontWeight = if (bold) FontWeight.SemiBold else null, style = MaterialTheme.typography.bodyLarge)
            // A blank sub is skipped, so the row keeps a single line of text.
            if (sub.isNotBlank()) Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        amounts.forEach { cell ->
            Text(cell, modifier = Modifier.width(92.dp), textAlign = TextAlign.End, fontWeight = if (bold) FontWeight.SemiBold else null, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
}

@Composable
internal fun Period(from: String, to: String) {
    // A blank to date shows from on its own; otherwise the two dates are joined with a spaced
    // "to".
    val text = if (to.isBlank()) from else "$from  to  $to"
    Text(text, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

// ---- Report bodies ---------------------------------------------------------------

@Composable
internal fun TbView(balance: TrialBalance) {
    // The period and headings come first, then one lazy item per ledger row by index, then the
    // totals line.
    LazyColumn(Modifier.fillMaxSize()) {
        item { TbPeriodItem(balance)(this) }
        item { SectionTitle("Ledger balances") }
        item { Line("Ledger", amounts = listOf("Debit", "Credit"), bold = true) }
        items(balance.rows.size, contentType = TbItemContentType(TbNullContentType, balance.rows)) { TbRowItem(balance.rows)(this, it) }
        item { TbTotalsItem(balance)(this) }
    }
}

@Composable
internal fun PlView(loss: ProfitLoss) {
    // Rows are split by their income flag, each side keeping its original order. An empty side
    // gets a placeholder line so its heading never stands alone.
    val income = loss.rows.filter { it.income }
    val expenses = loss.rows.filter { !it.income }
    LazyColumn(Modifier.fillMaxSize()) {
        item { Period(loss.from, loss.to) }
        // The net figure comes first, above both sections.
        item { Line("Net profit", amounts = listOf(loss.net.toString()), bold = true) }
        item { SectionTitle("Income") }
        if (income.isEmpty()) {
            item { Line("No income yet", amounts = emptyList()) }
        }
        items(income) { row -> Line(row.name, amounts = listOf(row.amount.toString())) }
        item { Spacer(Modifier.height(8.dp)) }
        item { SectionTitle("Expenses") }
        if (expenses.isEmpty()) {
            item { Line("No expenses yet", amounts = emptyList()) }
        }
        items(expenses) { row -> Line(row.name, amounts = listOf(row.amount.toString())) }
        // Only the expense side gets a total line, taken from loss.expense rather than summed
        // here.
        item { Line("Total expenses", amounts = listOf(loss.expense.toString()), bold = true) }
    }
}

@Composable
internal fun BsView(sheet: BalanceSheet) {
    // Assets, then liabilities, each with a title, one lazy item per row by index and a total
    // line.
    LazyColumn(Modifier.fillMaxSize()) {
        item { BsViewAsAtItem(sheet)(this) }
        item { AssetsTitleItem() }
        items(sheet.assets.size) { BsViewRowItem(sheet.assets)(this, it) }
        item { BsViewAssetsTotalItem(sheet)(this) }
        item { LiabilitiesTitleItem() }
        items(sheet.liabilities.size) { BsViewRowItem(sheet.liabilities)(this, it) }
        item { BsViewLiabilitiesItem(sheet)(this) }
    }
}

@Composable
internal fun StView(summary: StockSummary) {
    LazyColumn(Modifier.fillMaxSize()) {
        item { Period(summary.from, summary.to) }
        item { SectionTitle("Items") }
        item { Line("Item", amounts = listOf("Qty", "Value"), bold = true) }
        // Rows are keyed by itemId, so each item must appear once, since LazyColumn rejects
        // duplicate keys.
        items(summary.items, key = { it.itemId }) { row ->
            Line(row.name, amounts = listOf(row.closingQty.toString(), row.closingValue.toString()))
        }
        // The empty first cell keeps the total under the Value column, since quantities have no
        // total.
        item { Line("Total", amounts = listOf("", summary.totals.closingValue.toString()), bold = true) }
    }
}

@Composable
internal fun AgeView(ageing: Ageing) {
    // The as-of line comes first, then buckets keyed by label with their total, then the open
    // bills keyed by voucherId.
    LazyColumn(Modifier.fillMaxSize()) {
        item { AgeViewAsOfItem(ageing)(this) }
        item { SectionTitle("Buckets") }
        items(ageing.buckets.size, AgeViewBucketsKey({ it.label }, ageing.buckets)) { AgeViewBucketItem(ageing.buckets)(this, it) }
        item { AgeViewTotalItem(ageing)(this) }
        item { SectionTitle("Open bills") }
        // With no open bills, a single placeholder item stands in for the empty list.
        if (ageing.rows.isEmpty()) {
            item(content = AgeViewNothingOutstandingItem.content)
        }
        items(ageing.rows.size, AgeViewRowsKey({ it.voucherId }, ageing.rows)) { AgeViewRowItem(ageing.rows)(this, it) }
    }
}

@Composable
internal fun PrView(register: PurchaseRegister) {
    // A missing net, purchases or returns total becomes a default GstTotals, so the lines below
    // read its fields without null checks.
    val net = register.net ?: GstTotals()
    val purchases = register.purchases ?: GstTotals()
    val returns = register.returns ?: GstTotals()
    LazyColumn(Modifier.fillMaxSize()) {
        item { Period(register.from, register.to) }
        // The first line pairs the bill count with the net value, and the tax line follows it.
        item { Line("Bills", "${register.rows.size} entries", listOf(net.value.toString()), bold = true) }
        item { Line("Tax", amounts = listOf(net.tax.toString())) }
        item { Spacer(Modifier.height(8.dp)) }
        item { SectionTitle("Bills") }
        item { Line("Bill", amounts = listOf("Taxable", "Total"), bold = true) }
        if (register.rows.isEmpty()) {
            item { Line("No bills yet", amounts = emptyList()) }
        }
        items(register.rows) { row ->
            Line(row.party, "${row.date}  ${row.number}", listOf(row.taxable.toString(), row.total.toString()))
        }
        // The total row appears only when there are bills; otherwise the placeholder line stands
        // alone.
        if (register.rows.isNotEmpty()) {
            item { Line("Total", amounts = listOf(net.taxable.toString(), net.value.toString()), bold = true) }
        }
        item { Spacer(Modifier.height(8.dp)) }
        item { SectionTitle("GST summary") }
        item { Line("Purchases", amounts = listOf(purchases.taxable.toString(), purchases.tax.toString())) }
        item { Line("Returns", amounts = listOf(returns.taxable.toString(), returns.tax.toString())) }
        item { Line("Net", amounts = listOf(net.taxable.toString(), net.tax.toString()), bold = true) }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

@Composable
internal fun LsView(statement: LedgerStatement, onOpenVoucher: (Int) -> Unit) {
    // A statement with no ledger shows a blank header line instead of failing.
    val name = statement.ledger?.name ?: ""
    val group = statement.ledger?.groupName ?: ""
    LazyColumn(Modifier.fillMaxSize()) {
        item { Period(statement.from, statement.to) }
        item { Line(name, group, emptyList(), bold = true) }
        item { Spacer(Modifier.height(8.dp)) }
        item { Line("Opening balance", amounts = listOf(statement.opening.toString())) }
        item { Line("Voucher", amounts = listOf("Debit", "Credit"), bold = true) }
        // Rows are keyed by voucherId, so a voucher may appear at most once per statement; tapping
        // a row passes that id to onOpenVoucher.
        items(statement.rows, key = { it.voucherId }) { row ->
            Box(Modifier.clickable { onOpenVoucher(row.voucherId) }) {
                Line(row.narration, "${row.date}  ${row.number}", listOf(row.debit.toString(), row.credit.toString()))
            }
        }
        item { Line("Closing balance", amounts = listOf(statement.closing.toString()), bold = true) }
    }
}

/** The report tabs, one per REPORT_LABELS entry; choosing one sets [tab]. */
@Composable
internal fun ReportsTabsContent(tab: MutableState<Int>) {
    // Uses the same labels and selection rule as the tab row in ReportsScreen, but reads and
    // writes through the passed MutableState.
    REPORT_LABELS.forEachIndexed { index, label ->
        Tab(selected = tab.value == index, onClick = { tab.value = index }, text = { Text(label) })
    }
}

/** The ledger statement body; the same view as the statement tab's LsView. */
@Composable
internal fun ReportsLedgerContent(statement: LedgerStatement, onOpenVoucher: (Int) -> Unit) = LsView(statement, onOpenVoucher)

/** One section of a balance sheet list, the item type of the BsView key and content-type adapters. */
internal class Section
