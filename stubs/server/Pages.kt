// Stands in for the Solveria Books website's print pages (print.php views, gst/<return>), its
// print stylesheet (assets/css/print.css) and sign-in page (login.php): the pages the app loads in
// a WebView and prints to PDF. Plain HTML tables of the same figures as the JSON API.
package com.solveria.books.server

import java.net.URLDecoder
import java.net.URLEncoder
import java.time.YearMonth

/** Remembers the company of a primed print session (the WebView sends no X-Company-Id). */
const val COMPANY_COOKIE = "books_company"

/** Margins in the `@page` rule and the `@media print` rules are what WebPrint reads and injects. */
val PRINT_CSS = """
/* Solveria Books print stylesheet */
@page { size: A4; margin: 12mm 10mm 14mm 10mm; }
body { font-family: sans-serif; font-size: 12px; color: #222; margin: 8px; }
h1 { font-size: 18px; margin: 0 0 2px; }
h2 { font-size: 15px; margin: 14px 0 6px; }
h3 { font-size: 13px; margin: 12px 0 4px; }
p.muted { color: #666; margin: 0; }
table { border-collapse: collapse; width: 100%; margin-bottom: 10px; }
th, td { border: 1px solid #bbb; padding: 3px 5px; text-align: left; vertical-align: top; }
th { background: #f0f0f0; }
td.num, th.num { text-align: right; white-space: nowrap; }
tr.total td { font-weight: bold; }
table.info td { border: none; padding: 1px 6px 1px 0; }
@media print {
  body { font-size: 11px; margin: 0; }
  h2, h3 { break-after: avoid; }
  thead { display: table-header-group; }
  tr, .keep { break-inside: avoid; }
  .noprint { display: none; }
}
""".trimStart()

fun BooksServer.installPages() {
    page("/assets/css/print.css") { send(200, "text/css; charset=utf-8", PRINT_CSS.toByteArray()) }

    page("/login.php") {
        val next = param("next").takeIf { it.startsWith("/") && !it.startsWith("//") } ?: "/print.php?view=settings"
        var message = ""
        if (method == "POST") {
            val form = bodyText.split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val u = store.userByEmail(form["email"].orEmpty())?.takeIf { it.checks(form["password"].orEmpty()) }
            if (u != null) { setSessionCookie(store.issueToken(u.id).token); return@page redirect(next) }
            message = "<p class=\"muted\">Wrong email or password.</p>"
        }
        html(
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title>" +
                "<link rel=\"stylesheet\" href=\"/assets/css/print.css\"></head><body><h1>Sign in</h1>$message" +
                "<form method=\"post\" action=\"/login.php?next=${esc(URLEncoder.encode(next, "UTF-8"))}\">" +
                "<p><label>Email <input name=\"email\" type=\"email\"></label></p>" +
                "<p><label>Password <input name=\"password\" type=\"password\"></label></p>" +
                "<p><button type=\"submit\">Sign in</button></p></form></body></html>",
        )
    }

    page("/print.php") {
        val co = pageCompany() ?: return@page
        val doc = when (val view = param("view")) {
            "voucher", "invoice" -> co.voucherDoc(co.voucherOf(intParam("id")), view == "invoice")
            "report" -> co.reportDoc(param("r"), param("from"), param("to"), intParam("ledger_id"))
            "payslip" -> co.payslipDoc(param("ledger"), monthOf(param("month")))
            "settings" -> co.settingsDoc()
            "insights" -> co.insightsDoc(param("from"), param("to"))
            "dashboard" -> co.dashboardDoc()
            else -> notFound("Unknown print view: $view")
        }
        html(co.htmlOf(doc))
    }

    page("/gst/") {
        val co = pageCompany() ?: return@page
        html(co.htmlOf(co.gstDoc(path.removePrefix("/gst/").trim('/'), param("from"), param("to"))))
    }
}

/**
 * The company a print page is for. A signed-out visitor is sent to login.php; the bearer token
 * (Authorization / X-Authorization) or the session cookie signs in, X-Company-Id or the company
 * cookie names the company. Both cookies are set, so a WebView primed with them loads the page.
 */
private fun Call.pageCompany(): CompanyRec? {
    val u = userOrNull
    if (u == null) {
        redirect("/login.php?next=" + URLEncoder.encode(exchange.requestURI.toString(), "UTF-8"))
        return null
    }
    val id = companyId.takeIf { it > 0 } ?: cookie(COMPANY_COOKIE)?.toIntOrNull() ?: fail(409, "Choose a company first.")
    val co = store.company(id) ?: notFound("Company not found.")
    store.membership(u.id, co.id) ?: fail(403, "You are not a member of ${co.name}.")
    if (sessionCookie() != token) setSessionCookie(token!!)
    if (cookie(COMPANY_COOKIE) != id.toString()) exchange.responseHeaders.add("Set-Cookie", "$COMPANY_COOKIE=$id; Path=/; HttpOnly")
    return co
}

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

private val TOTAL_LABELS = setOf("Total", "Net profit", "Net", "Net pay", "Closing balance", "Total liabilities", "Total income", "Total expense")

/** The document as a page: the company's heading, the title, the label/value lines and one table per sheet. */
fun CompanyRec.htmlOf(doc: PrintDoc): String = buildString {
    append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
    append("<title>").append(esc(doc.title)).append("</title><link rel=\"stylesheet\" href=\"/assets/css/print.css\"></head><body>")
    append("<h1>").append(esc(name)).append("</h1>")
    listOf(address, listOf(state, gstin.takeIf { it.isNotBlank() }?.let { "GSTIN $it" }.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "))
        .filter { it.isNotBlank() }.forEach { append("<p class=\"muted\">").append(esc(it)).append("</p>") }
    append("<h2>").append(esc(doc.title)).append("</h2>")
    if (doc.info.isNotEmpty()) {
        append("<table class=\"info\">")
        doc.info.forEach { (k, v) -> append("<tr><td>").append(esc(k)).append("</td><td>").append(esc(v).replace("\n", "<br>")).append("</td></tr>") }
        append("</table>")
    }
    for (s in doc.sheets) {
        if (doc.sheets.size > 1) append("<h3>").append(esc(s.name)).append("</h3>")
        append("<table><thead><tr>")
        s.head.forEachIndexed { i, h ->
            val num = s.rows.any { r -> r.getOrNull(i) is Number }
            append(if (num) "<th class=\"num\">" else "<th>").append(esc(h)).append("</th>")
        }
        append("</tr></thead><tbody>")
        if (s.rows.isEmpty()) append("<tr><td colspan=\"${s.head.size}\">Nothing in this period.</td></tr>")
        for (r in s.rows) {
            append(if ((r.firstOrNull() as? String) in TOTAL_LABELS || r.any { it == "Closing balance" }) "<tr class=\"total\">" else "<tr>")
            r.forEach { c -> append(if (c is Number) "<td class=\"num\">" else "<td>").append(esc(cellText(c))).append("</td>") }
            append("</tr>")
        }
        append("</tbody></table>")
    }
    append("</body></html>")
}

// ---------- the page-only documents ----------

/** A voucher: its particulars, then its items and tax (invoice view) or its accounting lines. */
fun CompanyRec.voucherDoc(v: VoucherRec, invoice: Boolean): PrintDoc {
    val party = ledger(v.partyId)
    val label = if (invoice && v.type == "SALES") "Tax Invoice" else VOUCHER_TYPES[v.type]?.first ?: v.type
    val info = mutableListOf("Number" to v.number, "Date" to dmy(v.date))
    v.dueDate?.let { info += "Due date" to dmy(it) }
    party?.let { p ->
        info += "Party" to p.name
        if (p.address.isNotBlank()) info += "Address" to p.address
        if (p.gstin.isNotBlank()) info += "GSTIN" to p.gstin
        if (p.phone.isNotBlank()) info += "Phone" to p.phone
    }
    v.placeOfSupply.ifBlank { party?.state.orEmpty() }.takeIf { it.isNotBlank() && stockSign(v.type) != 0 }?.let { info += "Place of supply" to it }
    if (v.reference.isNotBlank()) info += "Reference" to v.reference
    if (v.narration.isNotBlank()) info += "Narration" to v.narration
    val sheets = mutableListOf<PrintSheet>()
    if (invoice && v.items.isNotEmpty()) {
        sheets += PrintSheet("Items", listOf("#", "Item", "HSN", "Qty", "Unit", "Rate", "Disc %", "Amount", "GST %"), v.items.mapIndexed { i, l ->
            val item = item(l.itemId)
            listOf(i + 1, item?.name.orEmpty().ifBlank { l.desc } + (if (l.desc.isNotBlank() && item != null) " - ${l.desc}" else ""),
                item?.hsn.orEmpty(), l.qty, item?.let { unit(it.unitId)?.symbol }.orEmpty(), l.rate, l.disc, l.amount, l.gstRate)
        })
        val p = gstParts(v)
        sheets += PrintSheet("Tax", listOf("Taxable", "CGST", "SGST", "IGST", "Total"), listOf(listOf(p.taxable, p.cgst, p.sgst, p.igst, p.total)))
        if (v.type == "SALES" || v.type == "PURCHASE") {
            val paid = paidOn(v.id)
            sheets += PrintSheet("Payment", listOf("Total", "Paid", "Balance"), listOf(listOf(p.total, paid, money(p.total - paid))))
        }
        if (v.type == "SALES") with(settings) {
            if (bankName.isNotBlank() || bankAccount.isNotBlank()) info += "Bank" to listOf(bankName, bankAccount, bankIfsc, bankBranch).filter { it.isNotBlank() }.joinToString(", ")
            if (upiVpa.isNotBlank()) info += "UPI" to listOf(upiVpa, upiName).filter { it.isNotBlank() }.joinToString(", ")
            if (terms.isNotBlank()) info += "Terms" to terms
            if (declaration.isNotBlank()) info += "Declaration" to declaration
        }
    } else {
        sheets += PrintSheet("Accounts", listOf("Ledger", "Debit", "Credit"),
            v.lines.map { l -> listOf<Any>(ledger(l.ledgerId)?.name.orEmpty(), if (l.dr) l.amount else "", if (l.dr) "" else l.amount) } +
                listOf(listOf("Total", money(v.dr()), money(v.cr()))))
    }
    return PrintDoc("$label ${v.number}", fileSlug("${v.type}-${v.number}"), sheets, info)
}

/** Payslips of the month: the one staff member asked for, or everyone on the roster. */
fun CompanyRec.payslipDoc(ledger: String, month: YearMonth): PrintDoc {
    val staff = if (ledger.isBlank()) staffLedgers() else listOf(staffOf(ledger.trim().toIntOrNull() ?: bad("Invalid staff id: $ledger")))
    val sheets = staff.map { s ->
        val r = payrollRow(s, month)
        PrintSheet(s.name, listOf("Item", "Amount"), listOfNotNull(
            listOf("Salary", r.salary),
            listOf("Absent deduction (${r.cnt.absent} day(s))", r.absent),
            listOf("Advance recovered", r.deduction),
            listOf("Net pay", r.net),
            listOf("Advance balance", r.owed),
            listOf("Days: present ${r.cnt.present}, absent ${r.cnt.absent}, leave ${r.cnt.leave}, unmarked ${r.cnt.unmarked}", ""),
            r.booked?.let { listOf("Booked as", it.number) },
        ))
    }
    val title = if (staff.size == 1) "Payslip ${staff[0].name} ${monthLabel(month)}" else "Payslips ${monthLabel(month)}"
    return PrintDoc(title, fileSlug("payslip-$month-" + (if (staff.size == 1) staff[0].name else "all")), sheets,
        listOf("Month" to monthLabel(month), "Days in month" to month.lengthOfMonth().toString()))
}

fun CompanyRec.settingsDoc(): PrintDoc {
    val s = settings
    val info = listOf(
        "Company" to name, "Address" to address, "State" to listOf(state, stateCode).filter { it.isNotBlank() }.joinToString(" / "),
        "GSTIN" to gstin, "PAN" to pan, "Email" to email, "Phone" to phone, "Financial year from" to fyStart, "Books from" to booksFrom,
        "Bank" to listOf(s.bankName, s.bankAccount, s.bankIfsc, s.bankBranch).filter { it.isNotBlank() }.joinToString(", "),
        "UPI" to listOf(s.upiVpa, s.upiName).filter { it.isNotBlank() }.joinToString(", "),
        "Terms" to s.terms, "Declaration" to s.declaration,
    ).filter { it.second.isNotBlank() }
    val sheets = mutableListOf(PrintSheet("Number series", listOf("Voucher", "Prefix", "Last used", "Next"),
        series.values.map { listOf(it.label, it.prefix, it.last, it.last + 1) }))
    if (s.extra.isNotEmpty() || s.extraFields.isNotEmpty()) sheets += PrintSheet("Extra fields", listOf("Field"), (s.extraFields + s.extra).map { listOf(it) })
    return PrintDoc("Settings", "settings", sheets, info)
}

/** This month's dashboard figures, as the dashboard API computes them. */
fun CompanyRec.dashboardDoc(): PrintDoc {
    val d = dashboardReport()
    return PrintDoc("Dashboard ${d.month}", fileSlug("dashboard-${d.month}"), listOf(PrintSheet("This month", listOf("Figure", "Amount"), listOf(
        listOf("Sales this month", d.salesMonth), listOf("Invoices this month", d.invoicesMonth), listOf("Receivable", d.receivable),
        listOf("Payable", d.payable), listOf("Cash and bank", d.cashBank),
    ))))
}

fun CompanyRec.insightsDoc(from: String, to: String): PrintDoc {
    val d = insightsReport(from, to)
    val t = d.totals
    return PrintDoc(
        "Insights ${dmy(parseDateOrNull(d.from))} to ${dmy(parseDateOrNull(d.to))}", "insights-${d.from}-${d.to}",
        listOf(
            PrintSheet("Month by month", listOf("Month", "Sales", "Expenses", "Net"),
                d.months.map { listOf(it.label, it.sales, it.expenses, it.net) } + listOf(listOf("Total", t.sales, t.expenses, t.net))),
            PrintSheet("Position", listOf("Receivable", "Payable", "Cash and bank"), listOf(listOf(t.receivable, t.payable, t.cashBank))),
            PrintSheet("Top customers", listOf("Customer", "Group", "Sales"), d.topCustomers.map { listOf(it.name, it.group, it.total) }),
            PrintSheet("Expenses by group", listOf("Group", "Amount"), d.expenseGroups.map { listOf(it.name, it.total) }),
            PrintSheet("Recent vouchers", listOf("Date", "Type", "Number", "Ledger", "Debit", "Credit"),
                d.recent.map { listOf(dmy(parseDateOrNull(it.date)), it.type, it.number, it.ledgerName, it.debit, it.credit) }),
        ),
    )
}
