// Stands in for the Solveria Books server's share links: read, mint and revoke a public link to a
// voucher or a party portal, the one-message bundle of invoice links, and the public pages those
// links open (/s/<token>, plain HTML, no sign-in). Handlers of the replacement server, registered
// through installBooks().
package com.solveria.books.server

import com.solveria.books.api.BundleLink
import com.solveria.books.api.BundleText
import com.solveria.books.api.ShareLink
import com.solveria.books.api.ShareResponse
import java.net.URLEncoder
import java.util.Locale
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The origin the caller reached us by, so the links it gets open from where it is. */
private fun Call.origin(): String = header("Host")?.takeIf { it.isNotBlank() }?.let { "http://$it" } ?: server.baseUrl

private fun Call.shareDto(s: ShareRec): ShareLink {
    val url = "${origin()}/s/${s.token}"
    return ShareLink(s.id, s.voucherId, s.ledgerId, s.token, url, "$url?print=1")
}

private fun CompanyRec.activeShare(voucherId: Int = 0, ledgerId: Int = 0) =
    shares.lastOrNull { !it.revoked && it.voucherId == voucherId && it.ledgerId == ledgerId }

/** A fresh link; an older active one for the same voucher or party is revoked. */
private fun Store.mintShare(co: CompanyRec, voucherId: Int = 0, ledgerId: Int = 0): ShareRec {
    co.shares.filter { !it.revoked && it.voucherId == voucherId && it.ledgerId == ledgerId }.forEach { it.revoked = true }
    return ShareRec(nextId(), randomToken(16), voucherId, ledgerId).also { co.shares += it }
}

private fun shareRupees(x: Double) = "₹" + String.format(Locale.US, "%,.2f", x)

internal fun BooksServer.installBooksSharing() {
    api("shareForVoucher") {
        val co = company
        val v = co.voucherOf(intParam("voucherId"))
        ShareResponse(co.activeShare(voucherId = v.id)?.let { shareDto(it) })
    }

    api("shareForLedger") {
        val co = company
        val l = co.ledgerOf(intParam("ledgerId"))
        ShareResponse(co.activeShare(ledgerId = l.id)?.let { shareDto(it) })
    }

    api("shareMint") {
        booksWriter()
        val co = company
        val v = co.voucherOf(intParam("voucherId"))
        ShareResponse(shareDto(store.mintShare(co, voucherId = v.id)))
    }

    api("shareMintParty") {
        booksWriter()
        val co = company
        val l = co.ledgerOf(intParam("ledgerId"))
        ShareResponse(shareDto(store.mintShare(co, ledgerId = l.id)))
    }

    api("shareRevoke") {
        booksWriter()
        val s = company.shares.firstOrNull { it.id == intParam("id") } ?: notFound("Link not found.")
        s.revoked = true
        buildJsonObject { put("revoked", true); put("id", s.id) }
    }

    api("bundleMessage") {
        val co = company
        val ids = param("ids").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .map { it.toIntOrNull() ?: bad("Invalid ids: ${param("ids")}") }.distinct()
        if (ids.isEmpty()) bad("Choose at least one invoice.")
        val vs = ids.map { co.voucherOf(it) }
        if (vs.any { it.type !in INVOICE_TYPES }) bad("Only invoices can be sent together.")
        if (vs.any { co.activeShare(voucherId = it.id) == null }) booksWriter()
        val links = vs.map { v -> BundleLink(v.number, shareDto(co.activeShare(voucherId = v.id) ?: store.mintShare(co, voucherId = v.id)).url) }
        val from = parseDateOrNull(param("from")) ?: vs.minOf { it.date }
        val to = parseDateOrNull(param("to")) ?: vs.maxOf { it.date }
        val period = "${dmy(from)} to ${dmy(to)}"
        val total = money(vs.sumOf { co.invoiceTotal(it) })
        val text = buildString {
            append("Invoices from ${co.name}, $period:\n")
            vs.zip(links).forEach { (v, l) -> append("\n${v.number} dated ${dmy(v.date)}: ${shareRupees(co.invoiceTotal(v))}\n${l.url}\n") }
            append("\nTotal: ${shareRupees(total)} for ${vs.size} invoice${if (vs.size == 1) "" else "s"}.")
        }
        BundleText(vs.size, period, text, "https://wa.me/?text=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20"), links)
    }

    // Public pages: /s/<token> (a voucher, or a party's invoices) and /s/<token>/v/<id> (one of that party's invoices).
    page("/s/") {
        val parts = path.removePrefix("/s/").split('/')
        val found = store.companies.firstNotNullOfOrNull { co -> co.shares.firstOrNull { it.token == parts[0] && !it.revoked }?.let { co to it } }
        val (co, share) = found ?: return@page html(shareGonePage(), 404)
        val print = param("print") == "1"
        val voucher = when {
            share.voucherId != 0 && parts.size == 1 -> co.voucher(share.voucherId)
            share.ledgerId != 0 && parts.size == 3 && parts[1] == "v" ->
                co.voucher(parts[2].toIntOrNull() ?: 0)?.takeIf { it.partyId == share.ledgerId && it.type in INVOICE_TYPES }
            else -> null
        }
        when {
            voucher != null -> html(sharePage(co.name + " · " + voucher.number, co.voucherHtml(voucher), print))
            share.ledgerId != 0 && parts.size == 1 && co.ledger(share.ledgerId) != null ->
                html(sharePage(co.name, co.portalHtml(co.ledgerOf(share.ledgerId), "/s/${share.token}"), print))
            else -> html(shareGonePage(), 404)
        }
    }
}

private fun shareEsc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun shareGonePage() = sharePage("Link not found", "<h1>This link is no longer active.</h1><p>Ask the sender for a new one.</p>", false)

private fun sharePage(title: String, body: String, print: Boolean) = """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>${shareEsc(title)}</title><style>
body{font-family:sans-serif;margin:16px;color:#222}table{border-collapse:collapse;width:100%;margin:12px 0}
th,td{border-bottom:1px solid #ddd;padding:6px;text-align:left}td.n,th.n{text-align:right}.muted{color:#666}
</style></head><body${if (print) " onload=\"window.print()\"" else ""}>
$body
</body></html>"""

private val SHARE_TITLES = mapOf(
    "SALES" to "Tax Invoice", "PURCHASE" to "Purchase Bill", "CREDIT_NOTE" to "Credit Note", "DEBIT_NOTE" to "Debit Note",
)

private fun shareAmt(x: Double) = String.format(Locale.US, "%,.2f", x)

private fun CompanyRec.headerHtml() = buildString {
    append("<h1>${shareEsc(name)}</h1><p class=\"muted\">")
    append(listOf(address, state, if (gstin.isNotBlank()) "GSTIN $gstin" else "", phone, email).filter { it.isNotBlank() }.joinToString(" · ") { shareEsc(it) })
    append("</p>")
}

private fun CompanyRec.voucherHtml(v: VoucherRec): String = buildString {
    append(headerHtml())
    append("<h2>${shareEsc(SHARE_TITLES[v.type] ?: VOUCHER_TYPES[v.type]?.first ?: v.type)} ${shareEsc(v.number)}</h2>")
    append("<p>Date ${dmy(v.date)}")
    if (v.dueDate != null && v.type in INVOICE_TYPES) append(" · Due ${dmy(v.dueDate)}")
    if (v.reference.isNotBlank()) append(" · Ref. ${shareEsc(v.reference)}")
    append("</p>")
    ledger(v.partyId)?.let { p ->
        append("<p><b>${shareEsc(p.name)}</b><br>")
        append(listOf(p.address, p.stateOrGstin(), if (p.gstin.isNotBlank()) "GSTIN ${p.gstin}" else "").filter { it.isNotBlank() }.joinToString("<br>") { shareEsc(it) })
        append("</p>")
    }
    if (v.type in INVOICE_TYPES) {
        append("<table><tr><th>Item</th><th>HSN</th><th class=\"n\">Qty</th><th class=\"n\">Rate</th><th class=\"n\">Disc %</th><th class=\"n\">GST %</th><th class=\"n\">Amount</th></tr>")
        v.items.forEach { l ->
            val it0 = item(l.itemId)
            append("<tr><td>${shareEsc(it0?.name.orEmpty())}${if (l.desc.isNotBlank()) "<br><span class=\"muted\">${shareEsc(l.desc)}</span>" else ""}</td>")
            append("<td>${shareEsc(it0?.hsn.orEmpty())}</td><td class=\"n\">${l.qty}</td><td class=\"n\">${shareAmt(l.rate)}</td>")
            append("<td class=\"n\">${l.disc}</td><td class=\"n\">${l.gstRate}</td><td class=\"n\">${shareAmt(l.amount)}</td></tr>")
        }
        append("</table>")
        val g = taxSplit(v)
        val s = settlementOf(v)!!
        append("<table>")
        listOf("Taxable" to g.taxable, "CGST" to g.cgst, "SGST" to g.sgst, "IGST" to g.igst, "Round off" to g.roundOff)
            .filter { it.first == "Taxable" || it.second != 0.0 }
            .forEach { (k, x) -> append("<tr><td>$k</td><td class=\"n\">${shareAmt(x)}</td></tr>") }
        append("<tr><th>Total</th><th class=\"n\">${shareRupees(s.total)}</th></tr>")
        if (s.paid > 0) append("<tr><td>Paid</td><td class=\"n\">${shareAmt(s.paid)}</td></tr><tr><th>Balance due</th><th class=\"n\">${shareRupees(s.balance)}</th></tr>")
        append("</table>")
        if (v.type == "SALES" && s.balance > 0 && settings.upiVpa.isNotBlank()) {
            val upi = "upi://pay?pa=${shareEnc(settings.upiVpa)}&pn=${shareEnc(settings.upiName.ifBlank { name })}&am=${"%.2f".format(Locale.US, s.balance)}&cu=INR&tn=${shareEnc(v.number)}"
            append("<p><a href=\"${shareEsc(upi)}\">Pay ${shareRupees(s.balance)} by UPI</a> (${shareEsc(settings.upiVpa)})</p>")
        }
        if (settings.bankAccount.isNotBlank())
            append("<p class=\"muted\">Bank: ${shareEsc(listOf(settings.bankName, settings.bankAccount, settings.bankIfsc, settings.bankBranch).filter { it.isNotBlank() }.joinToString(" · "))}</p>")
        if (settings.terms.isNotBlank()) append("<p class=\"muted\">${shareEsc(settings.terms)}</p>")
        if (settings.declaration.isNotBlank()) append("<p class=\"muted\">${shareEsc(settings.declaration)}</p>")
    } else {
        append("<table><tr><th>Ledger</th><th class=\"n\">Debit</th><th class=\"n\">Credit</th></tr>")
        v.lines.forEach { l ->
            append("<tr><td>${shareEsc(ledger(l.ledgerId)?.name.orEmpty())}</td><td class=\"n\">${if (l.dr) shareAmt(l.amount) else ""}</td><td class=\"n\">${if (l.dr) "" else shareAmt(l.amount)}</td></tr>")
        }
        append("</table>")
    }
    if (v.narration.isNotBlank()) append("<p>${shareEsc(v.narration)}</p>")
}

private fun shareEnc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

/** A party's invoices with what is paid and due, each opening at [base]/v/<id>. */
private fun CompanyRec.portalHtml(party: LedgerRec, base: String): String = buildString {
    append(headerHtml())
    append("<h2>${shareEsc(party.name)}</h2>")
    val invoices = vouchers.filter { it.partyId == party.id && (it.type == "SALES" || it.type == "PURCHASE") }
        .sortedWith(compareBy({ it.date }, { it.id }))
    if (invoices.isEmpty()) { append("<p>No invoices yet.</p>"); return@buildString }
    append("<table><tr><th>Invoice</th><th>Date</th><th>Due</th><th class=\"n\">Total</th><th class=\"n\">Paid</th><th class=\"n\">Balance</th></tr>")
    invoices.forEach { v ->
        val s = settlementOf(v)!!
        append("<tr><td><a href=\"$base/v/${v.id}\">${shareEsc(v.number)}</a></td><td>${dmy(v.date)}</td><td>${dmy(v.dueDate)}</td>")
        append("<td class=\"n\">${shareAmt(s.total)}</td><td class=\"n\">${shareAmt(s.paid)}</td><td class=\"n\">${shareAmt(s.balance)}</td></tr>")
    }
    append("<tr><th colspan=\"5\">Outstanding</th><th class=\"n\">${shareRupees(money(invoices.sumOf { settlementOf(it)!!.balance }))}</th></tr></table>")
}
