// Stands in for the Solveria Books server's file downloads: report and GST exports (csv, or xlsx
// written with fastexcel), the company backup (JSON) and the app update files of the replacement
// server (registered by installReports()). The same tables feed the print pages (Pages.kt).
package com.solveria.books.server

import com.solveria.books.api.AppUpdate
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.dhatim.fastexcel.Workbook

/** One table: its name, column heads and rows of String / Int / Double cells. */
class PrintSheet(val name: String, val head: List<String>, val rows: List<List<Any>>)

/** A titled document of tables, with label/value lines above them; [file] is the file name without extension. */
class PrintDoc(val title: String, val file: String, val sheets: List<PrintSheet>, val info: List<Pair<String, String>> = emptyList())

fun BooksServer.installExports() {
    api("exportFile") {
        val co = company
        val parts = param("ds").trim().split('/')
        val format = listOf(param("format"), parts.getOrNull(2).orEmpty()).map { it.trim().lowercase() }
            .firstOrNull { it == "csv" || it == "xlsx" } ?: if (param("format").isBlank()) "csv" else bad("Unknown format: ${param("format")}")
        val doc = when (parts[0]) {
            "report" -> co.reportDoc(param("r"), param("from"), param("to"), intParam("ledger_id"))
            "gst" -> co.gstDoc(parts.getOrNull(1) ?: param("ret").ifBlank { param("tab") }, param("from"), param("to"))
            else -> bad("Unknown dataset: ${param("ds")}")
        }
        val (data, type) = if (format == "xlsx") doc.xlsx() to XLSX else doc.csv() to "text/csv; charset=utf-8"
        bytes(data, type, mapOf("Content-Disposition" to "attachment; filename=\"${doc.file}.$format\"", "X-Title" to doc.title))
    }

    api("backup") {
        val co = company
        val name = "backup-${fileSlug(co.name)}-${LocalDate.now()}.json"
        bytes(
            server.json.encodeToString(JsonObject.serializer(), co.backupJson()).toByteArray(), "application/json; charset=utf-8",
            mapOf("Content-Disposition" to "attachment; filename=\"$name\"", "X-Title" to "Backup of ${co.name}"),
        )
    }

    // Releases are files <versionName>-<versionCode>.apk in updatesDir, with optional notes in
    // <versionName>-<versionCode>.txt (else notes.txt); the highest versionCode is the latest.
    api("latestUpdate") {
        user
        val (f, name, code) = releases().maxByOrNull { it.third } ?: return@api AppUpdate()
        val notes = listOf(File(f.parentFile, "$name-$code.txt"), File(f.parentFile, "notes.txt")).firstOrNull { it.isFile }?.readText()?.trim().orEmpty()
        val sha = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
        val at = Instant.ofEpochMilli(f.lastModified()).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        AppUpdate(name, code, notes, "updates/${f.name}", f.length(), sha, at)
    }

    page("/updates/") {
        val name = path.removePrefix("/updates/")
        val f = releases().firstOrNull { it.first.name == name }?.first ?: notFound("No such file.")
        bytes(f.readBytes(), "application/vnd.android.package-archive", mapOf("Content-Disposition" to "attachment; filename=\"$name\""))
    }
}

private const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
private val APK = Regex("""(.+)-(\d+)\.apk""")

private fun BooksServer.releases(): List<Triple<File, String, Int>> =
    updatesDir?.listFiles().orEmpty().filter { it.isFile }.mapNotNull { f ->
        APK.matchEntire(f.name)?.let { Triple(f, it.groupValues[1], it.groupValues[2].toIntOrNull() ?: return@mapNotNull null) }
    }

fun fileSlug(s: String) = s.trim().replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').lowercase().ifEmpty { "company" }

// ---------- the reports as tables ----------

private fun dmyOf(iso: String) = dmy(parseDateOrNull(iso))
private fun span(from: String, to: String) = "${dmyOf(from)} to ${dmyOf(to)}"

/** The report [r] (tb, pl, bs, st, ls, pr, age) as tables, with the same figures as its JSON. */
fun CompanyRec.reportDoc(r: String, from: String, to: String, ledgerId: Int): PrintDoc = when (r) {
    "tb" -> trialBalanceReport(from, to).let { tb ->
        val row = { x: com.solveria.books.api.TBRow -> listOf<Any>(x.name, x.group, x.nature, x.openingDr, x.openingCr, x.transDr, x.transCr, x.dr, x.cr) }
        PrintDoc(
            "Trial balance ${span(tb.from, tb.to)}", "trial-balance-${tb.from}-${tb.to}",
            listOf(PrintSheet("Trial balance", listOf("Ledger", "Group", "Nature", "Opening Dr", "Opening Cr", "Debit", "Credit", "Closing Dr", "Closing Cr"), tb.rows.map(row) + listOf(row(tb.totals)))),
        )
    }
    "pl" -> profitLossReport(from, to).let { pl ->
        PrintDoc(
            "Profit and loss ${span(pl.from, pl.to)}", "profit-loss-${pl.from}-${pl.to}",
            listOf(PrintSheet("Profit and loss", listOf("Ledger", "Group", "Kind", "Amount"),
                pl.rows.map { listOf(it.name, it.group, if (it.income) "Income" else "Expense", it.amount) } +
                    listOf(listOf("Total income", "", "", pl.income), listOf("Total expense", "", "", pl.expense), listOf("Net profit", "", "", pl.net)))),
        )
    }
    "bs" -> balanceSheetReport(to).let { bs ->
        val head = listOf("Ledger", "Group", "Amount")
        PrintDoc(
            "Balance sheet as at ${dmyOf(bs.to)}", "balance-sheet-${bs.to}",
            listOf(
                PrintSheet("Liabilities", head, bs.liabilities.map { listOf(it.name, it.group, it.amount) } +
                    listOf(listOf("Total liabilities", "", bs.liabTotal), listOf("Net profit", "", bs.net), listOf("Total", "", money(bs.liabTotal + bs.net)))),
                PrintSheet("Assets", head, bs.assets.map { listOf(it.name, it.group, it.amount) } + listOf(listOf("Total", "", bs.assetsTotal))),
            ),
        )
    }
    "st" -> stockSummaryReport(from, to).let { st ->
        PrintDoc(
            "Stock summary ${span(st.from, st.to)}", "stock-summary-${st.from}-${st.to}",
            listOf(PrintSheet("Stock summary", listOf("Item", "Unit", "Inward", "Outward", "Closing qty", "Closing value"),
                st.items.map { listOf(it.name, it.unit, it.inward, it.outward, it.closingQty, it.closingValue) } +
                    listOf(listOf("Total", "", st.totals.inward, st.totals.outward, st.totals.closingQty, st.totals.closingValue)))),
        )
    }
    "ls" -> ledgerStatementReport(ledgerId, from, to).let { ls ->
        val name = ls.ledger?.name.orEmpty()
        PrintDoc(
            "Statement of $name ${span(ls.from, ls.to)}", "statement-${fileSlug(name)}-${ls.from}-${ls.to}",
            listOf(PrintSheet("Statement", listOf("Date", "Number", "Type", "Narration", "Debit", "Credit", "Balance"),
                listOf(listOf<Any>("", "", "", "Opening balance", "", "", ls.opening)) +
                    ls.rows.map { listOf(dmyOf(it.date), it.number, it.vtype, it.narration, it.debit, it.credit, it.balance) } +
                    listOf(listOf<Any>("", "", "", "Closing balance", "", "", ls.closing)))),
            listOf("Ledger" to name, "Group" to ls.ledger?.groupName.orEmpty()),
        )
    }
    "pr" -> purchaseRegisterReport(from, to).let { pr ->
        PrintDoc("Purchase register ${span(pr.from, pr.to)}", "purchase-register-${pr.from}-${pr.to}", listOf(purchaseSheet(pr.rows, pr.purchases, pr.returns, pr.net)))
    }
    "age" -> ageingReport(to).let { ag ->
        PrintDoc(
            "Receivables ageing as at ${dmyOf(ag.asof)}", "ageing-${ag.asof}",
            listOf(
                PrintSheet("Invoices", listOf("Number", "Date", "Due", "Days past due", "Bucket", "Party", "Phone", "Balance"),
                    ag.rows.map { listOf(it.number, dmyOf(it.date), dmyOf(it.due), it.days, it.bucket, it.party, it.phone, it.balance) } +
                        listOf(listOf<Any>("Total", "", "", "", "", "", "", ag.total))),
                PrintSheet("Buckets", listOf("Bucket", "Invoices", "Amount"), ag.buckets.map { listOf(it.label, it.count, it.amount) } + listOf(listOf("Total", ag.rows.size, ag.total))),
            ),
        )
    }
    else -> bad("Unknown report: $r")
}

private fun purchaseSheet(
    rows: List<com.solveria.books.api.PurchaseRegisterRow>, vararg totals: com.solveria.books.api.GstTotals?,
): PrintSheet {
    val labels = listOf("Purchases", "Returns", "Net")
    return PrintSheet(
        "Purchases", listOf("Date", "Number", "Reference", "Type", "Party", "GSTIN", "Place", "Taxable", "IGST", "CGST", "SGST", "Tax", "Total"),
        rows.map { listOf(dmyOf(it.date), it.number, it.reference, it.vtype, it.party, it.gstin, it.place, it.taxable, it.igst, it.cgst, it.sgst, it.tax, it.total) } +
            totals.toList().mapIndexedNotNull { i, t -> t?.let { listOf(labels[i], "", "", "", "", "", "", t.taxable, t.igst, t.cgst, t.sgst, t.tax, t.value) } },
    )
}

/** The GST return [ret] (gstr1, gstr3b, itc) as tables, with the same figures as gstSummary. */
fun CompanyRec.gstDoc(ret: String, from: String, to: String): PrintDoc {
    val g = gstReport(from, to, ret)
    val invoices = { name: String, rows: List<com.solveria.books.api.GstInvoiceRow> ->
        PrintSheet(name, listOf("Number", "Date", "Party", "GSTIN", "Taxable", "Tax", "Value"),
            rows.map { listOf(it.number, dmyOf(it.date), it.party, it.gstin, it.taxable, it.tax, it.value) })
    }
    val sheets = when (ret) {
        "gstr1" -> listOf(
            PrintSheet("Outward summary", listOf("Taxable", "IGST", "CGST", "SGST", "Tax", "Value"), listOf(listOf(g.taxable, g.igst, g.cgst, g.sgst, g.tax, g.value))),
            invoices("B2B", g.b2b), invoices("B2C", g.b2c),
            PrintSheet("HSN", listOf("HSN", "Description", "Rate", "UQC", "Qty", "Taxable", "Tax"), g.hsn.map { listOf(it.hsn, it.desc, it.rate, it.uqc, it.qty, it.taxable, it.tax) }),
        )
        "gstr3b" -> listOf(PrintSheet("3.1 Outward taxable supplies", listOf("Taxable", "IGST", "CGST", "SGST", "Value"),
            listOfNotNull(g.gstr3b?.let { listOf(it.taxable, it.igst, it.cgst, it.sgst, it.value) })))
        "itc" -> listOf(g.itc?.let { purchaseSheet(it.rows, it.purchases, it.returns, it.net) } ?: purchaseSheet(emptyList()))
        else -> bad("Unknown return: $ret")
    }
    return PrintDoc("GST $ret ${span(g.from, g.to)}", "GST-$ret-${g.from}-${g.to}", sheets)
}

// ---------- writers ----------

/** A number as the files show it: two decimals for whole paise, else as it is. */
fun cellText(v: Any): String = when (v) {
    is Double -> if (Math.abs(v * 100 - Math.rint(v * 100)) < 1e-6) "%.2f".format(java.util.Locale.ROOT, v) else BigDecimal.valueOf(v).toPlainString()
    else -> v.toString()
}

fun PrintDoc.csv(): ByteArray = buildString {
    fun line(cells: List<Any>) = cells.joinToString(",") { c ->
        val s = cellText(c)
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + s.replace("\"", "\"\"") + "\"" else s
    }.also { append(it).append("\r\n") }
    sheets.forEachIndexed { i, s ->
        if (sheets.size > 1) { if (i > 0) append("\r\n"); line(listOf(s.name)) }
        line(s.head); s.rows.forEach { line(it) }
    }
}.toByteArray()

fun PrintDoc.xlsx(): ByteArray {
    val out = ByteArrayOutputStream()
    val wb = Workbook(out, "Solveria Books", "1.0")
    val used = mutableSetOf<String>()
    for (s in sheets) {
        var name = s.name.replace(Regex("""[\\/?*\[\]:]"""), " ").take(31)
        while (!used.add(name.lowercase())) name = name.take(28) + " " + used.size
        val ws = wb.newWorksheet(name)
        s.head.forEachIndexed { c, h -> ws.value(0, c, h); ws.style(0, c).bold().set() }
        s.rows.forEachIndexed { r, row ->
            row.forEachIndexed { c, v -> if (v is Number) ws.value(r + 1, c, v) else ws.value(r + 1, c, v.toString()) }
        }
    }
    wb.finish()
    return out.toByteArray()
}

// ---------- backup ----------

private fun JsonObjectBuilder.arr(key: String, items: List<JsonObject>) = put(key, JsonArray(items))

/** The whole company: profile, masters, vouchers, series, quotations, settings and payroll. */
fun CompanyRec.backupJson(): JsonObject = buildJsonObject {
    put("format", "solveria-books-backup"); put("version", 1); put("exported_at", nowStamp())
    putJsonObject("company") {
        put("id", id); put("name", name); put("address", address); put("state", state); put("state_code", stateCode)
        put("gstin", gstin); put("pan", pan); put("email", email); put("phone", phone); put("fy_start", fyStart); put("books_from", booksFrom)
    }
    arr("groups", groups.map { g -> buildJsonObject { put("id", g.id); put("name", g.name); put("nature", g.nature); put("parent_id", g.parentId) } })
    arr("ledgers", ledgers.map { l ->
        buildJsonObject {
            put("id", l.id); put("name", l.name); put("group_id", l.groupId); put("opening_bal", l.openingBal); put("opening_dr", if (l.openingDr) 1 else 0)
            put("gstin", l.gstin); put("state", l.state); put("phone", l.phone); put("email", l.email); put("address", l.address); put("credit_days", l.creditDays)
        }
    })
    arr("stock_groups", stockGroups.map { g -> buildJsonObject { put("id", g.id); put("name", g.name) } })
    arr("units", units.map { u -> buildJsonObject { put("id", u.id); put("symbol", u.symbol); put("formal_name", u.formalName); put("decimals", u.decimals) } })
    arr("godowns", godowns.map { g -> buildJsonObject { put("id", g.id); put("name", g.name) } })
    arr("items", items.map { i ->
        buildJsonObject {
            put("id", i.id); put("name", i.name); put("hsn", i.hsn); put("gst_rate", i.gstRate); put("sale_rate", i.saleRate); put("unit_id", i.unitId)
            put("stock_group_id", i.stockGroupId); put("op_qty", i.opQty); put("op_rate", i.opRate); put("reorder", i.reorder)
        }
    })
    arr("vouchers", vouchers.map { v ->
        buildJsonObject {
            put("id", v.id); put("type", v.type); put("number", v.number); put("date", iso(v.date)); put("due_date", iso(v.dueDate))
            put("party_id", v.partyId); put("income_ledger_id", v.incomeLedgerId); put("reference", v.reference); put("narration", v.narration)
            put("place_of_supply", v.placeOfSupply); put("round_off", v.roundOff)
            arr("lines", v.lines.map { l -> buildJsonObject { put("ledger_id", l.ledgerId); put("amount", l.amount); put("dr_cr", if (l.dr) "D" else "C"); put("staff_id", l.staffId) } })
            arr("items", v.items.map { l ->
                buildJsonObject {
                    put("item_id", l.itemId); put("qty", l.qty); put("rate", l.rate); put("disc", l.disc); put("amount", l.amount)
                    put("gst_rate", l.gstRate); put("desc", l.desc); put("godown_id", l.godownId)
                }
            })
            arr("settlements", v.settlements.map { s -> buildJsonObject { put("invoice_id", s.invoiceId); put("amount", s.amount) } })
        }
    })
    arr("series", series.values.map { s -> buildJsonObject { put("type", s.type); put("prefix", s.prefix); put("last", s.last) } })
    arr("quotations", quotations.map { q ->
        buildJsonObject {
            put("id", q.id); put("number", q.number); put("date", iso(q.date)); put("party_id", q.partyId); put("place_of_supply", q.placeOfSupply)
            put("reference", q.reference); put("narration", q.narration); put("valid_until", iso(q.validUntil)); put("converted_to", q.convertedTo)
            arr("lines", q.lines.map { l -> buildJsonObject { put("item_id", l.itemId); put("qty", l.qty); put("rate", l.rate); put("amount", l.amount); put("gst_rate", l.gstRate); put("desc", l.desc) } })
        }
    })
    putJsonObject("settings") {
        val s = settings
        putJsonObject("upi") { put("vpa", s.upiVpa); put("name", s.upiName) }
        putJsonObject("bank") { put("name", s.bankName); put("account", s.bankAccount); put("ifsc", s.bankIfsc); put("branch", s.bankBranch) }
        put("terms", s.terms); put("declaration", s.declaration)
        putJsonArray("extra") { s.extra.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
        putJsonArray("extra_fields") { s.extraFields.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
        put("logo_mime", s.logoMime); put("logo_b64", s.logo?.let { java.util.Base64.getEncoder().encodeToString(it) }.orEmpty())
    }
    putJsonObject("payroll") {
        val p = payroll
        put("payfrom", p.payFromId); put("dedledger", p.advancesId)
        putJsonObject("salary") { p.salary.forEach { (k, v) -> put(k.toString(), v) } }
        putJsonObject("deduction") { p.deduction.forEach { (k, v) -> put(k.toString(), v) } }
        putJsonObject("attendance") { p.attendance.forEach { (m, a) -> putJsonObject(m) { a.forEach { (k, v) -> put(k.toString(), v) } } } }
        putJsonObject("booked") { p.booked.forEach { (m, a) -> putJsonObject(m) { a.forEach { (k, v) -> put(k.toString(), v) } } } }
    }
}
