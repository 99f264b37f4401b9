/*
 * Shows the voucher list under type tabs and lets invoices on the sales tab be picked and shared
 * as one bundle. VouchersScreen keeps the tab index, range key, status key, picked ids and picking
 * flag in remembered state, and turns them into the filter sent to the server. A LaunchedEffect
 * keyed on that filter clears the picks and reloads through vm.loadVouchers, and the rows are read
 * from vm.vouchers. VouchersTabsContent writes the same tab state that the screen reads, and both
 * index VOUCHER_TABS by position.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.solveria.books.share.rememberBundleShare
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.NavButton
import com.solveria.books.ui.Refreshable
import com.solveria.books.ui.quickRanges

// The type tabs: type code sent to the server, and the name shown. An empty code lists every type.
private val VOUCHER_TABS = listOf(
    "" to "All", "SALES" to "Sales", "PURCHASE" to "Purchase", "RECEIPT" to "Receipt",
    "PAYMENT" to "Payment", "CONTRA" to "Contra", "JOURNAL" to "Journal",
    "CREDIT_NOTE" to "Credit note", "DEBIT_NOTE" to "Debit note",
)

// Settlement filter of the sales tab: label, then the status key sent to the server.
internal val STATUS_CHIPS = listOf("All" to "all", "Unpaid" to "unpaid", "Paid" to "paid")

@Composable
internal fun VouchersTabsContent(tab: MutableState<Int>) {
    // Tab i selects VOUCHER_TABS[i], and VouchersScreen reads that entry back by the same index,
    // so reordering the list changes both the label shown and the code sent.
    VOUCHER_TABS.forEachIndexed { i, (_, name) ->
        Tab(selected = tab.value == i, onClick = { tab.value = i }, text = { Text(name) })
    }
}

/**
 * The vouchers register, filtered by type, date range and (for sales invoices) settlement status.
 * On the sales tab invoices can be picked and sent together as one message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VouchersScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onMenu: () -> Unit,
    onOpenInvoice: (Int) -> Unit,
    onNew: (String) -> Unit,
) {
    val state = vm.vouchers.collectAsState()
    val tab = remember { mutableStateOf(0) }
    val ranges = remember { quickRanges() }
    val rangeKey = remember { mutableStateOf("fy") }
    val statusKey = remember { mutableStateOf("all") }
    val picked = remember { mutableStateOf(emptySet<Int>()) }
    val picking = remember { mutableStateOf(false) }
    val (typeCode, typeName) = VOUCHER_TABS[tab.value]
    // A range key not found among quickRanges falls back to the first range instead of failing;
    // the default key is "fy".
    val range = ranges.firstOrNull { it.key == rangeKey.value } ?: ranges.first()
    // Only sales invoices carry a paid / unpaid status and can be bundled into one message.
    val canPick = typeCode == "SALES"
    // Off the sales tab no status is sent, but statusKey keeps its value, so going back to Sales
    // restores the chip chosen earlier.
    val status = if (canPick) statusKey.value else ""
    val bundleShare = rememberBundleShare(vm)
    // reload is rebuilt on every composition, so whoever calls it (the effect or pull-to-refresh)
    // uses the current type, range and status.
    val reload = { vm.loadVouchers(typeCode, range.from, range.to, status, true) }

    // A change of filter drops the picks made under the old one.
    LaunchedEffect(typeCode, range, status) {
        // Clearing here keeps the picked ids in step with the rows being loaded. Leaving the sales
        // tab also ends picking mode, because only sales invoices can be picked.
        picked.value = emptySet()
        if (!canPick) picking.value = false
        reload()
    }
    // The New voucher button passes the current type code, or SALES on the All tab, whose code is
    // empty. The refresh indicator is set only while a load runs over data that is already shown.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (picking.value) "${picked.value.size} picked" else "Vouchers") },
                navigationIcon = { NavButton(onBack, onMenu) },
                actions = {
                    if (canPick && picking.value && picked.value.isNotEmpty()) {
                        // Sends the picked invoice ids together with the from and to dates of the
                        // current range.
                        IconButton({ bundleShare(picked.value.toList(), range.from, range.to) }) {
                            Icon(Icons.Rounded.Share, "Send the picked invoices")
                        }
                    }
                    if (canPick) {
                        // Toggling picking mode either way empties the picks, so each round of
                        // picking starts from none.
                        IconButton({ picking.value = !picking.value; picked.value = emptySet() }) {
                            if (picking.value) Icon(Icons.Rounded.Close, "Stop picking")
                            else Icon(Icons.Rounded.Checklist, "Pick invoices")
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { onNew(typeCode.ifEmpty { "SALES" }) },
                icon = { Icon(Icons.Rounded.Add, null) },
                text = { Text("New voucher") },
            )
        },
    ) { pad ->
        Refreshable(
            refreshing = state.value.loading && state.value.data != null,
            onRefresh = { reload() },
            modifier = Modifier.fillMaxSize().padding(pad),
        ) {
            // VouchersRefreshableContent returns a content lambda, which is invoked here with the
            // Refreshable's receiver. The rows stay empty until the first load delivers data.
            VouchersRefreshableContent(
                Modifier.fillMaxSize(), vm, typeCode, range, status, state, canPick,
                state.value.data?.rows.orEmpty(), typeName, onOpenInvoice, tab, ranges, rangeKey, statusKey, picked, picking,
            )(this)
        }
    }
}
