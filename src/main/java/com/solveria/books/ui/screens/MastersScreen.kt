package com.solveria.books.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solveria.books.api.Ledger
import com.solveria.books.api.SaveItemRequest
import com.solveria.books.api.SaveLedgerRequest
import com.solveria.books.api.StockItem
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.ConfirmDialog
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.NavButton
import com.solveria.books.ui.PickOption
import com.solveria.books.ui.PickerDialog
import com.solveria.books.ui.gstStateOptions
import com.solveria.books.ui.numText

// Ledgers, stock items, units, groups, stock groups and godowns. A ledger or item form takes over
// the whole screen while it is open.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MastersScreen(model: AppViewModel, onBack: () -> Unit, onMenu: () -> Unit) {
    val tab = remember { mutableStateOf(0) }
    val ledgers = model.ledgers.collectAsState()
    val items = model.items.collectAsState()
    val units = model.units.collectAsState()
    val groups = model.groups.collectAsState()
    val stockGroups = model.stockGroups.collectAsState()
    val godowns = model.godowns.collectAsState()
    val portalFor = remember { mutableStateOf<Ledger?>(null) }
    val ledgerForm = remember { mutableStateOf<Ledger?>(null) }
    val ledgerToDelete = remember { mutableStateOf<Ledger?>(null) }
    val itemForm = remember { mutableStateOf<StockItem?>(null) }
    val itemToDelete = remember { mutableStateOf<StockItem?>(null) }
    // A refusal (or any other error) from a delete, shown until dismissed.
    var note by remember { mutableStateOf<String?>(null) }

    // Each tab loads its own list the first time it is shown; the item rows also name their stock
    // group.
    LaunchedEffect(tab.value) {
        when (tab.value) {
            0 -> model.loadLedgers()
            1 -> { model.loadItems(); model.loadStockGroups() }
            2 -> model.loadUnits()
            3 -> model.loadGroups()
            4 -> model.loadStockGroups()
            else -> model.loadGodowns()
        }
    }

    ledgerForm.value?.let { l ->
        LedgerForm(model, l, onClose = { ledgerForm.value = null })
        return
    }
    itemForm.value?.let { s ->
        ItemForm(model, s, onClose = { itemForm.value = null })
        return
    }

    ledgerToDelete.value?.let { l ->
        ConfirmDialog(
            "Delete ${l.name}?",
            "A ledger that vouchers use cannot be deleted.",
            "Delete",
            onConfirm = {
                ledgerToDelete.value = null
                model.deleteLedger(l.id) { err -> if (err != null) note = err }
            },
            onDismiss = { ledgerToDelete.value = null },
        )
    }
    itemToDelete.value?.let { s ->
        ConfirmDialog(
            "Delete ${s.name}?",
            "An item that vouchers use cannot be deleted.",
            "Delete",
            onConfirm = {
                itemToDelete.value = null
                model.deleteItem(s.id) { err -> if (err != null) note = err }
            },
            onDismiss = { itemToDelete.value = null },
        )
    }
    note?.let {
        AlertDialog(
            onDismissRequest = { note = null },
            title = { Text("Not deleted") },
            text = { Text(it) },
            confirmButton = { TextButton(onClick = { note = null }) { Text("OK") } },
        )
    }
    portalFor.value?.let { l -> PortalDialog(model, l, onDismiss = { portalFor.value = null }) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Masters") }, navigationIcon = { NavButton(onBack, onMenu) }) },
        floatingActionButton = {
            // New ledgers and items only; the other lists are kept on the website.
            if (model.canWrite && tab.value <= 1) {
                ExtendedFloatingActionButton(
                    text = { Text(if (tab.value == 0) "New ledger" else "New item") },
                    icon = { Icon(Icons.Rounded.Add, contentDescription = null) },
                    onClick = { if (tab.value == 0) ledgerForm.value = Ledger(0, "") else itemForm.value = StockItem(0, "") },
                )
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            MastersBox(
                model, tab, ledgers, portalFor, ledgerForm, ledgerToDelete,
                items, itemForm, itemToDelete, units, groups, stockGroups, godowns,
            )
        }
    }
}

/** The ledger row's actions: party portal link, edit and delete. */
@Composable
internal fun LedgerRowMenu(
    l: Ledger,
    model: AppViewModel,
    portalFor: MutableState<Ledger?>,
    ledgerForm: MutableState<Ledger?>,
    ledgerToDelete: MutableState<Ledger?>,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Rounded.MoreVert, contentDescription = "Actions") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("🔗  Portal link") }, onClick = {
                open = false
                portalFor.value = l
                model.loadPortalLink(l.id)
            })
            DropdownMenuItem(text = { Text("✎  Edit") }, onClick = { open = false; ledgerForm.value = l })
            DropdownMenuItem(text = { Text("🗑  Delete") }, onClick = { open = false; ledgerToDelete.value = l })
        }
    }
}

/** The party's portal link: make one, copy or open it, or revoke it. */
@Composable
private fun PortalDialog(model: AppViewModel, ledger: Ledger, onDismiss: () -> Unit) {
    val state by model.portalLink.collectAsState()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    var error by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    val done: (String?) -> Unit = { err -> working = false; error = err }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Portal for ${ledger.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val link = state.data
                when {
                    state.loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.padding(end = 10.dp)); Text("Checking for a link…")
                    }
                    state.error != null -> {
                        Text(state.error.orEmpty(), color = MaterialTheme.colorScheme.error)
                        OutlinedButton(onClick = { model.loadPortalLink(ledger.id) }) { Text("Retry") }
                    }
                    link == null -> {
                        Text(
                            "No portal yet. A private, read-only link shows this party its own invoices and " +
                                "statement in any browser, without an account.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Button(onClick = { working = true; model.sharePortalMint(ledger.id, done) }, enabled = !working) {
                            Text("Make portal link")
                        }
                    }
                    else -> {
                        SelectionContainer { Text(link.url, style = MaterialTheme.typography.bodyMedium) }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            OutlinedButton(onClick = { clipboard.setText(AnnotatedString(link.url)) }) { Text("Copy") }
                            OutlinedButton(onClick = {
                                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url))) }
                                    .onFailure { error = "No browser can open that link." }
                            }) { Text("Open") }
                            OutlinedButton(onClick = { working = true; model.sharePortalRevoke(ledger.id, link.id, done) }, enabled = !working) {
                                Text("Revoke")
                            }
                        }
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/** Top bar and save button shared by the ledger and item forms. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MasterFormScaffold(
    title: String,
    saving: Boolean,
    onClose: () -> Unit,
    onSave: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") } },
            )
        },
        floatingActionButton = {
            if (onSave != null) {
                ExtendedFloatingActionButton(
                    text = { Text("Save") },
                    icon = {
                        if (saving) CircularProgressIndicator(Modifier.padding(2.dp), strokeWidth = 2.dp)
                        else Icon(Icons.Rounded.Check, contentDescription = null)
                    },
                    onClick = { if (!saving) onSave() },
                )
            }
        },
    ) { padding -> Box(Modifier.fillMaxSize().padding(padding)) { content() } }
}

@Composable
private fun MasterField(label: String, value: String, number: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
    )
}

@Composable
private fun PickField(label: String, value: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(if (value.isBlank()) label else "$label: $value", modifier = Modifier.weight(1f))
    }
}

/** New or existing ledger: the record comes from vm.loadLedger (id 0 publishes a blank one). */
@Composable
private fun LedgerForm(model: AppViewModel, target: Ledger, onClose: () -> Unit) {
    val state by model.ledger.collectAsState()
    val groups by model.groups.collectAsState()
    LaunchedEffect(target.id) { model.loadLedger(target.id); model.loadGroups() }
    val title = if (target.id == 0) "New ledger" else "Edit ledger"
    val l = state.data?.takeIf { it.id == target.id }
    if (l == null) {
        MasterFormScaffold(title, false, onClose, null) {
            if (state.error != null && !state.loading) ErrorView(state.error.orEmpty()) { model.loadLedger(target.id) }
            else LoadingView()
        }
        return
    }
    var name by remember(l) { mutableStateOf(l.name) }
    var groupId by remember(l) { mutableStateOf(l.groupId) }
    var groupName by remember(l) { mutableStateOf(l.groupName) }
    var opening by remember(l) { mutableStateOf(numText(l.openingBal)) }
    var debit by remember(l) { mutableStateOf(l.openingDr != 0) }
    var gstin by remember(l) { mutableStateOf(l.gstin) }
    var stateName by remember(l) { mutableStateOf(l.state) }
    var phone by remember(l) { mutableStateOf(l.phone) }
    var email by remember(l) { mutableStateOf(l.email) }
    var address by remember(l) { mutableStateOf(l.address) }
    var creditDays by remember(l) { mutableStateOf(l.creditDays.toString()) }
    var picker by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    when (picker) {
        "group" -> PickerDialog(
            "Under group",
            groups.data.orEmpty().map { PickOption(it.id, it.name, it.nature) },
            { opt -> groupId = opt.id; groupName = opt.label; picker = null },
            { picker = null },
        )
        "state" -> PickerDialog("Choose a state", gstStateOptions(stateName), { opt -> stateName = opt.label; picker = null }, { picker = null })
    }

    MasterFormScaffold(title, saving, onClose, onSave = {
        if (name.isBlank()) { error = "Give the ledger a name."; return@MasterFormScaffold }
        saving = true
        error = null
        val request = SaveLedgerRequest(
            id = l.id, name = name.trim(), groupId = groupId, openingBal = opening.trim().ifBlank { "0" },
            side = if (debit) "D" else "C", gstin = gstin.trim().uppercase(), phone = phone.trim(), email = email.trim(),
            address = address.trim(), state = stateName, creditDays = creditDays.trim().ifBlank { "0" },
        )
        model.saveLedger(request) { err -> saving = false; if (err == null) onClose() else error = err }
    }) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            MasterField("Name", name) { name = it }
            PickField("Under group", groupName) { picker = "group" }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { MasterField("Opening balance", opening, number = true) { opening = it } }
                FilterChip(selected = debit, onClick = { debit = true }, label = { Text("Dr") })
                FilterChip(selected = !debit, onClick = { debit = false }, label = { Text("Cr") })
            }
            MasterField("GSTIN", gstin) { gstin = it }
            PickField("State", stateName) { picker = "state" }
            MasterField("Phone", phone) { phone = it }
            MasterField("Email", email) { email = it }
            MasterField("Address", address) { address = it }
            MasterField("Credit days", creditDays, number = true) { creditDays = it }
            Spacer(Modifier.height(72.dp))
        }
    }
}

/** New or existing stock item: the record comes from vm.loadItem (id 0 publishes a blank one). */
@Composable
private fun ItemForm(model: AppViewModel, target: StockItem, onClose: () -> Unit) {
    val state by model.item.collectAsState()
    val units by model.units.collectAsState()
    val stockGroups by model.stockGroups.collectAsState()
    LaunchedEffect(target.id) { model.loadItem(target.id); model.loadUnits(); model.loadStockGroups() }
    val title = if (target.id == 0) "New item" else "Edit item"
    val s = state.data?.takeIf { it.id == target.id }
    if (s == null) {
        MasterFormScaffold(title, false, onClose, null) {
            if (state.error != null && !state.loading) ErrorView(state.error.orEmpty()) { model.loadItem(target.id) }
            else LoadingView()
        }
        return
    }
    var name by remember(s) { mutableStateOf(s.name) }
    var hsn by remember(s) { mutableStateOf(s.hsn) }
    var gstRate by remember(s) { mutableStateOf(numText(s.gstRate)) }
    var saleRate by remember(s) { mutableStateOf(numText(s.saleRate)) }
    var unitId by remember(s) { mutableStateOf(s.unitId) }
    var stockGroupId by remember(s) { mutableStateOf(s.stockGroupId) }
    var picker by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    when (picker) {
        "unit" -> PickerDialog(
            "Unit",
            units.data.orEmpty().map { PickOption(it.id, it.symbol, it.formalName) },
            { opt -> unitId = opt.id; picker = null },
            { picker = null },
        )
        "group" -> PickerDialog(
            "Stock group",
            stockGroups.data.orEmpty().map { PickOption(it.id, it.name) },
            { opt -> stockGroupId = opt.id; picker = null },
            { picker = null },
        )
    }

    MasterFormScaffold(title, saving, onClose, onSave = {
        if (name.isBlank()) { error = "Give the item a name."; return@MasterFormScaffold }
        saving = true
        error = null
        val request = SaveItemRequest(
            id = s.id, name = name.trim(), hsn = hsn.trim(), gstRate = gstRate.trim().ifBlank { "0" },
            saleRate = saleRate.trim().ifBlank { "0" }, unitId = unitId, stockGroupId = stockGroupId,
        )
        model.saveItem(request) { err -> saving = false; if (err == null) onClose() else error = err }
    }) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            MasterField("Name", name) { name = it }
            MasterField("HSN / SAC", hsn) { hsn = it }
            MasterField("GST rate %", gstRate, number = true) { gstRate = it }
            MasterField("Sale rate", saleRate, number = true) { saleRate = it }
            PickField("Unit", units.data?.firstOrNull { it.id == unitId }?.symbol ?: s.unit) { picker = "unit" }
            PickField("Stock group", stockGroups.data?.firstOrNull { it.id == stockGroupId }?.name.orEmpty()) { picker = "group" }
            Spacer(Modifier.height(72.dp))
        }
    }
}
