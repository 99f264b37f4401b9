// Stands in for the Solveria Books server's reports, print pages, public share pages, print.css,
// login.php and app update files: handlers of the replacement server, registered by installReports().
// This file: the report, GST, dashboard and insights JSON, computed from the company's posted
// vouchers and masters (Payroll.kt, Exports.kt and Pages.kt hold the rest).
package com.solveria.books.server

import com.solveria.books.api.AgeBucket
import com.solveria.books.api.AgeRow
import com.solveria.books.api.Ageing
import com.solveria.books.api.BSRow
import com.solveria.books.api.BalanceSheet
import com.solveria.books.api.Dashboard
import com.solveria.books.api.Gst3bRow
import com.solveria.books.api.GstHsnRow
import com.solveria.books.api.GstInvoiceRow
import com.solveria.books.api.GstItc
import com.solveria.books.api.GstSummary
import com.solveria.books.api.GstTotals
import com.solveria.books.api.InsightTotals
import com.solveria.books.api.Insights
import com.solveria.books.api.LedgerStatement
import com.solveria.books.api.MonthPoint
import com.solveria.books.api.NamedTotal
import com.solveria.books.api.PLRow
import com.solveria.books.api.ProfitLoss
import com.solveria.books.api.PurchaseRegister
import com.solveria.books.api.PurchaseRegisterRow
import com.solveria.books.api.RecentRow
import com.solveria.books.api.StatementRow
import com.solveria.books.api.StockRow
import com.solveria.books.api.StockSummary
import com.solveria.books.api.StockTotals
import com.solveria.books.api.TBRow
import com.solveria.books.api.TrialBalance
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

fun BooksServer.installReports() {
    api("trialBalance") { company.trialBalanceReport(param("from"), param("to")) }
    api("profitLoss") { company.profitLossReport(param("from"), param("to")) }
    api("balanceSheet") { company.balanceSheetReport(param("to")) }
    api("stockSummary") { company.stockSummaryReport(param("from"), param("to")) }
    api("ledgerStatement") { company.ledgerStatementReport(intParam("ledgerId"), param("from"), param("to")) }
    api("purchaseRegister") { company.purchaseRegisterReport(param("from"), param("to")) }
    api("ageing") { company.ageingReport(param("to")) }
    api("gstSummary") { company.gstReport(param("from"), param("to"), param("tab")) }
    api("dashboard") { company.dashboardReport() }
    api("insights") { company.insightsReport("", "") }
    installPayroll()
    installExports()
    installPages()
}

const val OPENING_DIFF = "Difference in opening balances"
val AGE_BUCKETS = listOf("Not due", "1-30 days", "31-60 days", "61-90 days", "Over 90 days")

private fun nz(v: Double) = abs(v) >= 0.005
/** Quantities to 3 decimals. */
private fun qty(v: Double) = Math.round(v * 1000) / 1000.0
private fun CompanyRec.groupName(l: LedgerRec) = groupOf(l)?.name.orEmpty()

/** Σ of the ledgers' balances under [group] as at [to]: Dr positive. */
internal fun CompanyRec.groupBalance(group: String, to: LocalDate? = null) =
    money(ledgersUnder(group).sumOf { balance(it.id, to) })

/** Master openings of all ledgers, signed: non-zero when they do not balance. */
private fun CompanyRec.openingDifference() = money(ledgers.sumOf { openingSigned(it) })

// ---------- trial balance, P&L, balance sheet ----------

fun CompanyRec.trialBalanceReport(from: String, to: String): TrialBalance {
    val (f, t) = period(from, to)
    val rows = mutableListOf<TBRow>()
    for (l in ledgers) {
        val open = money(openingSigned(l) + movement(l.id, null, f.minusDays(1)))
        val ps = postings(l.id, f, t)
        val dr = money(ps.filter { it.second.dr }.sumOf { it.second.amount })
        val cr = money(ps.filter { !it.second.dr }.sumOf { it.second.amount })
        val close = money(open + dr - cr)
        if (!nz(open) && !nz(dr) && !nz(cr)) continue
        rows += TBRow(l.name, groupName(l), natureOf(l), max(open, 0.0), max(-open, 0.0), dr, cr, max(close, 0.0), max(-close, 0.0))
    }
    val diff = openingDifference()
    if (nz(diff)) rows += TBRow(OPENING_DIFF, "", "", max(-diff, 0.0), max(diff, 0.0), 0.0, 0.0, max(-diff, 0.0), max(diff, 0.0))
    val totals = TBRow(
        "Total", "", "", money(rows.sumOf { it.openingDr }), money(rows.sumOf { it.openingCr }),
        money(rows.sumOf { it.transDr }), money(rows.sumOf { it.transCr }),
        money(rows.sumOf { it.dr }), money(rows.sumOf { it.cr }),
    )
    return TrialBalance("tb", iso(f), iso(t), rows, totals)
}

fun CompanyRec.profitLossReport(from: String, to: String): ProfitLoss {
    val (f, t) = period(from, to)
    val rows = ledgers.mapNotNull { l ->
        val income = natureOf(l) == "Income"
        if (!income && natureOf(l) != "Expenses") return@mapNotNull null
        val mv = movement(l.id, f, t)
        val amount = money(if (income) -mv else mv)
        if (nz(amount)) PLRow(l.name, groupName(l), amount, income) else null
    }.sortedBy { !it.income }
    val income = money(rows.filter { it.income }.sumOf { it.amount })
    val expense = money(rows.filter { !it.income }.sumOf { it.amount })
    return ProfitLoss("pl", iso(f), iso(t), rows, income, expense, money(income - expense))
}

/** As at [to]: assets and liabilities; the accumulated profit is `net`, apart from liab_total. */
fun CompanyRec.balanceSheetReport(to: String): BalanceSheet {
    val t = parseDateOrNull(to) ?: LocalDate.now()
    val assets = mutableListOf<BSRow>(); val liabilities = mutableListOf<BSRow>()
    var net = 0.0
    for (l in ledgers) {
        val bal = balance(l.id, t)
        when (natureOf(l)) {
            "Income", "Expenses" -> net -= bal
            "Assets" -> if (nz(bal)) assets += BSRow(l.name, groupName(l), bal)
            "Liabilities" -> if (nz(bal)) liabilities += BSRow(l.name, groupName(l), -bal)
            else -> if (bal > 0.004) assets += BSRow(l.name, groupName(l), bal) else if (nz(bal)) liabilities += BSRow(l.name, groupName(l), -bal)
        }
    }
    val diff = openingDifference()
    if (diff > 0) liabilities += BSRow(OPENING_DIFF, "", diff) else if (nz(diff)) assets += BSRow(OPENING_DIFF, "", -diff)
    return BalanceSheet(
        "bs", iso(t), assets, liabilities,
        money(assets.sumOf { it.amount }), money(liabilities.sumOf { it.amount }), money(net),
    )
}

// ---------- stock, ledger statement ----------

fun CompanyRec.stockSummaryReport(from: String, to: String): StockSummary {
    val (f, t) = period(from, to)
    val rows = items.map { item ->
        val moves = vouchers.filter { !it.date.isAfter(t) && stockSign(it.type) != 0 }
            .flatMap { v -> v.items.filter { it.itemId == item.id }.map { v to it } }
        val opening = item.opQty + moves.filter { it.first.date.isBefore(f) }.sumOf { stockSign(it.first.type) * it.second.qty }
        val inPeriod = moves.filter { !it.first.date.isBefore(f) }
        val inward = inPeriod.filter { stockSign(it.first.type) > 0 }.sumOf { it.second.qty }
        val outward = inPeriod.filter { stockSign(it.first.type) < 0 }.sumOf { it.second.qty }
        val closing = qty(opening + inward - outward)
        // Weighted average cost: opening stock plus every purchase up to the end date.
        val buys = moves.filter { it.first.type == "PURCHASE" }
        val costQty = item.opQty + buys.sumOf { it.second.qty }
        val rate = if (costQty > 0) (item.opQty * item.opRate + buys.sumOf { it.second.amount }) / costQty else item.opRate
        StockRow(item.id, item.name, unit(item.unitId)?.symbol.orEmpty(), qty(inward), qty(outward), closing, money(closing * rate))
    }
    val totals = StockTotals(
        qty(rows.sumOf { it.inward }), qty(rows.sumOf { it.outward }),
        qty(rows.sumOf { it.closingQty }), money(rows.sumOf { it.closingValue }),
    )
    return StockSummary("st", iso(f), iso(t), rows, totals)
}

/** Names of the other ledgers a voucher posts to, as "against" text. */
private fun CompanyRec.counterNames(v: VoucherRec, ledgerId: Int) =
    v.lines.filter { it.ledgerId != ledgerId }.mapNotNull { ledger(it.ledgerId)?.name }.distinct().joinToString(", ")

/** Opening at `from`, one row per voucher with the running balance (Dr positive), closing. */
fun CompanyRec.ledgerStatementReport(ledgerId: Int, from: String, to: String): LedgerStatement {
    val l = ledgerOf(ledgerId)
    val (f, t) = period(from, to)
    val opening = money(openingSigned(l) + movement(l.id, null, f.minusDays(1)))
    var bal = opening
    val rows = postings(l.id, f, t).groupBy { it.first.id }.values.map { ps ->
        val v = ps.first().first
        val dr = money(ps.filter { it.second.dr }.sumOf { it.second.amount })
        val cr = money(ps.filter { !it.second.dr }.sumOf { it.second.amount })
        bal = money(bal + dr - cr)
        StatementRow(v.id, iso(v.date), v.number, v.type, v.narration.ifBlank { counterNames(v, l.id) }, dr, cr, bal)
    }
    return LedgerStatement(ledgerDto(l), iso(f), iso(t), opening, bal, rows)
}

// ---------- purchases and GST ----------

/** An invoice's GST as posted (BooksPosting.kt's taxSplit), with the value charged to the party. */
fun CompanyRec.gstParts(v: VoucherRec): GstSplit = taxSplit(v)

private fun CompanyRec.inPeriod(f: LocalDate, t: LocalDate, vararg types: String) =
    vouchers.filter { it.type in types && !it.date.isBefore(f) && !it.date.isAfter(t) }.sortedWith(compareBy({ it.date }, { it.id }))

private fun CompanyRec.purchaseRows(f: LocalDate, t: LocalDate) = inPeriod(f, t, "PURCHASE", "DEBIT_NOTE").map { v ->
    val p = gstParts(v); val party = ledger(v.partyId)
    PurchaseRegisterRow(
        v.number, v.reference, v.type, iso(v.date), party?.name.orEmpty(), party?.gstin.orEmpty(),
        v.placeOfSupply.ifBlank { party?.state.orEmpty() }, p.taxable, p.igst, p.cgst, p.sgst, p.tax, p.total,
    )
}

private fun gstTotals(rows: List<PurchaseRegisterRow>) = GstTotals(
    money(rows.sumOf { it.taxable }), money(rows.sumOf { it.tax }), money(rows.sumOf { it.igst }),
    money(rows.sumOf { it.cgst }), money(rows.sumOf { it.sgst }), money(rows.sumOf { it.total }),
)

private operator fun GstTotals.minus(o: GstTotals) = GstTotals(
    money(taxable - o.taxable), money(tax - o.tax), money(igst - o.igst), money(cgst - o.cgst), money(sgst - o.sgst), money(value - o.value),
)

fun CompanyRec.purchaseRegisterReport(from: String, to: String): PurchaseRegister {
    val (f, t) = period(from, to)
    val rows = purchaseRows(f, t)
    val purchases = gstTotals(rows.filter { !it.isDebitNote }); val returns = gstTotals(rows.filter { it.isDebitNote })
    return PurchaseRegister("pr", iso(f), iso(t), rows, purchases, returns, purchases - returns)
}

/** Outward supplies (sales less credit notes, which count negative), their HSN summary, 3.1 and ITC. */
fun CompanyRec.gstReport(from: String, to: String, tab: String): GstSummary {
    val (f, t) = period(from, to)
    val out = inPeriod(f, t, "SALES", "CREDIT_NOTE")
    val b2b = mutableListOf<GstInvoiceRow>(); val b2c = mutableListOf<GstInvoiceRow>()
    var taxable = 0.0; var igst = 0.0; var cgst = 0.0; var sgst = 0.0; var value = 0.0
    for (v in out) {
        val s = if (v.type == "CREDIT_NOTE") -1 else 1
        val p = gstParts(v); val party = ledger(v.partyId)
        val row = GstInvoiceRow(v.number, iso(v.date), party?.name.orEmpty(), party?.gstin.orEmpty(), s * p.taxable, s * p.tax, s * p.total)
        if (row.gstin.isNotBlank()) b2b += row else b2c += row
        taxable += s * p.taxable; igst += s * p.igst; cgst += s * p.cgst; sgst += s * p.sgst; value += s * p.total
    }
    val hsn = out.flatMap { v -> v.items.map { (if (v.type == "CREDIT_NOTE") -1 else 1) to it } }
        .groupBy { (_, line) -> (item(line.itemId)?.hsn.orEmpty()) to line.gstRate }
        .map { (key, lines) ->
            val names = lines.mapNotNull { item(it.second.itemId)?.name }.distinct()
            val unit = lines.firstNotNullOfOrNull { item(it.second.itemId)?.let { i -> unit(i.unitId)?.symbol } }.orEmpty()
            GstHsnRow(
                key.first, names.joinToString(", "), key.second, unit,
                qty(lines.sumOf { it.first * it.second.qty }), money(lines.sumOf { it.first * it.second.amount }),
                money(lines.sumOf { it.first * money(it.second.amount * it.second.gstRate / 100) }),
            )
        }
    val tax = money(igst + cgst + sgst)
    val gstr3b = if (out.isEmpty()) null else Gst3bRow(money(taxable), money(igst), money(cgst), money(sgst), money(value))
    val pr = purchaseRegisterReport(iso(f), iso(t))
    val itc = if (pr.rows.isEmpty()) null else GstItc(pr.purchases, pr.returns, pr.net, pr.rows)
    return GstSummary(
        "gst", iso(f), iso(t), tab.ifBlank { "gstr1" }, money(taxable), tax, money(igst), money(cgst), money(sgst), money(value),
        b2b, b2c, hsn, gstr3b, itc,
    )
}

// ---------- ageing ----------

fun ageBucket(days: Int) = AGE_BUCKETS[when { days <= 0 -> 0; days <= 30 -> 1; days <= 60 -> 2; days <= 90 -> 3; else -> 4 }]

/** Open sales invoices as at [to]: days past due (due = due date, else date + party credit days) and buckets. */
fun CompanyRec.ageingReport(to: String): Ageing {
    val asof = parseDateOrNull(to) ?: LocalDate.now()
    val rows = vouchers.filter { it.type == "SALES" && !it.date.isAfter(asof) }.sortedWith(compareBy({ it.date }, { it.id }))
        .mapNotNull { v ->
            val bal = dueOn(v, asof)
            if (bal < 0.005) return@mapNotNull null
            val party = ledger(v.partyId)
            val due = v.dueDate ?: v.date.plusDays((party?.creditDays ?: 0).toLong())
            val days = ChronoUnit.DAYS.between(due, asof).toInt()
            AgeRow(v.id, v.number, iso(v.date), iso(due), days, ageBucket(days), party?.name.orEmpty(), v.partyId, party?.phone.orEmpty(), bal)
        }
    val buckets = AGE_BUCKETS.map { b -> rows.filter { it.bucket == b }.let { AgeBucket(b, it.size, money(it.sumOf { r -> r.balance })) } }
    return Ageing("age", iso(asof), money(rows.sumOf { it.balance }), buckets, rows)
}

// ---------- dashboard and insights ----------

private val MONTH_LONG = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)
private val MONTH_SHORT = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)
fun monthLabel(m: YearMonth): String = m.format(MONTH_LONG)

fun CompanyRec.dashboardReport(today: LocalDate = LocalDate.now()): Dashboard {
    val m = YearMonth.from(today)
    val sales = vouchers.filter { it.type == "SALES" && YearMonth.from(it.date) == m }
    return Dashboard(
        monthLabel(m), money(sales.sumOf { invoiceTotal(it) }), sales.size,
        groupBalance("Sundry Debtors"), money(-groupBalance("Sundry Creditors")),
        money(groupBalance("Cash-in-Hand") + groupBalance("Bank Accounts")),
    )
}

/**
 * Month by month over [from]..[to] (default: the last 12 months to today): sales = the Sales Accounts
 * ledgers' net credit, expenses = the expense ledgers' net debit; top customers by invoiced value
 * (credit notes deducted), expenses by group, the latest vouchers.
 */
fun CompanyRec.insightsReport(from: String, to: String): Insights {
    val t = parseDateOrNull(to) ?: LocalDate.now()
    val f = parseDateOrNull(from) ?: YearMonth.from(t).minusMonths(11).atDay(1)
    val salesLedgers = ledgersUnder("Sales Accounts")
    val expenseLedgers = ledgers.filter { natureOf(it) == "Expenses" }
    val months = mutableListOf<MonthPoint>()
    var m = YearMonth.from(f)
    while (!m.isAfter(YearMonth.from(t))) {
        val a = maxOf(m.atDay(1), f); val b = minOf(m.atEndOfMonth(), t)
        val sales = money(-salesLedgers.sumOf { movement(it.id, a, b) })
        val expenses = money(expenseLedgers.sumOf { movement(it.id, a, b) })
        months += MonthPoint(m.toString(), m.format(MONTH_SHORT), sales, expenses, money(sales - expenses))
        m = m.plusMonths(1)
    }
    val sales = money(months.sumOf { it.sales }); val expenses = money(months.sumOf { it.expenses })
    val totals = InsightTotals(
        sales, expenses, money(sales - expenses), groupBalance("Sundry Debtors", t), money(-groupBalance("Sundry Creditors", t)),
        money(groupBalance("Cash-in-Hand", t) + groupBalance("Bank Accounts", t)),
    )
    val top = inPeriod(f, t, "SALES", "CREDIT_NOTE").filter { it.partyId != 0 }.groupBy { it.partyId }
        .map { (pid, vs) ->
            val l = ledger(pid)
            NamedTotal(l?.name.orEmpty(), l?.let { groupName(it) }.orEmpty(), money(vs.sumOf { (if (it.type == "CREDIT_NOTE") -1 else 1) * invoiceTotal(it) }))
        }.sortedByDescending { it.total }.take(5)
    val groups = expenseLedgers.groupBy { groupName(it) }
        .map { (g, ls) -> NamedTotal(g, "Expenses", money(ls.sumOf { movement(it.id, f, t) })) }
        .filter { nz(it.total) }.sortedByDescending { it.total }
    val recent = vouchers.filter { !it.date.isAfter(t) }.sortedWith(compareByDescending<VoucherRec> { it.date }.thenByDescending { it.id }).take(10)
        .map { v ->
            RecentRow(v.id, iso(v.date), v.type, v.number, partyName(v), money(v.dr()), money(v.cr()))
        }
    return Insights(iso(f), iso(t), months, totals, top, groups, recent)
}
