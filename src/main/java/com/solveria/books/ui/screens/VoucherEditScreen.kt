/*
 * Lets the user edit a stored voucher and send it back through the view model. The voucher loads
 * first, and its type decides whether ledgers alone or ledgers and the stock catalogue are loaded,
 * and whether the form shows an item grid or a debit/credit leg list. A one-time prefill copies
 * the loaded voucher into local Compose state, and every later edit changes only that state and
 * marks it dirty. The GST totals preview is recomputed from that state, `submit` validates and
 * builds the `EditVoucherRequest`, and the back button and back gesture ask before dropping
 * unsaved edits.
 */
package com.solveria.books.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solveria.books.api.EditVoucherRequest
import com.solveria.books.api.Ledger
import com.solveria.books.api.Voucher
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.ConfirmDialog
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.PickOption
import com.solveria.books.ui.PickerDialog
import com.solveria.books.ui.gstStateOptions
import com.solveria.books.ui.money
import com.solveria.books.ui.numText
import kotlin.math.round

// Entry types whose grid uses the item-based (inventory) editor.
internal val STOCK_TYPES = setOf("SALES", "PURCHASE", "CREDIT_NOTE", "DEBIT_NOTE")

// Sales-side types: Customer picker and sales ledger.
internal val SALES_TYPES = setOf("SALES", "CREDIT_NOTE")

/**
 * Maps a voucher type to the app bar title. Any unlisted type, including the empty string passed
 * before the voucher has loaded, gets the sales invoice title.
 */
private fun editTitleFor(type: String): String = when (type) {
    "PURCHASE" -> "Edit purchase bill"
    "RECEIPT" -> "Edit receipt voucher"
    "PAYMENT" -> "Edit payment voucher"
    "CONTRA" -> "Edit contra voucher"
    "JOURNAL" -> "Edit journal voucher"
    "CREDIT_NOTE" -> "Edit credit note"
    "DEBIT_NOTE" -> "Edit debit note"
    else -> "Edit sales invoice"
}

/**
 * Edit an existing voucher. Stock vouchers (SALES / PURCHASE / CREDIT_NOTE /
 * DEBIT_NOTE) edit the item grid; other vouchers edit the debit/credit leg
 * set. The voucher type cannot be changed here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoucherEditScreen(
    model: AppViewModel,
    voucherId: Int,
    onSaved: (Int) -> Unit,
    onBack: () -> Unit,
) {
    // `v` stays null until the voucher has loaded, so `isStock` and `isSales` are false on early
    // frames and the form shows the leg layout until the type is known.
    val vm = model
    val voucherState by vm.voucher.collectAsState()
    val ledgersState by vm.ledgers.collectAsState()
    val itemsState by vm.items.collectAsState()
    val v = voucherState.data
    val isStock = v != null && v.vtype in STOCK_TYPES
    val isSales = v != null && v.vtype in SALES_TYPES
    // Set once the form has been copied from the loaded voucher, so that later reloads of the
    // voucher, ledgers or items do not overwrite what the user has typed.
    var prefilled by remember { mutableStateOf(false) }

    // Keyed on Unit, so the voucher is requested only once while this screen stays in composition.
    LaunchedEffect(Unit) { vm.loadVoucher(voucherId) }
    // Runs again when the type changes from null to the loaded type, and requests the item
    // catalogue only for stock types.
    LaunchedEffect(v?.vtype) {
        vm.loadLedgers()
        if (v != null && v.vtype in STOCK_TYPES) vm.loadItems()
    }

    // Header.
    var date by remember { mutableStateOf("") }
    // Due date and place of supply are sent only for stock vouchers; the accounting request in
    // `submit` leaves them out.
    var dueDate by remember { mutableStateOf("") }                  // due date (stock)
    var reference by remember { mutableStateOf("") }
    var narration by remember { mutableStateOf("") }
    var placeOfSupply by remember { mutableStateOf("") }
    var roundOff by remember { mutableStateOf(false) }
    // Party and nominal hold full `Ledger` objects found by id, because `submit` needs their ids
    // and the form shows their names.
    var party by remember { mutableStateOf<Ledger?>(null) }
    var nominal by remember { mutableStateOf<Ledger?>(null) }

    // Stock grid.
    var lines by remember { mutableStateOf<List<EditLine>>(emptyList()) }
    // Accounting legs.
    var legs by remember { mutableStateOf<List<EditLeg>>(emptyList()) }

    // While true, the inputs are disabled and a second tap on Save does nothing, so two edit
    // requests cannot be in flight at once.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // "" | "party" | "nominal" | "place" | "item" | "leg"
    var picker by remember { mutableStateOf("") }
    // Index of the leg whose ledger is being picked. It is set just before `picker` becomes "leg"
    // and is read when a choice comes back.
    var legIndex by remember { mutableStateOf(0) }
    // Becomes true on any user edit but is not set by the prefill, so opening and leaving the
    // screen without changes does not ask for confirmation.
    var dirty by remember { mutableStateOf(false) }
    var confirmingDiscard by remember { mutableStateOf(false) }

    // Lists that have not loaded yet are treated as empty, so filtering and picker lists work
    // before the data arrives.
    val ledgers = ledgersState.data.orEmpty()
    val items = itemsState.data.orEmpty()
    // Sales-side vouchers pick the customer from Sundry Debtors and the nominal ledger from sales
    // or direct-income groups. All other stock types use the creditors and purchase or expense
    // groups.
    val partyGroup = if (isSales) "Sundry Debtors" else "Sundry Creditors"
    val nominalGroups = if (isSales) listOf("Sales Accounts", "Direct Incomes")
                        else listOf("Purchase Accounts", "Direct Expenses")
    // Recomputed only when the ledger list or the group name changes, not on every keystroke.
    val partyLedgers = remember(ledgers, partyGroup) { ledgers.filter { it.groupName == partyGroup } }
    val nominalLedgers = remember(ledgers, nominalGroups) { ledgers.filter { it.groupName in nominalGroups } }

    // Populate once everything the form needs has loaded.
    LaunchedEffect(v?.id, ledgersState.data != null, itemsState.data != null) {
        // Waits until the voucher, the ledgers and, for stock types, the items have all loaded.
        // Each early return leaves `prefilled` false, so the effect tries again when one of its
        // keys changes.
        val voucher = v ?: return@LaunchedEffect
        if (prefilled) return@LaunchedEffect
        if (ledgersState.data == null) return@LaunchedEffect
        if (voucher.vtype in STOCK_TYPES && itemsState.data == null) return@LaunchedEffect
        date = voucher.date
        dueDate = voucher.dueDate
        reference = voucher.reference
        narration = voucher.narration
        placeOfSupply = voucher.placeOfSupply
        roundOff = voucher.roundOff
        // If the stored party or nominal ledger id is not in the loaded list, the field stays
        // empty and `submit` will ask the user to choose one.
        party = ledgers.firstOrNull { it.id == voucher.ledgerId }
        nominal = ledgers.firstOrNull { it.id == voucher.incomeLedgerId }
        if (voucher.vtype in STOCK_TYPES) {
            // GST rates come from the catalogue by id; lines for items no
            // longer in the catalogue keep gstRate 0.
            val rateById = items.associate { it.id to (it.name to it.gstRate) }
            // For example, a stored line for item 7 that is still in the catalogue takes the
            // catalogue's current name and GST rate. If item 7 has been removed, the line keeps
            // the stored item name with a GST rate of 0.
            lines = voucher.inventory.map { li ->
                val catalogue = rateById[li.stockItemId]
                EditLine(
                    itemId = li.stockItemId,
                    name = catalogue?.first ?: li.itemName,
                    gstRate = catalogue?.second ?: 0.0,
                    qty = numText(li.qty),
                    rate = numText(li.editRate),
                    desc = li.desc,
                )
            }
        } else {
            // Each accounting entry becomes an editable leg, with the amount turned into text
            // through `numText` so that it can be edited in a text field.
            legs = voucher.accounting.map {
                EditLeg(it.ledgerId, it.ledger, numText(it.amount), it.drCr)
            }
        }
        // Set last, after all fields are filled, so a partial prefill never counts as done.
        prefilled = true
    }

    // Client-side GST preview: taxable sum; intra-state (company state equals
    // the place of supply) → CGST + SGST, else IGST.
    val companyState = vm.session.companyState.orEmpty()
    val partyLabel = if (isSales) "Customer" else "Supplier"
    // Produces (taxable, (CGST, SGST), IGST). For example, one line of 1000 at 18% gives tax 180:
    // within the company's state this is 90 CGST and 90 SGST, otherwise 180 IGST.
    val preview = remember(lines, party, v, placeOfSupply, companyState) {
        var taxable = 0.0
        // Picks the state to compare with the company's. For non-sales vouchers the party's state
        // wins, then the place of supply, then the party's state, and finally the company's own
        // state, which makes the supply intra-state.
        val state = when {
            !isSales && !party?.state.isNullOrBlank() -> party?.state.orEmpty()
            placeOfSupply.isNotBlank() -> placeOfSupply
            !party?.state.isNullOrBlank() -> party?.state.orEmpty()
            else -> companyState
        }
        // A blank state is also treated as intra-state, so a missing company state gives a CGST
        // and SGST split.
        val intra = state.isBlank() || state.equals(companyState, ignoreCase = true)
        var cgst = 0.0
        var sgst = 0.0
        var igst = 0.0
        lines.forEach {
            taxable += it.amount
            val tax = it.amount * it.gstRate / 100
            if (intra) { cgst += tax / 2; sgst += tax / 2 } else igst += tax
        }
        // Rounds to two decimals, for example 90.123 becomes 90.12. Only the totals are rounded,
        // never the per-line tax.
        val round2 = { x: Double -> round(x * 100) / 100 }
        Triple(round2(taxable), Pair(round2(cgst), round2(sgst)), round2(igst))
    }

    // Items count towards loading only for stock vouchers, because other types never request them.
    val loading = voucherState.loading || ledgersState.loading || (isStock && itemsState.loading)
    // Shows the first error found, checking the voucher, then ledgers, then items.
    val loadError = voucherState.error ?: ledgersState.error ?: itemsState.error
    // Intercepts system back only while there are unsaved edits and no confirmation dialog is
    // already showing. Otherwise back navigates as usual.
    BackHandler(enabled = dirty && !confirmingDiscard) { confirmingDiscard = true }

    // Ask before dropping unsaved edits.
    fun leave() {
        // Used by the app bar arrow so that it follows the same rule as the system back gesture.
        if (dirty) confirmingDiscard = true else onBack()
    }

    // The Save button passes the current snapshot of every form field to `submit`, together with
    // setters that write `error` and `saving` back into this screen's state.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(editTitleFor(v?.vtype ?: "")) },
                navigationIcon = {
                    IconButton({ leave() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = {
                    if (saving) return@ExtendedFloatingActionButton
                    submit(v, partyLabel, isSales, vm, { error = it }, party, nominal, reference, lines,
                        { saving = it }, date, dueDate, narration, placeOfSupply, roundOff, onSaved, legs)
                },
                icon = { Icon(Icons.Default.Check, null) },
                text = { Text(if (saving) "Saving…" else "Save changes") },
            )
        },
    ) { padding ->
        val mod = Modifier.fillMaxSize().padding(padding)
        // The loading and error views appear only before a voucher exists. Once it has loaded,
        // later reloads keep showing the form, and Retry reloads only the voucher.
        when {
            v == null && loading -> LoadingView(mod)
            v == null && loadError != null -> ErrorView(loadError, mod) { vm.loadVoucher(voucherId) }
            else -> Column(mod.verticalScroll(rememberScrollState()).padding(16.dp)) {
                // Every editable field clears the last error and sets `dirty`. The same pattern
                // repeats on the fields below.
                OutlinedTextField(date, { date = it; error = null; dirty = true }, label = { Text("Date (YYYYMMDD)") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    enabled = !saving, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(12.dp))

                // Stock vouchers show the header fields for party, nominal ledger, place of supply
                // and rounding. Other vouchers show the leg list here instead.
                if (isStock) {
                    FieldLabel("Voucher no.")
                    // The voucher number is shown read-only and is not part of the edit request.
                    Text(v?.number ?: "", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(bottom = 8.dp))
                    OutlinedTextField(
                        value = dueDate, onValueChange = { dueDate = it; error = null; dirty = true },
                        label = { Text("Due date (YYYYMMDD)") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        enabled = !saving, modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(12.dp))
                    EditLedgerField(partyLabel, party?.name) { picker = "party" }
                    val nominalLabel = if (isSales) "Sales ledger" else "Purchase ledger"
                    EditLedgerField(nominalLabel, nominal?.name) { picker = "nominal" }
                    // A blank place of supply is turned into null, so the field shows its "Tap to
                    // choose" placeholder.
                    EditLedgerField("Place of supply (state)", placeOfSupply.takeIf { it.isNotBlank() }) { picker = "place" }

                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        // Round-off is only stored and sent with the request. The totals preview
                        // below does not apply it.
                        Checkbox(roundOff, { roundOff = it; dirty = true }, enabled = !saving)
                        Text("Round off the total to the nearest rupee", style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    Text("Lines", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(4.dp))
                    // Every callback rebuilds `legs` as a new list with one element changed, so
                    // that Compose sees a new value and recomposes.
                    legs.forEachIndexed { i, leg ->
                        EditLegCard(
                            leg = leg, enabled = !saving,
                            onLedger = { legIndex = i; picker = "leg" },
                            onAmount = { amt -> dirty = true; legs = legs.toMutableList().also { m -> m[i] = m[i].copy(amount = amt) } },
                            onSide = { dirty = true; legs = legs.toMutableList().also { m -> m[i] = m[i].copy(side = if (m[i].side == "D") "C" else "D") } },
                            onRemove = { dirty = true; legs = legs.toMutableList().also { m -> m.removeAt(i) } },
                        )
                    }
                    // A new blank leg starts with a ledger id that `EditLegCard` treats as not
                    // chosen, so `submit` drops it unless a ledger and an amount are filled in.
                    Button({ dirty = true; legs = legs + EditLeg() }, enabled = !saving, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.Add, null); Spacer(Modifier.width(4.dp)); Text("Add Line")
                    }
                }

                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = reference, onValueChange = { reference = it; error = null; dirty = true },
                    label = { Text(if (v?.vtype == "PURCHASE") "Supplier bill no. (Reference)" else "Reference") },
                    singleLine = true,
                    enabled = !saving, modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = narration, onValueChange = { narration = it; error = null; dirty = true },
                    label = { Text("Narration") },
                    enabled = !saving, modifier = Modifier.fillMaxWidth(),
                )

                // Validation and save errors from `submit` appear here, below the narration field.
                error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = MaterialTheme.colorScheme.error) }

                if (isStock) {
                    Spacer(Modifier.height(16.dp))
                    HorizontalDivider()

                    Spacer(Modifier.height(8.dp))

                    // Stock lines.
                    if (lines.isEmpty()) {
                        Text(
                            if (v?.vtype == "PURCHASE") "No lines yet. Add the items on this bill." else "No lines yet. Add the items on this invoice.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Lines are addressed by their list index. Removing one shifts the indices of
                    // the lines after it, and the `Line N` numbers in validation errors follow
                    // this order.
                    lines.forEachIndexed { i, li ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                            Column(Modifier.padding(12.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(li.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                                    IconButton({
                                        dirty = true
                                        lines = lines.toMutableList().also { m -> m.removeAt(i) }
                                    }, enabled = !saving) { Icon(Icons.Default.Delete, "Remove") }
                                }
                                // Shows the rate fixed at prefill or when the line was added. It
                                // does not change when the catalogue changes later.
                                Text("GST ${li.gstRate}%", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    EditLineField("Qty", li.qty, Modifier.weight(1f)) { text ->
                                        dirty = true; lines = lines.toMutableList().also { m -> m[i] = m[i].copy(qty = text) }
                                    }
                                    EditLineField("Rate", li.rate, Modifier.weight(1f)) { text ->
                                        dirty = true; lines = lines.toMutableList().also { m -> m[i] = m[i].copy(rate = text) }
                                    }
                                    // The amount field ignores input and only displays `li.amount`
                                    // as a Double string, for example 1500.0.
                                    EditLineField("Amount", li.amount.toString(), Modifier.weight(1f)) { _ -> }
                                }
                                EditLineField("Description", li.desc, Modifier.fillMaxWidth()) { s ->
                                    dirty = true; lines = lines.toMutableList().also { m -> m[i] = m[i].copy(desc = s) }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Opens the item picker. Each choice adds a new line rather than merging with
                    // an existing line for the same item.
                    Button({ picker = "item" }, enabled = !saving, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.Add, null)
                        Spacer(Modifier.width(4.dp))
                        Text("Add item")
                    }

                    Spacer(Modifier.height(20.dp))
                    HorizontalDivider()

                    Spacer(Modifier.height(12.dp))
                    TotalsRow("Taxable", money(preview.first))
                    // The CGST and SGST rows appear only when there is intra-state tax, and the
                    // IGST row only when there is inter-state tax, so zero-tax vouchers show just
                    // Taxable and Payable.
                    if (preview.second.first > 0 || preview.second.second > 0) {
                        TotalsRow("CGST", money(preview.second.first))
                        TotalsRow("SGST", money(preview.second.second))
                    }
                    if (preview.third > 0) TotalsRow("IGST", money(preview.third))
                    Spacer(Modifier.height(6.dp))
                    // Payable is the sum of the rounded parts. For the 1000 at 18% example this is
                    // 1000 + 90 + 90 = 1180.
                    TotalsRow("Payable", money(preview.first + preview.second.first + preview.second.second + preview.third), true)
                }
                // Keeps the content clear of the Save FAB.
                Spacer(Modifier.height(72.dp)) // keep content clear of the Save FAB
            }
        }
    }

    if (picker.isNotEmpty()) {
        // Builds the option list and title for the open picker. The "leg" picker falls through to
        // `else` and offers every loaded ledger, without any group filter.
        val (options, title) = when (picker) {
            "party" -> partyLedgers.map { PickOption(it.id, it.name, it.state.ifBlank { it.gstin }) } to "Choose $partyLabel"
            "nominal" -> nominalLedgers.map { PickOption(it.id, it.name, it.groupName) } to
                "Choose the ${if (isSales) "sales" else "purchase"} ledger"
            "place" -> gstStateOptions(placeOfSupply) to "Place of supply"
            "item" -> items.map {
                // The subtitle shows the item's GST rate and sale rate, so the user can tell
                // similar items apart.
                PickOption(it.id, it.name, "GST ${it.gstRate}%  ·  ${money(it.saleRate)}")
            } to "Add item"
            else -> ledgers.map { PickOption(it.id, it.name, it.groupName) } to "Choose a ledger"
        }
        // The chosen option is read against `picker` as it is when the choice arrives, so that
        // each kind of picker writes only to its own field.
        PickerDialog(title, options, { chosen ->
            dirty = true
            // Party and nominal are looked up again by id in the filtered lists, so an id that is
            // not found there sets the field to null.
            when (picker) {
                "party" -> party = partyLedgers.find { it.id == chosen.id }
                "nominal" -> nominal = nominalLedgers.find { it.id == chosen.id }
                "place" -> placeOfSupply = chosen.label
                "item" -> {
                    // A new line starts at quantity 1 at the item's sale rate, with its GST rate
                    // copied from the catalogue. An unknown id adds nothing.
                    val sel = items.find { it.id == chosen.id }
                    if (sel != null) lines = lines + EditLine(
                        itemId = sel.id, name = sel.name, gstRate = sel.gstRate, qty = "1",
                        rate = numText(sel.saleRate), desc = "",
                    )
                }
                "leg" -> legs = legs.toMutableList().also { m ->
                    m[legIndex] = m[legIndex].copy(ledgerId = chosen.id, ledger = chosen.label)
                }
            }
            // Clearing `picker` closes the dialog. Dismissing the dialog without a choice only
            // closes it and leaves the form unchanged.
            picker = ""; error = null
        }, { picker = "" })
    }

    // Discard leaves the screen through `onBack` without saving. Cancel only hides the dialog and
    // keeps the edits.
    if (confirmingDiscard) {
        ConfirmDialog(
            "Discard changes?",
            "Your edits to this voucher have not been saved and will be lost.",
            "Discard",
            { confirmingDiscard = false; onBack() },
            { confirmingDiscard = false },
        )
    }
}

/**
 * A small muted caption placed above a read-only value, such as the voucher number.
 */
@Composable
internal fun FieldLabel(label: String) {
    Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The text field is read-only and ignores typing, so a value can be changed only through the
 * Change button, which opens the matching picker.
 */
@Composable
internal fun EditLedgerField(label: String, value: String?, onClick: () -> Unit) {
    Column {
        OutlinedTextField(
            value = value.orEmpty(), onValueChange = {}, readOnly = true,
            label = { Text(label) }, placeholder = { Text("Tap to choose") }, modifier = Modifier.fillMaxWidth(),
        )
        TextButton(onClick = onClick) { Text("Change") }
    }
}

/**
 * One accounting leg. All state lives in the caller: the card only reports amount edits, side
 * toggles, ledger picks and removal through the callbacks.
 */
@Composable
internal fun EditLegCard(
    leg: EditLeg,
    enabled: Boolean,
    onLedger: () -> Unit,
    onAmount: (String) -> Unit,
    onSide: () -> Unit,
    onRemove: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null or blank ledger name shows "No ledger chosen".
                Text(leg.ledger?.takeIf { it.isNotBlank() } ?: "No ledger chosen", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                IconButton(onRemove) { Icon(Icons.Default.Delete, "Remove") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    leg.amount, onAmount, label = { Text("Amount") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    enabled = enabled, modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onSide, enabled = enabled) {
                    Text(if (leg.side == "D") "Debit" else "Credit")
                }
            }
            TextButton(onClick = onLedger, enabled = enabled) {
                // A ledger id above zero counts as chosen, the same test `submit` uses to keep a
                // leg.
                Text(if (leg.ledgerId > 0) "Change ledger" else "Choose ledger")
            }
        }
    }
}

/**
 * A single-line text field with a decimal keyboard, used for quantity, rate, amount and
 * description. It has no enabled flag, so these fields stay editable while a save is running.
 */
@Composable
internal fun EditLineField(label: String, value: String, modifier: Modifier = Modifier, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, modifier, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

/**
 * One label and value pair set at opposite ends of the row. `strong` switches both to a larger,
 * higher-contrast style for the Payable total.
 */
@Composable
internal fun TotalsRow(label: String, value: String, strong: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = if (strong) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
            color = if (strong) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = if (strong) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Validates the form for the voucher's type, then calls `editVoucher` with `saving` set. The
 * callback clears `saving` and either reports the error or passes the voucher id to `onSaved`.
 */
private fun submit(
    v: Voucher?,
    partyLabel: String,
    isSales: Boolean,
    model: AppViewModel,
    setError: (String?) -> Unit,
    party: Ledger?,
    nominal: Ledger?,
    reference: String,
    lines: List<EditLine>,
    setSaving: (Boolean) -> Unit,
    date: String,
    dueDate: String,
    narration: String,
    placeOfSupply: String,
    roundOff: Boolean,
    onSaved: (Int) -> Unit,
    legs: List<EditLeg>,
) {
    // The previous error is cleared first, so a failed check shows only its own message.
    setError(null)
    // If the voucher has not loaded yet, tapping Save does nothing.
    val voucher = v ?: return
    if (voucher.vtype in STOCK_TYPES) {
        if (party == null) return setError("Choose a $partyLabel.")
        if (nominal == null) return setError("Choose the ${if (isSales) "sales" else "purchase"} ledger.")
        if (voucher.vtype == "PURCHASE" && reference.isBlank()) return setError("Enter the supplier's bill number (Reference) for this purchase.")
        val badQty = lines.indexOfFirst { (it.qty.toDoubleOrNull() ?: 0.0) <= 0 }
        if (lines.isEmpty()) return setError("Add at least one item line.")
        if (badQty >= 0) return setError("Line ${badQty + 1}: quantity must be above zero.")
        // Set only after every check has passed, so a failed check never leaves the form stuck in
        // the saving state.
        setSaving(true)
        model.editVoucher(
            EditVoucherRequest(
                id = voucher.id, date = date, dueDate = dueDate,
                reference = reference, narration = narration,
                ledgerId = party.id, incomeLedgerId = nominal.id,
                placeOfSupply = placeOfSupply, roundOff = roundOff,
                lines = lines.map { EditVoucherRequest.Line(itemId = it.itemId, qty = it.qty.trim(), rate = it.rate.trim(), desc = it.desc.trim()) },
            ),
        ) { err ->
            setSaving(false)
            // On success the caller gets the same id that was edited, because editing never
            // creates a new voucher.
            if (err == null) onSaved(voucher.id) else setError(err)
        }
    } else {
        // Plain double-entry: only non-zero legs with a ledger; at least one on each side.
        val kept = legs.filter { it.ledgerId > 0 && (it.amount.toDoubleOrNull() ?: 0.0) != 0.0 }
        // For example, legs of D 500 and C with a blank amount keep only the debit leg, so the
        // save fails with this message. Negative amounts are non-zero and are kept.
        if (kept.none { it.side == "D" } || kept.none { it.side == "C" }) return setError("A voucher needs at least one debit and one credit line.")
        // The accounting request carries no party, nominal ledger, due date, place of supply or
        // round-off. Each kept leg is sent with its ledger id, trimmed amount text and side.
        setSaving(true)
        model.editVoucher(
            EditVoucherRequest(
                id = voucher.id, date = date,
                reference = reference, narration = narration,
                lines = kept.map {
                    // The amount goes as trimmed text, and side carries the "D" or "C" side.
                    EditVoucherRequest.Line(ledgerId = it.ledgerId, amount = it.amount.trim(), side = it.side)
                },
            ),
        ) { err ->
            setSaving(false)
            // Same completion handling as the stock branch: `saving` is cleared first, then the id
            // goes to `onSaved`, or the server error is shown.
            if (err == null) onSaved(voucher.id) else setError(err)
        }
    }
}
