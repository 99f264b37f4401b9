// Stands in for the Solveria Books server's book-keeping API (masters, vouchers, quotations,
// settings, series, logo, sharing): handlers of the replacement server, registered by installBooks().
// Masters, settings and quotations are here; vouchers in BooksVouchers.kt, posting in
// BooksPosting.kt, share links and their public pages in BooksShare.kt.
package com.solveria.books.server

import com.solveria.books.api.Bank
import com.solveria.books.api.CreatedVoucher
import com.solveria.books.api.Godown
import com.solveria.books.api.Group
import com.solveria.books.api.LogoRemoved
import com.solveria.books.api.LogoUpload
import com.solveria.books.api.MasterDeleted
import com.solveria.books.api.MasterMessage
import com.solveria.books.api.PrefixNext
import com.solveria.books.api.Quotation
import com.solveria.books.api.QuotationHeader
import com.solveria.books.api.QuotationLine
import com.solveria.books.api.QuotationRow
import com.solveria.books.api.QuotationSaveRequest
import com.solveria.books.api.QuotationTotals
import com.solveria.books.api.SaveItemRequest
import com.solveria.books.api.SaveLedgerRequest
import com.solveria.books.api.SaveSettingsRequest
import com.solveria.books.api.SeriesInfo
import com.solveria.books.api.SeriesSaved
import com.solveria.books.api.Settings
import com.solveria.books.api.SettingsSaved
import com.solveria.books.api.StockGroup
import com.solveria.books.api.UnitMaster
import com.solveria.books.api.Upi
import com.solveria.books.api.VoucherDeleted
import java.time.LocalDate
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun BooksServer.installBooks() {
    installBooksMasters()
    installBooksSettings()
    installBooksQuotations()
    installBooksVouchers()
    installBooksSharing()
}

/** 403 for a viewer: every other role may write the books. */
fun Call.booksWriter() {
    if (role == "viewer") fail(403, "Your role (viewer) can only read the books.")
}

/** Extra invoice fields a company can choose to print, offered until it sets its own list. */
private val EXTRA_FIELDS = listOf("Vehicle number", "Transporter", "E-way bill number", "PO number", "Delivery note")

private fun CompanyRec.seriesInfos() =
    VOUCHER_TYPES.keys.map { seriesOf(it) }.map { SeriesInfo(it.type, it.label, it.prefix, it.last, it.last + 1) }

private fun BooksServer.installBooksMasters() {
    api("ledgers") { val co = company; co.ledgers.sortedBy { it.name.lowercase() }.map { co.ledgerDto(it) } }
    api("ledger") { val co = company; co.ledgerDto(co.ledgerOf(intParam("id"))) }

    api("saveLedger") {
        booksWriter()
        val r = body<SaveLedgerRequest>()
        val co = company
        val name = r.name.trim()
        if (name.isEmpty()) bad("Give the ledger a name.")
        if (r.groupId <= 0) bad("Choose a group.")
        co.group(r.groupId) ?: notFound("Group not found.")
        co.ledgers.firstOrNull { it.name.equals(name, ignoreCase = true) && it.id != r.id }
            ?.let { bad("A ledger named ${it.name} already exists.") }
        val opening = num(r.openingBal, "opening balance")
        val days = num(r.creditDays, "credit days")
        if (opening < 0) bad("The opening balance can't be below zero; choose Dr or Cr.")
        if (days < 0 || days != Math.floor(days)) bad("Credit days must be a whole number of days.")
        val l = if (r.id == 0) LedgerRec(store.nextId(), name, r.groupId).also { co.ledgers += it } else co.ledgerOf(r.id)
        l.name = name
        l.groupId = r.groupId
        l.openingBal = money(opening)
        l.openingDr = !r.side.trim().startsWith("C", ignoreCase = true)
        l.gstin = r.gstin.filter { it.isLetterOrDigit() }.uppercase()
        l.state = r.state.trim().ifEmpty { stateOfGstin(l.gstin) }
        l.phone = r.phone.trim()
        l.email = r.email.trim()
        l.address = r.address.trim()
        l.creditDays = days.toInt()
        MasterMessage(if (r.id == 0) "Ledger created." else "Ledger saved.", r.id == 0)
    }

    api("deleteLedger") {
        booksWriter()
        val co = company
        val l = co.ledgerOf(intParam("id"))
        val uses = co.usesOfLedger(l.id)
        if (uses > 0) bad("${l.name} is used in $uses voucher${if (uses == 1) "" else "s"} or quotation${if (uses == 1) "" else "s"} and can't be deleted.")
        co.ledgers -= l
        co.shares.filter { it.ledgerId == l.id }.forEach { it.revoked = true }
        MasterDeleted(l.id, true, "${l.name} deleted.")
    }

    api("items") { val co = company; co.items.sortedBy { it.name.lowercase() }.map { co.itemDto(it) } }
    api("item") { val co = company; co.itemDto(co.itemOf(intParam("id"))) }

    api("saveItem") {
        booksWriter()
        val r = body<SaveItemRequest>()
        val co = company
        val name = r.name.trim()
        if (name.isEmpty()) bad("Give the item a name.")
        co.items.firstOrNull { it.name.equals(name, ignoreCase = true) && it.id != r.id }
            ?.let { bad("An item named ${it.name} already exists.") }
        val gst = num(r.gstRate, "GST rate")
        val rate = num(r.saleRate, "sale rate")
        if (gst < 0 || gst > 100) bad("The GST rate is a percent from 0 to 100.")
        if (rate < 0) bad("The sale rate can't be below zero.")
        if (r.unitId != 0) co.unit(r.unitId) ?: notFound("Unit not found.")
        if (r.stockGroupId != 0) co.stockGroups.firstOrNull { it.id == r.stockGroupId } ?: notFound("Stock group not found.")
        val i = if (r.id == 0) ItemRec(store.nextId(), name).also { co.items += it } else co.itemOf(r.id)
        i.name = name
        i.hsn = r.hsn.trim()
        i.gstRate = gst
        i.saleRate = rate
        i.unitId = r.unitId
        i.stockGroupId = r.stockGroupId
        MasterMessage(if (r.id == 0) "Item created." else "Item saved.", r.id == 0)
    }

    api("deleteItem") {
        booksWriter()
        val co = company
        val i = co.itemOf(intParam("id"))
        val uses = co.usesOfItem(i.id)
        if (uses > 0) bad("${i.name} is used in $uses voucher${if (uses == 1) "" else "s"} or quotation${if (uses == 1) "" else "s"} and can't be deleted.")
        co.items -= i
        MasterDeleted(i.id, true, "${i.name} deleted.")
    }

    api("groups") { val co = company; co.groups.map { Group(it.id, it.name, it.nature, co.group(it.parentId)?.name) } }
    api("stockGroups") { company.stockGroups.map { StockGroup(it.id, it.name) } }
    api("units") { company.units.map { UnitMaster(it.id, it.symbol, it.formalName, it.decimals) } }
    api("godowns") { company.godowns.map { Godown(it.id, it.name) } }
}

private fun BooksServer.installBooksSettings() {
    api("settings") {
        val co = company
        val s = co.settings
        Settings(
            co.profile(member.owner), Upi(s.upiVpa, s.upiName), Bank(s.bankName, s.bankAccount, s.bankIfsc, s.bankBranch),
            s.terms, s.declaration, s.extra.toList(), s.extraFields.ifEmpty { EXTRA_FIELDS }.toList(), co.seriesInfos(),
        )
    }

    api("saveSettings") {
        booksWriter()
        val r = body<SaveSettingsRequest>()
        val co = company
        val s = co.settings
        r.company?.let { p ->
            if (role != "owner" && role != "admin") fail(403, "Only the owner or an admin can change the company.")
            if (p.name.isBlank()) bad("Give the company a name.")
            co.name = p.name.trim(); co.address = p.address.trim()
            co.gstin = p.gstin.filter { it.isLetterOrDigit() }.uppercase(); co.pan = p.pan.trim().uppercase()
            co.state = p.state.trim().ifEmpty { stateOfGstin(co.gstin) }
            co.stateCode = p.stateCode.trim().ifEmpty { stateCodeOf(co.state) }
            co.email = p.email.trim(); co.phone = p.phone.trim()
            if (p.fyStart.isNotBlank()) co.fyStart = p.fyStart.trim()
            if (p.booksFrom.isNotBlank()) co.booksFrom = p.booksFrom.trim()
        }
        r.upi?.let { s.upiVpa = it.vpa.trim(); s.upiName = it.name.trim() }
        r.bank?.let { s.bankName = it.name.trim(); s.bankAccount = it.account.trim(); s.bankIfsc = it.ifsc.trim().uppercase(); s.bankBranch = it.branch.trim() }
        r.terms?.let { s.terms = it }
        r.declaration?.let { s.declaration = it }
        r.extra?.let { s.extra = it.map { f -> f.trim() }.filter { f -> f.isNotEmpty() }.distinct().toMutableList() }
        SettingsSaved(true)
    }

    api("saveSeries") {
        booksWriter()
        val co = company
        val wanted = body<Map<String, PrefixNext>>().mapKeys { it.key.trim().uppercase() }
        // Every entry is checked before any is changed.
        for ((type, pn) in wanted) {
            if (type !in VOUCHER_TYPES) bad("Unknown voucher type: $type")
            val s = co.seriesOf(type)
            if (pn.next <= s.last) bad("The next ${s.label} number must be above ${s.last}, the last one used.")
        }
        for ((type, pn) in wanted) co.seriesOf(type).let { it.prefix = pn.prefix.trim(); it.last = pn.next - 1 }
        SeriesSaved(true, co.seriesInfos())
    }

    api("uploadLogo") {
        booksWriter()
        val r = body<LogoUpload>()
        val mime = r.logoMime.trim().lowercase()
        if (!mime.startsWith("image/")) bad("The logo must be an image.")
        val bytes = try { Base64.getDecoder().decode(r.logoB64.trim()) } catch (e: IllegalArgumentException) { bad("The logo could not be read.") }
        if (bytes.isEmpty()) bad("The logo is empty.")
        company.settings.logo = bytes
        company.settings.logoMime = mime
        buildJsonObject { put("uploaded", true); put("size", bytes.size) }
    }

    api("logo") {
        val s = company.settings
        val logo = s.logo ?: notFound("No logo.")
        bytes(logo, s.logoMime.ifEmpty { "application/octet-stream" })
    }

    api("removeLogo") {
        booksWriter()
        val s = company.settings
        val had = s.logo != null
        s.logo = null
        s.logoMime = ""
        LogoRemoved(had)
    }
}

/** A quotation's lines priced as a sale: amount = qty × rate, GST at each item's rate, split by the supply state. */
private fun CompanyRec.quoteGst(q: QuotationRec): GstSplit =
    gstOf(q.lines.map { InvLine(it.itemId, it.qty, it.rate, 0.0, it.amount, it.gstRate) }, isIntraState("SALES", ledger(q.partyId), q.placeOfSupply))

private fun CompanyRec.quoteDto(q: QuotationRec): Quotation {
    val g = quoteGst(q)
    return Quotation(
        QuotationHeader(q.id, "QUOTATION", q.number, iso(q.date), q.partyId, ledger(q.partyId)?.name.orEmpty(), q.reference,
            q.narration, q.validUntil?.let { iso(it) }, q.placeOfSupply),
        q.lines.map { QuotationLine(it.itemId, item(it.itemId)?.name.orEmpty(), it.qty, it.rate, it.amount, paise(it.amount * it.gstRate / 100)) },
        QuotationTotals(g.taxable, g.tax, g.value),
    )
}

private fun CompanyRec.quotation(id: Int) = quotations.firstOrNull { it.id == id } ?: notFound("Quotation not found.")

private fun BooksServer.installBooksQuotations() {
    api("quotations") {
        val co = company
        co.quotations.sortedWith(compareBy({ it.date }, { it.id })).map { q ->
            val invoiced = co.voucher(q.convertedTo)?.let { "Invoiced as ${it.number}" }
            QuotationRow(
                q.id, q.number, iso(q.date), iso(q.validUntil), co.ledger(q.partyId)?.name.orEmpty(),
                listOfNotNull(invoiced, q.narration.ifBlank { null }).joinToString(" · "), co.quoteGst(q).value,
            )
        }
    }

    api("quotation") { val co = company; co.quoteDto(co.quotation(intParam("id"))) }

    api("saveQuotation") {
        booksWriter()
        val r = body<QuotationSaveRequest>()
        val co = company
        if (r.ledgerId <= 0) bad("Choose who the quotation is for.")
        co.ledgerOf(r.ledgerId)
        if (r.lines.isEmpty()) bad("Add at least one item.")
        val lines = r.lines.mapIndexed { i, l ->
            val item = co.item(l.stockItemId) ?: bad("Line ${i + 1}: choose an item.")
            if (l.qty <= 0) bad("Line ${i + 1}: quantity must be above zero.")
            if (l.rate < 0) bad("Line ${i + 1}: the rate can't be below zero.")
            QuoteLine(item.id, l.qty, l.rate, lineAmount(l.qty, l.rate, 0.0), item.gstRate)
        }
        val date = parseDate(r.date)
        val validUntil = r.validUntil.takeIf { it.isNotBlank() }?.let { parseDate(it) }
        if (validUntil != null && validUntil.isBefore(date)) bad("Valid until can't be before the quotation date.")
        val q = if (r.id == 0) QuotationRec(store.nextId(), co.nextNumber("QUOTATION"), date).also { co.quotations += it } else co.quotation(r.id)
        q.date = date
        q.validUntil = validUntil
        q.partyId = r.ledgerId
        q.placeOfSupply = r.placeOfSupply.trim()
        q.reference = r.reference.trim()
        q.narration = r.narration.trim()
        q.lines.clear()
        q.lines += lines
        CreatedVoucher(q.id, q.number, "QUOTATION")
    }

    api("deleteQuotation") {
        booksWriter()
        val co = company
        val q = co.quotation(intParam("id"))
        co.quotations -= q
        VoucherDeleted(q.id, true)
    }

    api("convertQuotation") {
        booksWriter()
        val co = company
        val q = co.quotation(intParam("id"))
        // A quotation is invoiced once; asking again opens the invoice it became.
        val v = co.voucher(q.convertedTo) ?: store.saveInvoice(
            co, null, "SALES", q.partyId, 0, LocalDate.now(), null, q.number,
            "Against quotation ${q.number}" + if (q.narration.isNotBlank()) ". ${q.narration}" else "",
            q.placeOfSupply, true, q.lines.map { ItemInput(it.itemId, it.qty.toString(), it.rate.toString()) },
        )
        q.convertedTo = v.id
        CreatedVoucher(v.id, v.number, v.type)
    }
}
