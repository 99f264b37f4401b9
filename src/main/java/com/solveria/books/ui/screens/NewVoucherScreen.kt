/*
 * Builds the entry form for a new voucher, whose fields depend on the voucher type: item lines
 * with a GST preview, an amount moved between two ledgers, or debit and credit legs. All form
 * values live in remembered states, and each recomposition folds them into a VoucherDraft
 * snapshot. A debounced effect writes that snapshot to DraftStore once the user has edited
 * something, and the draft is offered back on the next visit. Saving checks the branch for the
 * current type, then calls one of three view-model create methods, all of which report back
 * through one shared callback. A single picker key decides which choice dialog is open and which
 * field the chosen option fills.
 */
package com.solveria.books.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solveria.books.api.CashVoucherRequest
import com.solveria.books.api.CreateVoucherRequest
import com.solveria.books.api.DraftJournalDto
import com.solveria.books.api.DraftLineDto
import com.solveria.books.api.DraftStore
import com.solveria.books.api.JournalLine
import com.solveria.books.api.JournalVoucherRequest
import com.solveria.books.api.Ledger
import com.solveria.books.api.VoucherDraft
import com.solveria.books.print.dmy
import com.solveria.books.ui.AppViewModel
import com.solveria.books.ui.ConfirmDialog
import com.solveria.books.ui.ErrorView
import com.solveria.books.ui.LoadingView
import com.solveria.books.ui.PickOption
import com.solveria.books.ui.PickerDialog
import com.solveria.books.ui.gstStateOptions
import com.solveria.books.ui.money
import com.solveria.books.ui.numText
import java.text.DateFormat
import java.time.LocalDate
import java.util.Date
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Money moves between two ledgers in these; receipts and payments may settle an open invoice.
private val CASH_TYPES = setOf("RECEIPT", "PAYMENT", "CONTRA")

/** SALES and any unlisted type fall through to the sales-invoice title. */
private fun newTitleFor(type: String): String = when (type) {
    "PURCHASE" -> "New purchase bill"
    "RECEIPT" -> "New receipt"
    "PAYMENT" -> "New payment"
    "CONTRA" -> "New contra"
    "JOURNAL" -> "New journal"
    "CREDIT_NOTE" -> "New credit note"
    "DEBIT_NOTE" -> "New debit note"
    else -> "New sales invoice"
}

/**
 * Used both as the field label and, lowercased, inside the save error, e.g. "Choose paid from
 * (cash or bank)." for a payment.
 */
private fun fromLabel(type: String): String = when (type) {
    "RECEIPT" -> "Received from"
    "PAYMENT" -> "Paid from (cash or bank)"
    else -> "From (cash or bank)"
}

/**
 * Mirrors fromLabel; for a payment the party being paid sits on this side, which is why the settle
 * logic reads toLedger for payments.
 */
private fun toLabel(type: String): String = when (type) {
    "RECEIPT" -> "Received into (cash or bank)"
    "PAYMENT" -> "Paid to"
    else -> "To (cash or bank)"
}

/**
 * Enter a new voucher. Stock vouchers (sales, purchase, credit and debit notes) take item lines
 * with a GST preview; receipts, payments and contras move an amount between two ledgers, and a
 * receipt or payment may settle one open invoice; anything else is a journal of debit/credit
 * lines. Unsaved entries are kept as a draft per voucher type and offered again next time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewVoucherScreen(
    model: AppViewModel,
    vtype: String,
    presetPartyId: Int,
    settleInvoiceId: Int,
    onOpenVoucher: (Int) -> Unit,
    onBack: () -> Unit,
) {
    val vm = model
    val context = LocalContext.current
    // Rebuilt only when the context changes, so recompositions reuse one store.
    val drafts = remember(context) { DraftStore(context.applicationContext) }
    val ledgersState by vm.ledgers.collectAsState()
    val itemsState by vm.items.collectAsState()
    val openState by vm.openInvoices.collectAsState()
    // save and the form test isStock before isCash, so a type in both sets would be handled as a
    // stock voucher.
    val isStock = vtype in STOCK_TYPES
    val isSales = vtype in SALES_TYPES
    val isCash = vtype in CASH_TYPES
    // A receipt settles a customer's invoice, a payment a supplier's bill.
    val settles = vtype == "RECEIPT" || vtype == "PAYMENT"

    // ISO form (YYYY-MM-DD), which matches the field label; the text is trimmed and sent as typed,
    // without being parsed here.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var reference by remember { mutableStateOf("") }
    var narration by remember { mutableStateOf("") }
    var placeOfSupply by remember { mutableStateOf("") }
    var roundOff by remember { mutableStateOf(true) }
    var party by remember { mutableStateOf<Ledger?>(null) }
    var nominal by remember { mutableStateOf<Ledger?>(null) }
    // Kept as a MutableState object rather than a delegated var so that DraftLineCard can be
    // handed the state and edit lines in place; amount, invoiceId, invoiceLabel, dirty, error,
    // picker and pendingSettle are held the same way for selectInvoice.
    val lines = remember { mutableStateOf<List<DraftLine>>(emptyList()) }
    var fromLedger by remember { mutableStateOf<Ledger?>(null) }
    var toLedger by remember { mutableStateOf<Ledger?>(null) }
    val amount = remember { mutableStateOf("") }
    val invoiceId = remember { mutableStateOf<Int?>(null) }
    val invoiceLabel = remember { mutableStateOf("") }
    // The invoice the screen was opened to settle, until the party's open invoices list it.
    val pendingSettle = remember { mutableStateOf(settleInvoiceId.coerceAtLeast(0)) }
    // A new journal opens with two blank legs; the second is forced to credit, and the first takes
    // DraftJournal's default side.
    var journal by remember { mutableStateOf(listOf(DraftJournal(), DraftJournal(side = "C"))) }

    // Set by every user edit; it gates draft writes and the back handler, and is cleared only
    // after a successful save.
    val dirty = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // "" | "party" | "nominal" | "place" | "item" | "from" | "to" | "invoice" | "leg"
    val picker = remember { mutableStateOf("") }
    // Which journal leg the "leg" picker fills; each leg's ledger button sets it before it opens
    // the picker.
    var legIndex by remember { mutableStateOf(0) }
    var saving by remember { mutableStateOf(false) }
    // Filled in later by the nextNumber callback; until then the form shows "Given on save".
    var number by remember { mutableStateOf<String?>(null) }
    // While non-null, the restore-draft dialog is shown.
    var draftOffer by remember { mutableStateOf<VoucherDraft?>(null) }
    // Keeps the preset party from being applied again when the ledger list reloads, which would
    // overwrite a party the user picked.
    var presetApplied by remember { mutableStateOf(false) }

    // While ledgers or items are loading these are empty lists, so the filters and pickers below
    // never see null.
    val ledgers = ledgersState.data.orEmpty()
    val items = itemsState.data.orEmpty()
    val partyLabel = if (isSales) "Customer" else "Supplier"
    val partyGroup = if (isSales) "Sundry Debtors" else "Sundry Creditors"
    val nominalGroups = if (isSales) listOf("Sales Accounts", "Direct Incomes") else listOf("Purchase Accounts", "Direct Expenses")
    // The filter reruns only when the ledger list or the group changes.
    val partyLedgers = remember(ledgers, partyGroup) { ledgers.filter { it.groupName == partyGroup } }
    val nominalLedgers = remember(ledgers, nominalGroups) { ledgers.filter { it.groupName in nominalGroups } }
    // The counterparty whose open invoices can be settled: the payer on a receipt, the payee on a
    // payment, and none for other types.
    val settleParty = when (vtype) { "RECEIPT" -> fromLedger; "PAYMENT" -> toLedger; else -> null }

    // Keyed on vtype, so this runs once per voucher type; items are fetched only for stock
    // vouchers, which are the only ones with item lines.
    LaunchedEffect(vtype) {
        vm.loadLedgers()
        if (isStock) vm.loadItems()
        vm.nextNumber(vtype) { number = it }
        // A kept draft is offered only when the screen was not opened for a given party or bill.
        if (presetPartyId <= 0 && settleInvoiceId <= 0) {
            // The read runs off the main thread, and a draft with no content is dropped so that no
            // empty offer appears.
            draftOffer = withContext(Dispatchers.IO) { drafts.read(vtype) }?.takeIf { it.hasContent() }
        }
    }
    // The preset party goes on the party side once the ledgers are in.
    LaunchedEffect(ledgersState.data) {
        // If the preset id is not in the list yet, the early return below leaves presetApplied
        // false, so a later ledger emission can still apply it.
        if (presetApplied || presetPartyId <= 0) return@LaunchedEffect
        val preset = ledgersState.data?.firstOrNull { it.id == presetPartyId } ?: return@LaunchedEffect
        // Contra and journal vouchers ignore the preset party but still mark it applied.
        when (vtype) {
            "RECEIPT" -> fromLedger = preset
            "PAYMENT" -> toLedger = preset
            else -> if (isStock) party = preset
        }
        presetApplied = true
    }
    // Reruns whenever the settling party changes; with no party chosen it asks for party id 0.
    LaunchedEffect(settleParty?.id) {
        if (settles) vm.loadOpenInvoices(settleParty?.id ?: 0, if (vtype == "RECEIPT") "SALES" else "PURCHASE")
    }
    // The bill the screen was opened to settle is chosen once it is listed; like the preset party,
    // that prefill is not an edit of the user's, so it alone does not make a draft.
    LaunchedEffect(openState.data, pendingSettle.value) {
        val inv = openState.data?.firstOrNull { it.id == pendingSettle.value } ?: return@LaunchedEffect
        // The prefill goes through the same selectInvoice path as a manual pick, so the dirty flag
        // is saved here and put back afterwards.
        val wasDirty = dirty.value
        selectInvoice(inv, dirty, invoiceId, invoiceLabel, amount, error, pendingSettle, picker)
        dirty.value = wasDirty
    }

    // What a draft holds; journal lines are kept only for journals, and only those with content.
    val draft = VoucherDraft(
        type = vtype, savedAt = 0L, date = date, narration = narration, reference = reference,
        party = party, nominal = nominal,
        lines = lines.value.map { DraftLineDto(it.itemId, it.name, it.gstRate, it.qty, it.rate, it.disc) },
        fromLedger = fromLedger, toLedger = toLedger, amount = amount.value,
        invoiceId = invoiceId.value ?: 0, invoiceLabel = invoiceLabel.value,
        journal = if (isStock || isCash) emptyList() else journal.filter { it.ledgerId > 0 || it.amount.isNotBlank() }
            .map { DraftJournalDto(it.ledgerId, it.ledger, it.amount, it.side) },
    )
    // The snapshot carries savedAt 0 so that it only changes with content and does not restart the
    // debounce on every recomposition; the real time is stamped only when writing. Nothing is
    // written until the user has edited, so an untouched or prefilled screen leaves no draft.
    fun keepDraft() {
        if (dirty.value) drafts.write(draft.copy(savedAt = System.currentTimeMillis()))
    }
    // Edits are written as the draft shortly after typing stops, and again on leaving.
    LaunchedEffect(draft) {
        // Each change to the snapshot cancels the running effect and starts a new one, so the
        // write happens only after 800 ms without further edits. On first composition dirty is
        // false and nothing is written.
        delay(800)
        withContext(Dispatchers.IO) { keepDraft() }
    }
    // Writes immediately because a pending debounced write is cancelled when the screen leaves
    // composition.
    fun leave() {
        keepDraft()
        onBack()
    }
    // Only intercepts back when there is something to keep; otherwise the default back behaviour
    // applies.
    BackHandler(enabled = dirty.value) { leave() }

    // Overwrites the form with a stored draft; place of supply and round-off are left as they are.
    fun restore(d: VoucherDraft) {
        // A blank stored date keeps today's date instead of clearing the field.
        date = d.date.ifBlank { date }
        narration = d.narration
        reference = d.reference
        party = d.party
        nominal = d.nominal
        lines.value = d.lines.map { DraftLine(it.itemId, it.name, it.gstRate, it.qty, it.rate, it.disc) }
        fromLedger = d.fromLedger
        toLedger = d.toLedger
        amount.value = d.amount
        // The draft stores 0 for "no invoice", which maps back to null here.
        invoiceId.value = d.invoiceId.takeIf { it > 0 }
        invoiceLabel.value = d.invoiceLabel
        // A draft without legs keeps the two starting blank legs rather than leaving the journal
        // empty.
        if (d.journal.isNotEmpty()) journal = d.journal.map { DraftJournal(it.ledgerId, it.ledger, it.amount, it.side) }
        // Marked dirty so the restored entry is kept again if the user leaves without saving.
        dirty.value = true
    }

    // Client-side GST preview, as in the voucher editor: intra-state (company state equals the
    // resolved state) splits the tax into CGST + SGST, else it is IGST.
    val companyState = vm.session.companyState.orEmpty()
    // State order: a purchase uses the supplier's state first; a sale uses the place of supply,
    // then the customer's state, and falls back to the company state, which makes it intra-state.
    val preview = remember(lines.value, party, placeOfSupply, companyState, isSales) {
        val state = when {
            !isSales && !party?.state.isNullOrBlank() -> party?.state.orEmpty()
            placeOfSupply.isNotBlank() -> placeOfSupply
            !party?.state.isNullOrBlank() -> party?.state.orEmpty()
            else -> companyState
        }
        // A blank resolved state counts as intra-state; the comparison ignores case.
        val intra = state.isBlank() || state.equals(companyState, ignoreCase = true)
        val taxable = lines.value.sumOf { it.amount }
        // Example: one line worth 1000 at 18% gives tax 180; intra-state this shows CGST 90 and
        // SGST 90, inter-state IGST 180.
        val tax = lines.value.sumOf { it.amount * it.gstRate / 100 }
        // Rounds to two decimals, e.g. 90.456 becomes 90.46; the rounding comes from
        // kotlin.math.round.
        val round2 = { x: Double -> round(x * 100) / 100 }
        // taxable, CGST (= SGST), IGST
        if (intra) Triple(round2(taxable), round2(tax / 2), 0.0) else Triple(round2(taxable), 0.0, round2(tax))
    }

    // Shared by all three save paths and always re-enables Save. On success dirty is cleared first
    // so that a pending debounced write skips, then the stored draft is removed and the new
    // voucher opened. A missing id with no message gets a generic error.
    val done: (Int?, String?) -> Unit = { id, err ->
        saving = false
        if (id != null && err == null) {
            dirty.value = false
            drafts.clear(vtype)
            onOpenVoucher(id)
        } else {
            error.value = err ?: "That could not be saved."
        }
    }

    fun save() {
        // Stops a second tap from sending a duplicate request while one is in flight.
        if (saving) return
        error.value = null
        // fail returns Unit, so "return fail(...)" shows the message and leaves save in one step.
        val fail = { msg: String -> error.value = msg }
        when {
            isStock -> {
                val p = party ?: return fail("Choose a $partyLabel.")
                val n = nominal ?: return fail("Choose the ${if (isSales) "sales" else "purchase"} ledger.")
                // Only purchases require a reference, because it carries the supplier's bill
                // number.
                if (vtype == "PURCHASE" && reference.isBlank()) return fail("Enter the supplier's bill number (Reference) for this purchase.")
                if (lines.value.isEmpty()) return fail("Add at least one item line.")
                val badQty = lines.value.indexOfFirst { (it.qty.toDoubleOrNull() ?: 0.0) <= 0 }
                if (badQty >= 0) return fail("Line ${badQty + 1}: quantity must be above zero.")
                saving = true
                vm.createVoucher(
                    CreateVoucherRequest(
                        type = vtype, ledgerId = p.id, incomeLedgerId = n.id, date = date.trim(),
                        reference = reference.trim(), placeOfSupply = placeOfSupply, roundOff = roundOff,
                        narration = narration.trim(),
                        lines = lines.value.map {
                            // Quantities and rates are sent as trimmed text, and a blank discount
                            // is sent as "0".
                            CreateVoucherRequest.Line(it.itemId, it.qty.trim(), it.rate.trim(), it.disc.trim().ifEmpty { "0" })
                        },
                    ),
                    done,
                )
            }
            isCash -> {
                val from = fromLedger ?: return fail("Choose ${fromLabel(vtype).lowercase()}.")
                val to = toLedger ?: return fail("Choose ${toLabel(vtype).lowercase()}.")
                // A blank or non-numeric amount is treated as 0 and rejected; an invoice is
                // optional and is sent as 0 when none is chosen.
                if ((amount.value.toDoubleOrNull() ?: 0.0) <= 0) return fail("Enter an amount above zero.")
                saving = true
                vm.createCashVoucher(
                    CashVoucherRequest(
                        type = vtype, fromId = from.id, toId = to.id, amount = amount.value.trim(), date = date.trim(),
                        reference = reference.trim(), narration = narration.trim(), invoiceId = invoiceId.value ?: 0,
                    ),
                    done,
                )
            }
            else -> {
                // Plain double-entry: only non-zero legs with a ledger; at least one on each side.
                val kept = journal.filter { it.ledgerId > 0 && (it.amount.toDoubleOrNull() ?: 0.0) != 0.0 }
                // Example: two debit legs and no credit leg are rejected, even when both have
                // ledgers and amounts.
                if (kept.none { it.side == "D" } || kept.none { it.side == "C" }) return fail("A voucher needs at least one debit and one credit line.")
                saving = true
                vm.createJournalVoucher(
                    JournalVoucherRequest(
                        type = vtype, date = date.trim(), reference = reference.trim(), narration = narration.trim(),
                        lines = kept.map { JournalLine(it.ledgerId, it.amount.trim(), it.side) },
                    ),
                    done,
                )
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(newTitleFor(vtype)) },
                navigationIcon = { IconButton({ leave() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { save() },
                icon = { Icon(Icons.Default.Check, null) },
                text = { Text(if (saving) "Saving…" else "Save") },
            )
        },
    ) { padding ->
        val mod = Modifier.fillMaxSize().padding(padding)
        // The error view appears only while no ledger data exists; once data has loaded, a later
        // error still leaves the form showing.
        when {
            ledgersState.data == null && ledgersState.error != null ->
                ErrorView(ledgersState.error ?: "", mod) { vm.loadLedgers(true) }
            ledgersState.data == null -> LoadingView(mod)
            else -> Column(mod.verticalScroll(rememberScrollState()).padding(16.dp)) {
                FieldLabel("Voucher no.")
                Text(number ?: "Given on save", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(bottom = 8.dp))
                // Every edit here, as in the other text fields, clears the last save error and
                // marks the form dirty.
                OutlinedTextField(
                    date, { date = it; error.value = null; dirty.value = true }, label = { Text("Date (YYYY-MM-DD)") },
                    singleLine = true, enabled = !saving, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))

                when {
                    isStock -> {
                        EditLedgerField(partyLabel, party?.name) { picker.value = "party" }
                        EditLedgerField(if (isSales) "Sales ledger" else "Purchase ledger", nominal?.name) { picker.value = "nominal" }
                        // A blank place of supply is passed as null so the field shows as unset.
                        EditLedgerField("Place of supply (state)", placeOfSupply.takeIf { it.isNotBlank() }) { picker.value = "place" }
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Checkbox(roundOff, { roundOff = it; dirty.value = true }, enabled = !saving)
                            Text("Round off the total to the nearest rupee", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    isCash -> {
                        EditLedgerField(fromLabel(vtype), fromLedger?.name) { picker.value = "from" }
                        EditLedgerField(toLabel(vtype), toLedger?.name) { picker.value = "to" }
                        OutlinedTextField(
                            amount.value, { amount.value = it; error.value = null; dirty.value = true }, label = { Text("Amount") },
                            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            enabled = !saving, modifier = Modifier.fillMaxWidth(),
                        )
                        if (settles) {
                            Spacer(Modifier.height(12.dp))
                            FieldLabel(if (vtype == "PAYMENT") "Against bill" else "Against invoice")
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    invoiceLabel.value.ifBlank { "None (on account)" },
                                    Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge,
                                )
                                if (invoiceId.value != null) {
                                    // Clearing the invoice leaves the amount as it is; the voucher
                                    // is then saved on account.
                                    IconButton({ dirty.value = true; invoiceId.value = null; invoiceLabel.value = "" }, enabled = !saving) {
                                        ClearInvoiceIcon(vtype)
                                    }
                                }
                                // Open invoices are loaded for the settling party, so choosing one
                                // is disabled until that party is set.
                                TextButton({ picker.value = "invoice" }, enabled = !saving && settleParty != null) { Text("Choose") }
                            }
                        }
                    }
                    else -> {
                        Text("Lines", style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(4.dp))
                        // Each change copies the leg list and replaces it, so the state change
                        // recomposes the screen and alters the draft snapshot; the index i is
                        // captured per card.
                        journal.forEachIndexed { i, leg ->
                            EditLegCard(
                                leg = EditLeg(leg.ledgerId, leg.ledger, leg.amount, leg.side), enabled = !saving,
                                onLedger = { legIndex = i; picker.value = "leg" },
                                onAmount = { amt -> dirty.value = true; journal = journal.toMutableList().also { m -> m[i] = m[i].copy(amount = amt) } },
                                onSide = { dirty.value = true; journal = journal.toMutableList().also { m -> m[i] = m[i].copy(side = if (m[i].side == "D") "C" else "D") } },
                                onRemove = { dirty.value = true; journal = journal.toMutableList().also { m -> m.removeAt(i) } },
                            )
                        }
                        Button({ dirty.value = true; journal = journal + DraftJournal() }, enabled = !saving, modifier = Modifier.fillMaxWidth()) {
                            Icon(Icons.Default.Add, null); Spacer(Modifier.width(4.dp)); Text("Add Line")
                        }
                        Spacer(Modifier.height(8.dp))
                        // Any side other than "D" counts as credit, and an amount that does not
                        // parse counts as 0.
                        val dr = journal.filter { it.side == "D" }.sumOf { it.amount.toDoubleOrNull() ?: 0.0 }
                        val cr = journal.filter { it.side != "D" }.sumOf { it.amount.toDoubleOrNull() ?: 0.0 }
                        TotalsRow("Debit", money(dr))
                        TotalsRow("Credit", money(cr))
                        // A tolerance of half a paisa absorbs floating-point error; debits of 100
                        // against credits of 100.004 show no warning.
                        if (abs(dr - cr) >= 0.005) {
                            Text("Debits and credits differ by ${money(abs(dr - cr))}.", color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = reference, onValueChange = { reference = it; error.value = null; dirty.value = true },
                    label = { Text(if (vtype == "PURCHASE") "Supplier bill no. (Reference)" else "Reference") },
                    singleLine = true, enabled = !saving, modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = narration, onValueChange = { narration = it; error.value = null; dirty.value = true },
                    label = { Text("Narration") }, enabled = !saving, modifier = Modifier.fillMaxWidth(),
                )

                error.value?.let { Spacer(Modifier.height(12.dp)); Text(it, color = MaterialTheme.colorScheme.error) }

                if (isStock) {
                    Spacer(Modifier.height(16.dp))
                    HorizontalDivider()
                    Spacer(Modifier.height(8.dp))
                    if (lines.value.isEmpty()) {
                        Text(
                            if (vtype == "PURCHASE") "No lines yet. Add the items on this bill." else "No lines yet. Add the items on this invoice.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Each card gets the shared lines state and the dirty flag so it can edit or
                    // remove its own line.
                    lines.value.forEachIndexed { i, line ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) { DraftLineCard(line, i, dirty, lines) }
                    }
                    Spacer(Modifier.height(8.dp))
                    Button({ picker.value = "item" }, enabled = !saving, modifier = Modifier.fillMaxWidth()) {
                        Icon(Icons.Default.Add, null); Spacer(Modifier.width(4.dp)); Text("Add item")
                    }
                    Spacer(Modifier.height(20.dp))
                    HorizontalDivider()
                    Spacer(Modifier.height(12.dp))
                    val (taxable, half, igst) = preview
                    TotalsRow("Taxable", money(taxable))
                    // half is positive only for an intra-state preview with tax; IGST is shown
                    // only for an inter-state one.
                    if (half > 0) {
                        TotalsRow("CGST", money(half))
                        TotalsRow("SGST", money(half))
                    }
                    if (igst > 0) TotalsRow("IGST", money(igst))
                    Spacer(Modifier.height(6.dp))
                    // Payable adds both halves back, e.g. 1000 + 90 × 2 = 1180; the round-off
                    // checkbox does not change this preview.
                    TotalsRow("Payable", money(taxable + half * 2 + igst), true)
                }
                Spacer(Modifier.height(72.dp)) // keep content clear of the Save FAB
            }
        }
    }

    // One dialog serves every picker; the key picks its options and title, and "from", "to" and
    // "leg" fall through to the full ledger list.
    if (picker.value.isNotEmpty()) {
        val (options, title) = when (picker.value) {
            "party" -> partyLedgers.map { PickOption(it.id, it.name, it.state.ifBlank { it.gstin }) } to "Choose $partyLabel"
            "nominal" -> nominalLedgers.map { PickOption(it.id, it.name, it.groupName) } to
                "Choose the ${if (isSales) "sales" else "purchase"} ledger"
            "place" -> gstStateOptions(placeOfSupply) to "Place of supply"
            "item" -> items.map { PickOption(it.id, it.name, "GST ${it.gstRate}%  ·  ${money(it.saleRate)}") } to "Add item"
            "invoice" -> openState.data.orEmpty().map {
                // An invoice with a blank number is listed as "#" followed by its id.
                PickOption(it.id, it.number.ifBlank { "#${it.id}" }, "${dmy(it.date)}  ·  balance ${money(it.balance)}")
            } to if (vtype == "PAYMENT") "Choose a bill" else "Choose an invoice"
            else -> ledgers.map { PickOption(it.id, it.name, it.groupName) } to "Choose a ledger"
        }
        // The first lambda handles a choice and the second a dismissal; both end with the picker
        // key cleared.
        PickerDialog(title, options, { chosen ->
            dirty.value = true
            when (picker.value) {
                "party" -> party = partyLedgers.find { it.id == chosen.id }
                "nominal" -> nominal = nominalLedgers.find { it.id == chosen.id }
                "place" -> placeOfSupply = chosen.label
                // A new line starts at qty 1 with the item's sale rate.
                "item" -> items.find { it.id == chosen.id }?.let { sel ->
                    lines.value = lines.value + DraftLine(sel.id, sel.name, sel.gstRate, "1", numText(sel.saleRate), "")
                }
                "from", "to" -> {
                    val chosenLedger = ledgers.find { it.id == chosen.id }
                    // A bill chosen for the previous party no longer applies once the party changes.
                    if (settles && (picker.value == "from") == (vtype == "RECEIPT")) {
                        invoiceId.value = null; invoiceLabel.value = ""; pendingSettle.value = 0
                    }
                    if (picker.value == "from") fromLedger = chosenLedger else toLedger = chosenLedger
                }
                "invoice" -> openState.data?.find { it.id == chosen.id }?.let {
                    selectInvoice(it, dirty, invoiceId, invoiceLabel, amount, error, pendingSettle, picker)
                }
                "leg" -> journal = journal.toMutableList().also { m ->
                    m[legIndex] = m[legIndex].copy(ledgerId = chosen.id, ledger = chosen.label)
                }
            }
            // The key is cleared after the when block because each branch above still reads it to
            // decide what to fill.
            picker.value = ""; error.value = null
        }, { picker.value = "" })
    }

    // The saved time is shown in the device locale, with a medium date and a short time.
    draftOffer?.let { d ->
        ConfirmDialog(
            "Restore your draft?",
            "An unsaved entry from ${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(d.savedAt))} " +
                "was kept on this device. Pick up where you left off?",
            "Restore",
            { restore(d); draftOffer = null },
            { draftOffer = null },
        )
    }
}
