// Stands in for the Solveria Books server's voucher posting: GST split, ledger postings, stock
// movement and numbering of the replacement server. Books*.kt post with it; Reports*.kt read what it
// leaves on each VoucherRec (lines = the postings, items = the stock moved, settlements).
package com.solveria.books.server

import com.solveria.books.api.AccountingLine
import com.solveria.books.api.InventoryLine
import com.solveria.books.api.Ledger
import com.solveria.books.api.Party
import com.solveria.books.api.Settlement
import com.solveria.books.api.StockItem
import com.solveria.books.api.Voucher
import com.solveria.books.api.VoucherRow
import java.time.LocalDate
import kotlin.math.round

/** Types that carry item lines, GST and a party. */
val INVOICE_TYPES = setOf("SALES", "PURCHASE", "CREDIT_NOTE", "DEBIT_NOTE")

/** SALES and CREDIT_NOTE post to the sales ledger and output taxes; PURCHASE and DEBIT_NOTE to purchase and input taxes. */
fun isSalesSide(type: String) = type == "SALES" || type == "CREDIT_NOTE"

/** SALES and DEBIT_NOTE debit the party; PURCHASE and CREDIT_NOTE credit it. */
fun partyIsDebited(type: String) = type == "SALES" || type == "DEBIT_NOTE"

/** To paise, exact halves to even, as the app's GST preview rounds. */
fun paise(x: Double): Double = round(x * 100) / 100

/** An item line's amount: qty × rate less a discount of disc percent. */
fun lineAmount(qty: Double, rate: Double, disc: Double) = paise(qty * rate * (1 - disc / 100))

/** An invoice's taxable value and its GST heads. */
class GstSplit(val taxable: Double, val cgst: Double, val sgst: Double, val igst: Double, val roundOff: Double = 0.0) {
    val tax get() = paise(cgst + sgst + igst)
    /** Taxable + tax, before rounding off. */
    val value get() = paise(taxable + tax)
    /** What the party is charged: value plus the round-off. */
    val total get() = paise(value + roundOff)
}

/** GST of item lines at each line's rate: halved into CGST and SGST within the state, else IGST; totals rounded once. */
fun gstOf(lines: List<InvLine>, intra: Boolean): GstSplit {
    val taxable = lines.sumOf { it.amount }
    val tax = lines.sumOf { it.amount * it.gstRate / 100 }
    return if (intra) GstSplit(paise(taxable), paise(tax / 2), paise(tax / 2), 0.0)
    else GstSplit(paise(taxable), 0.0, 0.0, paise(tax))
}

/** A ledger's state, or the one its GSTIN names. */
fun LedgerRec.stateOrGstin() = state.trim().ifEmpty { stateOfGstin(gstin) }

/**
 * The state that decides the tax: for purchases and debit notes the supplier's state first; then the
 * place of supply, the party's state and last the company's own (as the app's preview does).
 */
fun CompanyRec.supplyState(type: String, party: LedgerRec?, placeOfSupply: String): String {
    val partyState = party?.stateOrGstin().orEmpty()
    return when {
        !isSalesSide(type) && partyState.isNotEmpty() -> partyState
        placeOfSupply.isNotBlank() -> placeOfSupply.trim()
        partyState.isNotEmpty() -> partyState
        else -> state
    }
}

/** Within the company's state (or no state known): CGST + SGST; otherwise IGST. */
fun CompanyRec.isIntraState(type: String, party: LedgerRec?, placeOfSupply: String): Boolean {
    val s = supplyState(type, party, placeOfSupply)
    return s.isBlank() || s.equals(state.trim(), ignoreCase = true)
}

/** A ledger of the standard chart by name, made under [group] when the company has none. */
fun Store.standardLedger(co: CompanyRec, name: String, group: String): LedgerRec =
    co.ledgerNamed(name) ?: LedgerRec(nextId(), name, co.groupNamed(group)?.id ?: 0).also { co.ledgers += it }

/** "Output CGST", "Input IGST", ... for the type's side. */
fun taxLedgerName(type: String, head: String) = (if (isSalesSide(type)) "Output " else "Input ") + head

/** The default Sales or Purchase ledger of the type's side. */
fun Store.defaultNominal(co: CompanyRec, type: String): LedgerRec =
    if (isSalesSide(type)) standardLedger(co, "Sales", "Sales Accounts") else standardLedger(co, "Purchase", "Purchase Accounts")

/** Adds a voucher of [type] numbered from the type's series. */
fun Store.newVoucher(co: CompanyRec, type: String, date: LocalDate): VoucherRec =
    VoucherRec(nextId(), type, co.nextNumber(type), date).also { co.vouchers += it }

/**
 * (Re)builds an invoice's postings from its party, nominal ledger and item lines (each line's
 * amount and gstRate set): party for the total, the sales/purchase ledger for the taxable value,
 * CGST + SGST or IGST, and Round Off for the difference to the rupee when roundOff is set.
 * SALES and DEBIT_NOTE debit the party and credit the rest; PURCHASE and CREDIT_NOTE the reverse.
 * Stock moves with the item lines themselves (see stockSign).
 */
fun Store.postInvoice(co: CompanyRec, v: VoucherRec) {
    val party = co.ledgerOf(v.partyId)
    val split = gstOf(v.items, co.isIntraState(v.type, party, v.placeOfSupply))
    val value = split.value
    val total = if (v.roundOff) Math.round(value).toDouble() else value
    val partyDr = partyIsDebited(v.type)
    v.lines.clear()
    fun post(ledgerId: Int, amount: Double, dr: Boolean) {
        val a = paise(amount)
        if (a > 0) v.lines += AcLine(ledgerId, a, dr) else if (a < 0) v.lines += AcLine(ledgerId, -a, !dr)
    }
    post(party.id, total, partyDr)
    post(v.incomeLedgerId, split.taxable, !partyDr)
    post(standardLedger(co, taxLedgerName(v.type, "CGST"), "Duties & Taxes").id, split.cgst, !partyDr)
    post(standardLedger(co, taxLedgerName(v.type, "SGST"), "Duties & Taxes").id, split.sgst, !partyDr)
    post(standardLedger(co, taxLedgerName(v.type, "IGST"), "Duties & Taxes").id, split.igst, !partyDr)
    post(standardLedger(co, "Round Off", "Indirect Expenses").id, total - value, !partyDr)
}

/** An invoice's GST as posted: taxable from its item lines, each head from its tax ledger lines, round-off signed as charged to the party. */
fun CompanyRec.taxSplit(v: VoucherRec): GstSplit {
    fun head(h: String) = paise(v.lines.filter { ledger(it.ledgerId)?.name == taxLedgerName(v.type, h) }.sumOf { it.amount })
    val partyDr = partyIsDebited(v.type)
    val round = v.lines.filter { ledger(it.ledgerId)?.name == "Round Off" }.sumOf { if (it.dr != partyDr) it.amount else -it.amount }
    return GstSplit(paise(v.items.sumOf { it.amount }), head("CGST"), head("SGST"), head("IGST"), paise(round))
}

/**
 * Postings from legs (ledger, amount text, side "D"/"C"): refused unless every ledger exists, there
 * is at least one debit and one credit, and debits equal credits. Zero legs are dropped.
 */
fun CompanyRec.balancedLegs(legs: List<Triple<Int, String, String>>): List<AcLine> {
    val lines = legs.mapNotNull { (ledgerId, amount, side) ->
        val a = paise(num(amount, "amount"))
        if (a == 0.0) return@mapNotNull null
        if (a < 0) bad("Amounts must be above zero.")
        ledgerOf(ledgerId)
        AcLine(ledgerId, a, !side.trim().startsWith("C", ignoreCase = true))
    }
    if (lines.none { it.dr } || lines.none { !it.dr }) bad("A voucher needs at least one debit and one credit line.")
    val dr = paise(lines.filter { it.dr }.sumOf { it.amount })
    val cr = paise(lines.filter { !it.dr }.sumOf { it.amount })
    if (dr != cr) bad("Debits (${"%.2f".format(dr)}) and credits (${"%.2f".format(cr)}) must be equal.")
    return lines
}

/** Vouchers that post to the ledger, name it as party or nominal, or quotations made out to it. */
fun CompanyRec.usesOfLedger(id: Int): Int =
    vouchers.count { v -> v.partyId == id || v.incomeLedgerId == id || v.lines.any { it.ledgerId == id } } +
        quotations.count { it.partyId == id }

fun CompanyRec.usesOfItem(id: Int): Int =
    vouchers.count { v -> v.items.any { it.itemId == id } } + quotations.count { q -> q.lines.any { it.itemId == id } }

// ---------- DTOs ----------

fun CompanyRec.ledgerDto(l: LedgerRec) = Ledger(
    l.id, l.name, groupOf(l)?.name.orEmpty(), l.gstin, l.state, l.phone, l.email, l.address,
    l.openingBal, if (l.openingDr) 1 else 0, l.groupId, l.creditDays, natureOf(l),
)

fun CompanyRec.itemDto(i: ItemRec) = StockItem(
    i.id, i.name, i.hsn, i.gstRate, i.saleRate, i.unitId, unit(i.unitId)?.symbol.orEmpty(), i.stockGroupId,
    i.opQty, i.opRate, i.reorder,
)

/** The voucher's party: its party ledger, else the first ledger it debits. */
fun CompanyRec.partyName(v: VoucherRec): String =
    ledger(v.partyId)?.name ?: v.lines.firstOrNull { it.dr }?.let { ledger(it.ledgerId)?.name }.orEmpty()

/** The other ledgers of the voucher, by name. */
fun CompanyRec.againstNames(v: VoucherRec): String {
    val partyId = ledger(v.partyId)?.id ?: v.lines.firstOrNull { it.dr }?.ledgerId
    return v.lines.map { it.ledgerId }.filter { it != partyId }.distinct().mapNotNull { ledger(it)?.name }.joinToString(", ")
}

fun CompanyRec.voucherRow(v: VoucherRec) =
    VoucherRow(v.id, v.type, v.number, iso(v.date), partyName(v), v.narration, againstNames(v), paise(v.dr()), paise(v.cr()))

fun CompanyRec.settlementOf(v: VoucherRec): Settlement? =
    if (v.type in INVOICE_TYPES) invoiceTotal(v).let { t -> paidOn(v.id).let { p -> Settlement(t, p, money(t - p)) } } else null

fun CompanyRec.voucherDto(v: VoucherRec): Voucher {
    val party = ledger(v.partyId)
    return Voucher(
        id = v.id, vtype = v.type, number = v.number, date = iso(v.date), dueDate = iso(v.dueDate),
        ledgerId = v.partyId, incomeLedgerId = v.incomeLedgerId, roundOff = v.roundOff,
        party = partyName(v),
        partyDetails = party?.let { Party(it.name, it.gstin, it.stateOrGstin(), it.address, it.phone, it.email) },
        narration = v.narration, reference = v.reference, placeOfSupply = v.placeOfSupply,
        against = againstNames(v), settlement = settlementOf(v),
        accounting = v.lines.map { AccountingLine(it.ledgerId, ledger(it.ledgerId)?.name.orEmpty(), it.amount, if (it.dr) "D" else "C") },
        inventory = v.items.map {
            InventoryLine(
                it.itemId, item(it.itemId)?.name.orEmpty(), it.qty, it.rate, it.amount, it.desc,
                if (it.qty != 0.0) round(it.amount / it.qty * 10000) / 10000 else it.rate,
            )
        },
        invoiceUrl = if (v.type in INVOICE_TYPES) "print.php?view=invoice&id=${v.id}" else "",
        printUrl = "print.php?view=voucher&id=${v.id}",
    )
}
