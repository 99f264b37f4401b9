// Stands in for the Solveria Books server's voucher API (create, edit, delete and read vouchers,
// day book, registers, open invoices, number preview): handlers of the replacement server,
// registered through installBooks(); posting itself is in BooksPosting.kt.
package com.solveria.books.server

import com.solveria.books.api.CashVoucherRequest
import com.solveria.books.api.CreateVoucherRequest
import com.solveria.books.api.CreatedVoucher
import com.solveria.books.api.DayBookResponse
import com.solveria.books.api.EditVoucherRequest
import com.solveria.books.api.JournalVoucherRequest
import com.solveria.books.api.NextNumber
import com.solveria.books.api.OpenInvoice
import com.solveria.books.api.OpenInvoicesResponse
import com.solveria.books.api.RegisterResponse
import com.solveria.books.api.RegisterRow
import com.solveria.books.api.VoucherDeleted
import com.solveria.books.api.VoucherList
import java.time.LocalDate

/** One item line as the app sends it; numbers are text. */
class ItemInput(val itemId: Int, val qty: String, val rate: String, val disc: String = "0", val desc: String = "")

/**
 * Creates (when [existing] is null, numbered from the type's series) or re-posts an invoice of
 * SALES, PURCHASE, CREDIT_NOTE or DEBIT_NOTE: each line qty × rate less disc percent at its item's
 * GST rate; due date = date + the party's credit days unless given. Everything is checked before a
 * number is used.
 */
fun Store.saveInvoice(
    co: CompanyRec, existing: VoucherRec?, type: String, partyId: Int, nominalId: Int, date: LocalDate,
    dueDate: LocalDate?, reference: String, narration: String, placeOfSupply: String, roundOff: Boolean,
    lines: List<ItemInput>,
): VoucherRec {
    if (type !in INVOICE_TYPES) bad("Unknown voucher type: $type")
    if (partyId <= 0) bad("Choose a ${if (isSalesSide(type)) "customer" else "supplier"}.")
    val party = co.ledgerOf(partyId)
    if (type == "PURCHASE" && reference.isBlank()) bad("Enter the supplier's bill number (Reference) for this purchase.")
    if (lines.isEmpty()) bad("Add at least one item line.")
    val items = lines.mapIndexed { i, l ->
        val item = co.item(l.itemId) ?: bad("Line ${i + 1}: choose an item.")
        val qty = num(l.qty, "quantity")
        val rate = num(l.rate, "rate")
        val disc = num(l.disc, "discount")
        if (qty <= 0) bad("Line ${i + 1}: quantity must be above zero.")
        if (rate < 0) bad("Line ${i + 1}: the rate can't be below zero.")
        if (disc < 0 || disc > 100) bad("Line ${i + 1}: the discount is a percent from 0 to 100.")
        InvLine(item.id, qty, rate, disc, lineAmount(qty, rate, disc), item.gstRate, l.desc.trim())
    }
    val nominal = if (nominalId > 0) co.ledgerOf(nominalId) else defaultNominal(co, type)
    val v = existing ?: newVoucher(co, type, date)
    v.date = date
    v.dueDate = dueDate ?: date.plusDays(party.creditDays.toLong())
    v.partyId = party.id
    v.incomeLedgerId = nominal.id
    v.reference = reference.trim()
    v.narration = narration.trim()
    v.placeOfSupply = placeOfSupply.trim()
    v.roundOff = roundOff
    v.items.clear()
    v.items += items
    postInvoice(co, v)
    return v
}

private val BOOKS_CASH_TYPES = setOf("RECEIPT", "PAYMENT", "CONTRA")

private fun VoucherRec.created() = CreatedVoucher(id, number, type)

private fun CompanyRec.booksInPeriod(from: LocalDate, to: LocalDate) =
    vouchers.filter { !it.date.isBefore(from) && !it.date.isAfter(to) }.sortedWith(compareBy({ it.date }, { it.id }))

internal fun BooksServer.installBooksVouchers() {
    api("createVoucher") {
        booksWriter()
        val r = body<CreateVoucherRequest>()
        val co = company
        store.saveInvoice(
            co, null, r.type.trim().uppercase(), r.ledgerId, r.incomeLedgerId, parseDate(r.date), null,
            r.reference, r.narration, r.placeOfSupply, r.roundOff,
            r.lines.map { ItemInput(it.itemId, it.qty, it.rate, it.disc, it.desc) },
        ).created()
    }

    api("createCashVoucher") {
        booksWriter()
        val r = body<CashVoucherRequest>()
        val co = company
        val type = r.type.trim().uppercase()
        if (type !in BOOKS_CASH_TYPES) bad("Unknown voucher type: ${r.type}")
        if (r.fromId <= 0 || r.toId <= 0) bad("Choose both ledgers.")
        if (r.fromId == r.toId) bad("Choose two different ledgers.")
        val from = co.ledgerOf(r.fromId)
        val to = co.ledgerOf(r.toId)
        val amount = paise(num(r.amount, "amount"))
        if (amount <= 0) bad("Enter an amount above zero.")
        val date = parseDate(r.date)
        var settle: SettleRec? = null
        if (r.invoiceId > 0) {
            val inv = co.voucherOf(r.invoiceId)
            if (inv.type !in INVOICE_TYPES) bad("${inv.number} is not an invoice.")
            if (inv.partyId != from.id && inv.partyId != to.id) bad("${inv.number} belongs to another party.")
            val due = co.dueOn(inv)
            if (due <= 0) bad("${inv.number} is already settled.")
            settle = SettleRec(inv.id, minOf(amount, due))
        }
        val v = store.newVoucher(co, type, date)
        v.partyId = when (type) { "RECEIPT" -> from.id; "PAYMENT" -> to.id; else -> 0 }
        v.reference = r.reference.trim()
        v.narration = r.narration.trim()
        v.lines += AcLine(to.id, amount, true)
        v.lines += AcLine(from.id, amount, false)
        settle?.let { v.settlements += it }
        v.created()
    }

    api("createJournalVoucher") {
        booksWriter()
        val r = body<JournalVoucherRequest>()
        val co = company
        val type = r.type.trim().uppercase().ifEmpty { "JOURNAL" }
        if (type !in VOUCHER_TYPES || type in INVOICE_TYPES || type == "QUOTATION") bad("Unknown voucher type: ${r.type}")
        val lines = co.balancedLegs(r.lines.map { Triple(it.ledgerId, it.amount, it.side) })
        val v = store.newVoucher(co, type, parseDate(r.date))
        v.reference = r.reference.trim()
        v.narration = r.narration.trim()
        v.lines += lines
        v.created()
    }

    api("editVoucher") {
        booksWriter()
        val r = body<EditVoucherRequest>()
        val co = company
        val v = co.voucherOf(r.id)
        val date = parseDate(r.date, v.date)
        if (v.type in INVOICE_TYPES) {
            store.saveInvoice(
                co, v, v.type, r.ledgerId.takeIf { it > 0 } ?: v.partyId, r.incomeLedgerId.takeIf { it > 0 } ?: v.incomeLedgerId,
                date, r.dueDate.takeIf { it.isNotBlank() }?.let { parseDate(it) }, r.reference, r.narration,
                r.placeOfSupply, r.roundOff, r.lines.map { ItemInput(it.itemId, it.qty, it.rate, "0", it.desc) },
            )
        } else {
            val lines = co.balancedLegs(r.lines.map { Triple(it.ledgerId, it.amount, it.side) })
            v.date = date
            v.reference = r.reference.trim()
            v.narration = r.narration.trim()
            v.lines.clear()
            v.lines += lines
            if (v.lines.none { it.ledgerId == v.partyId }) v.partyId = 0
            // What it settled can't exceed what it now carries.
            val total = paise(v.dr())
            v.settlements.forEach { it.amount = minOf(it.amount, total) }
        }
        v.created()
    }

    api("deleteVoucher") {
        booksWriter()
        val co = company
        val v = co.voucherOf(intParam("id"))
        co.vouchers -= v
        // Receipts and payments set against it go back on account; links and references to it go.
        co.vouchers.forEach { o -> o.settlements.removeAll { it.invoiceId == v.id } }
        co.shares.filter { it.voucherId == v.id }.forEach { it.revoked = true }
        co.quotations.filter { it.convertedTo == v.id }.forEach { it.convertedTo = 0 }
        co.payroll.booked.values.forEach { byStaff -> byStaff.entries.removeAll { it.value == v.id } }
        VoucherDeleted(v.id, true)
    }

    api("voucher") {
        val co = company
        co.voucherDto(co.voucherOf(intParam("id")))
    }

    api("voucherList") {
        val co = company
        val (from, to) = co.period(param("from"), param("to"))
        val type = param("type").trim().uppercase().takeUnless { it == "ALL" }.orEmpty()
        val status = param("status").trim().lowercase().ifEmpty { "all" }
        if (status !in setOf("all", "paid", "unpaid")) bad("Unknown status: $status")
        val rows = co.booksInPeriod(from, to)
            .filter { type.isEmpty() || it.type == type }
            .filter { v ->
                when (status) {
                    "paid" -> v.type in INVOICE_TYPES && co.dueOn(v) <= 0
                    "unpaid" -> v.type in INVOICE_TYPES && co.dueOn(v) > 0
                    else -> true
                }
            }
        VoucherList(iso(from), iso(to), status, rows.map { co.voucherRow(it) })
    }

    api("dayBook") {
        val co = company
        val (from, to) = co.period("", "")
        DayBookResponse(iso(from), iso(to), co.booksInPeriod(from, to).map { co.voucherRow(it) })
    }

    api("register") {
        val co = company
        val kind = param("kind").trim().lowercase()
        val (from, to) = co.period(param("from"), param("to"))
        val all = co.booksInPeriod(from, to)
        fun row(v: VoucherRec, total: Double, paid: Double = 0.0, balance: Double = 0.0) = RegisterRow(
            v.id, v.type, v.number, v.reference, iso(v.date), co.partyName(v), v.narration, co.againstNames(v),
            paise(v.dr()), paise(v.cr()), total, paid, balance,
        )
        when (kind) {
            "payments" -> {
                val vs = all.filter { it.type == "RECEIPT" || it.type == "PAYMENT" }
                val inT = money(vs.filter { it.type == "RECEIPT" }.sumOf { it.dr() })
                val outT = money(vs.filter { it.type == "PAYMENT" }.sumOf { it.dr() })
                RegisterResponse(kind, iso(from), iso(to), vs.size, total = money(inT - outT), in_total = inT, out_total = outT,
                    rows = vs.map { row(it, paise(it.dr())) })
            }
            "purchases" -> {
                val rows = all.filter { it.type == "PURCHASE" }.map { row(it, co.invoiceTotal(it), co.paidOn(it.id), co.dueOn(it)) }
                val billed = money(rows.sumOf { it.total })
                RegisterResponse(kind, iso(from), iso(to), rows.size, total = billed, amount_total = billed,
                    paid_total = money(rows.sumOf { it.paid }), bal_total = money(rows.sumOf { it.balance }), rows = rows)
            }
            "salaries" -> {
                val rows = all.filter { it.type == "SALARY" }.map { row(it, paise(it.dr())) }
                RegisterResponse(kind, iso(from), iso(to), rows.size, total = money(rows.sumOf { it.total }), rows = rows)
            }
            else -> bad("Unknown register: $kind")
        }
    }

    api("openInvoices") {
        val co = company
        val party = co.ledgerOf(intParam("ledgerId"))
        val type = param("type").trim().uppercase().ifEmpty { "SALES" }
        OpenInvoicesResponse(
            co.vouchers.filter { it.type == type && it.partyId == party.id && co.dueOn(it) > 0 }
                .sortedWith(compareBy({ it.date }, { it.id }))
                .map { OpenInvoice(it.id, it.number, iso(it.date), party.name, co.invoiceTotal(it), co.paidOn(it.id), co.dueOn(it)) },
        )
    }

    api("nextNumber") {
        val type = param("type").trim().uppercase()
        if (type !in VOUCHER_TYPES) bad("Unknown voucher type: $type")
        NextNumber(type, company.previewNumber(type))
    }
}
