/*
 * Renders the masters screen, where a scrollable row of six tabs chooses which master list fills
 * the box. MastersBox maps the selected index to one of two generic list helpers. MasterList shows
 * rows supplied by the caller and is used for ledgers and stock items. NameList shows one text
 * label per record and is used for units, groups, stock groups and godowns. Both helpers choose
 * between an error, loading, empty or populated layout from a UiState and run pull-to-refresh
 * through the reload callback they are given. Edit and delete actions do not change data here:
 * they only write the chosen record into the MutableState holders passed in by the caller.
 */
package com.solveria.books.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solveria.books.api.Godown
import com.solveria.books.api.Group
import com.solveria.books.api.Ledger
import com.solveria.books.api.StockGroup
import com.solveria.books.api.StockItem
import com.solveria.books.api.UnitMaster
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.UiState

/**
 * Reads every list from the State holders passed in, so a change to any of them recomposes the
 * screen. The tab index lives in caller-owned state, so the selected tab is kept across
 * recompositions of this function.
 */
@Composable
internal fun BoxScope.MastersBox(
    model: AppViewModel,
    tab: MutableState<Int>,
    ledgers: State<UiState<List<Ledger>>>,
    portalFor: MutableState<Ledger?>,
    ledgerForm: MutableState<Ledger?>,
    ledgerToDelete: MutableState<Ledger?>,
    items: State<UiState<List<StockItem>>>,
    itemForm: MutableState<StockItem?>,
    itemToDelete: MutableState<StockItem?>,
    units: State<UiState<List<UnitMaster>>>,
    groups: State<UiState<List<Group>>>,
    stockGroups: State<UiState<List<StockGroup>>>,
    godowns: State<UiState<List<Godown>>>,
) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The order of the labels must match the branches of the when below. Index i in this list
        // is the value that the when maps to a list.
        ScrollableTabRow(selectedTabIndex = tab.value) {
            val labels = listOf("Ledgers", "Stock Items", "Units", "Groups", "Stock Groups", "Godowns")
            labels.forEachIndexed { i, label ->
                Tab(selected = tab.value == i, onClick = { tab.value = i }, text = { Text(label) })
            }
        }
        // Only 0 to 4 are matched explicitly, so 5 and any other value, including one out of
        // range, show godowns.
        when (tab.value) {
            // The supporting text appends " · " and the GSTIN only when the GSTIN is not blank. A
            // blank GSTIN leaves just the group name. When the user cannot write, trailingContent
            // is null, so the row gets no menu slot at all.
            0 -> MasterList(
                state = ledgers.value, noun = "ledgers", onRetry = { model.loadLedgers(true) },
                key = { it.id },
                row = { l ->
                    ListItem(
                        headlineContent = { Text(l.name) },
                        supportingContent = { Text(l.groupName + (l.gstin.ifBlank { null }?.let { " · $it" } ?: "")) },
                        overlineContent = { Text(l.id.toString()) },
                        trailingContent = if (model.canWrite) {
                            { LedgerRowMenu(l, model, portalFor, ledgerForm, ledgerToDelete) }
                        } else null,
                    )
                },
            )
            // The group name is found by a linear search of the loaded stock groups. If those are
            // not loaded yet, or no id matches, the row shows "(no group)". Because stockGroups is
            // read inside the row, the name fills in once that list arrives.
            1 -> MasterList(
                state = items.value, noun = "stock items", onRetry = { model.loadItems(true) },
                key = { it.id },
                row = { s ->
                    ListItem(
                        headlineContent = { Text(s.name) },
                        supportingContent = { Text(stockGroups.value.data?.firstOrNull { it.id == s.stockGroupId }?.name.orEmpty().ifBlank { "(no group)" }) },
                        overlineContent = { Text(s.hsn) },
                        trailingContent = {
                            // As for ledgers, a read-only user gets no edit or delete.
                            if (model.canWrite) Row {
                                // Editing only publishes the item to itemForm.
                                IconButton(onClick = { itemForm.value = s }) { Icon(Icons.Outlined.Edit, "Edit") }
                                // Deleting only marks the item in itemToDelete and removes nothing
                                // here.
                                IconButton(onClick = { itemToDelete.value = s }) {
                                    Icon(Icons.Outlined.Delete, "Delete", tint = MaterialTheme.colorScheme.error)
                                }
                            }
                        },
                    )
                },
            )
            // Each unit is labelled as symbol, two spaces, a dot, two spaces and its formal name.
            // That label is also its list key in NameList.
            2 -> NameList(units.value.data, units.value, "units", { model.loadUnits(true) }) { it.symbol + "  ·  " + it.formalName }
            3 -> NameList(groups.value.data, groups.value, "groups", { model.loadGroups(true) }) { it.name }
            4 -> NameList(stockGroups.value.data, stockGroups.value, "stock groups", { model.loadStockGroups(true) }) { it.name }
            else -> NameList(godowns.value.data, godowns.value, "godowns", { model.loadGodowns(true) }) { it.name }
        }
    }
}

/** Masters list with loading/empty/error + pull-to-refresh. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> MasterList(
    state: UiState<List<T>>,
    noun: String,
    onRetry: () -> Unit,
    key: (T) -> Any,
    row: @Composable (T) -> Unit,
) {
    // Each branch of the tab switch is its own call site, so changing tabs discards this flag
    // along with the list.
    val pulling = remember { mutableStateOf(false) }
    // Pulling sets the flag first and then calls onRetry, which the callers tie to a forced
    // reload.
    PullToRefreshBox(isRefreshing = pulling.value, onRefresh = { pulling.value = true; onRetry() }, modifier = Modifier.fillMaxSize()) {
        // The refresh indicator is cleared only once the reload has finished, with data or an
        // error, so it keeps spinning through loading.
        if (!state.loading) pulling.value = false
        // The error screen appears only when there is no data at all. If a reload fails while
        // older data is present, the old list stays on screen.
        when {
            state.error != null && state.data == null -> CenterMessage {
                Text("Couldn't load $noun", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp)); Text(state.error, color = MaterialTheme.colorScheme.outline)
                Spacer(Modifier.height(12.dp)); FilledTonalButton(onClick = onRetry) { Text("Retry") }
            }
            // Not loaded yet (idle or loading) shows a spinner until the first result arrives.
            state.data == null -> CenterMessage { CircularProgressIndicator(); Spacer(Modifier.height(12.dp)); Text("Loading $noun…") }
            else -> {
                // A loaded but empty list gets its own message instead of a blank LazyColumn.
                if (state.data.isEmpty()) CenterMessage {
                    Text("No $noun", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp)); Text("Nothing to show here.", color = MaterialTheme.colorScheme.outline)
                } else LazyColumn(Modifier.fillMaxSize()) {
                    // Keys come from the caller, here record ids, and LazyColumn does not allow
                    // duplicate keys.
                    items(state.data, key = key) {
                        row(it)
                        // The divider is the outline colour at 15% opacity, so rows are only
                        // faintly separated.
                        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .15f))
                    }
                }
            }
        }
    }
}

/** Simple named-only list (Units / Groups / Stock groups / Godowns). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> NameList(
    data: List<T>?,
    state: UiState<List<T>>,
    noun: String,
    onRetry: () -> Unit,
    label: (T) -> String,
) {
    val pulling = remember { mutableStateOf(false) }
    PullToRefreshBox(isRefreshing = pulling.value, onRefresh = { pulling.value = true; onRetry() }, modifier = Modifier.fillMaxSize()) {
        // The refresh indicator is cleared only once the reload has finished, with data or an error.
        if (!state.loading) pulling.value = false
        // Branches are chosen from state.data while rows are drawn from the data parameter. Every
        // caller passes state.data as data, so the two agree.
        when {
            state.error != null && state.data == null -> CenterMessage {
                Text("Couldn't load $noun", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp)); Text(state.error, color = MaterialTheme.colorScheme.outline)
                Spacer(Modifier.height(12.dp)); FilledTonalButton(onClick = onRetry) { Text("Retry") }
            }
            state.data == null -> CenterMessage { CircularProgressIndicator(); Spacer(Modifier.height(12.dp)); Text("Loading $noun…") }
            else -> {
                // isNullOrEmpty is needed because data is nullable even after state.data was found
                // non-null.
                if (data.isNullOrEmpty()) CenterMessage {
                    Text("No $noun", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp)); Text("Nothing to show here.", color = MaterialTheme.colorScheme.outline)
                } else LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by their label text, so labels must be unique within one
                    // list.
                    items(data, key = { label(it) }) {
                        Text(label(it), Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), style = MaterialTheme.typography.bodyLarge)
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/** Centre a status block (spinner / error / empty) in the box. */
@Composable
private fun BoxScope.CenterMessage(content: @Composable ColumnScope.() -> Unit) {
    // The BoxScope receiver supplies align, which centres the block inside the PullToRefreshBox
    // content that calls this.
    Column(
        modifier = Modifier.align(Alignment.Center).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}
